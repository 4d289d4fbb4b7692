/*
 * Callbacks that an InputCanvas forwards: its command, hide notification, key presses, key
 * releases and painting.
 */
package app.textview;

import javax.microedition.lcdui.Graphics;

public interface CanvasListener {

  public void onCommand();

  public void onHideNotify();

  public void onKeyPressed(int key);

  public void onKeyReleased(int key);

  public void onPaint(Graphics g);

}
