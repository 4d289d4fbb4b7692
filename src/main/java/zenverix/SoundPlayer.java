/*
 * Plays one sound on a background thread: a setter records the source in static pending fields,
 * and start launches run, which builds, realizes and starts a JSR-135 Player, then polls
 * stopRequested every 100 ms. stop sets that flag, waits for run to clear thread and closes the
 * Player. The pending fields are static, so every instance shares them, and a setter must come
 * before start because run reads them.
 */
package zenverix;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public class SoundPlayer implements Runnable {
  /**
   * Passed to setLoopCount, where -1 means loop without end.
   */
  private int loopCount = 1;
  private volatile Thread thread;
  private volatile boolean stopRequested;

  public static byte[] pendingTone = null;
  public static InputStream pendingStream = null;
  public static String pendingResourceName = null;
  public static String pendingMimeType = null;

  public SoundPlayer() {
  }

  public void setStream(InputStream stream, String mimeType, int loopCount) {
    this.loopCount = loopCount;
    pendingTone = null;
    pendingStream = stream;
    pendingResourceName = null;
    pendingMimeType = mimeType;
  }

  public void setResource(String name, String mimeType, int loopCount) {
    this.loopCount = loopCount;
    pendingTone = null;
    pendingStream = null;
    pendingResourceName = name;
    pendingMimeType = mimeType;
  }

  public void setTone(byte[] tone, int loopCount) {
    this.loopCount = loopCount;
    pendingTone = tone;
    pendingStream = null;
    pendingResourceName = null;
    pendingMimeType = null;
  }

  /**
   * Stops the Player but keeps it and the thread, so a later start resumes it.
   */
  public void stopPlayback() {
    try {
      if (player != null) {
        player.stop();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private Player player;

  /**
   * With a thread already running, start only restarts the existing Player instead of building a
   * new one.
   */
  public synchronized void start() {
    if (thread == null) {
      thread = new Thread(this);
      stopRequested = false;
      thread.start();
    } else {
      if (player != null) {
        try {
          player.start();
        } catch (Exception ex2) {
          ex2.printStackTrace();
        }
      }
    }
  }

  public void run() {
    if (player == null) {
      try {
        if (pendingTone != null) {
          player = Manager.createPlayer("device://tone");
          player.setLoopCount(loopCount);
          player.realize();
          ToneControl control = (ToneControl) player
              .getControl("javax.microedition.media.control.ToneControl");
          control.setSequence(pendingTone);
          player.start();
        } else {
          InputStream stream = null;
          // A resource name wins over a stream when both are set.
          if (pendingResourceName != null) {
            stream = getClass().getResourceAsStream(pendingResourceName);
          } else if (pendingStream != null) {
            stream = pendingStream;
          }
          player = Manager.createPlayer(stream, pendingMimeType);
          player.setLoopCount(loopCount);
          player.realize();
          player.start();
        }
      } catch (Exception ex2) {
        ex2.printStackTrace();
        // closePlayer sets stopRequested, so the wait loop below ends at once and the thread
        // exits.
        closePlayer();
      }
    }

    while (!stopRequested) {
      try {
        Thread.sleep(100L);
      } catch (Exception ex2) {
        ex2.printStackTrace();
      }
    }
    // stop waits for this null, so it must stay the last step of run.
    thread = null;
  }

  public synchronized void stop() {
    try {
      stopRequested = true;
      // Blocks until run() has ended and cleared thread. Start and stop hold this lock, so a start
      // from another thread cannot begin a new thread while this waits for the old one.
      while (thread != null) {
        Thread.sleep(100L);
      }
      closePlayer();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Does nothing without a Player; otherwise it also clears the pending source and sets
   * stopRequested for any running loop.
   */
  private void closePlayer() {
    if (player != null) {
      player.close();
      player = null;
      pendingTone = null;
      pendingStream = null;
      pendingResourceName = null;
      stopRequested = true;
    }
  }
}
