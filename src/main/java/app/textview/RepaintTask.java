/*
 * Timer task that lowers the current document's timeoutSeconds by one on each run and repaints the
 * reader's current canvas.
 */
package app.textview;

import java.util.TimerTask;

import app.data2.MessageRecord;

public class RepaintTask extends TimerTask {

  public void run() {
    TextReaderCanvas screen = TextReaderCanvas.getInstance();
    MessageRecord doc = screen.currentDoc;

    if (doc.timeoutSeconds == -1) return;

    // Math.max keeps the value at -1 or above, e.g. 0 becomes -1, and later runs then return
    // early.
    doc.timeoutSeconds = Math.max(doc.timeoutSeconds - 1, -1);

    screen.getCurrentCanvas().repaint();
  }

}
