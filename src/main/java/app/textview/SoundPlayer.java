/*
 * A sound player whose own methods do nothing; getInstance returns a device-specific subclass when
 * one can be loaded. It looks for platform classes in a fixed order and creates the first matching
 * implementation by class name, with this silent base as the fallback. The CHANNEL_ constants name
 * the sounds that callers pass to play.
 */
package app.textview;

import java.io.InputStream;

public class SoundPlayer
{

  public static int CHANNEL_TASK_START     = 0;
  public static int CHANNEL_TASK_COMPLETE  = 1;
  public static int CHANNEL_MEMO           = 2;
  public static int CHANNEL_YES            = 3;
  public static int CHANNEL_NO             = 4;
  public static int CHANNEL_ROUND_PERFECT  = 5;
  public static int CHANNEL_ROUND          = 6;

  /**
   * Volatile, so a value written on one thread is seen on others; this class never changes it.
   */
  protected volatile int state = -2;

  /**
   * Seven entries, one for each CHANNEL_ index from 0 to 6.
   */
  public static int[] channelMap = { 0, 3, 0, -1, 3, 3, 3 };

  private static SoundPlayer instance = null;


  protected SoundPlayer()
  {
  }


  /**
   * Not synchronized; the first implementation found is cached in instance. Each try catches any
   * failure, whether a missing class, a failed cast or a failed construction, and moves on to the
   * next candidate.
   */
  public static SoundPlayer getInstance()
  {
    if (instance != null) return instance;

    try { return instance = (SoundPlayer) Class.forName("zenverix.Jsr135Media").newInstance(); }
    catch (final Exception e) {}

    try {
      Class.forName("com.nokia.mid.sound.Sound");
      return instance = (SoundPlayer) Class.forName("device_nokia41.NokiaMedia").newInstance();
    }
    catch (final Exception e) {}

    try {
      Class.forName("com.motorola.game.GameScreen");
      Class.forName("com.motorola.game.BackgroundMusic");
      return instance = (SoundPlayer) Class.forName("device_moto75.MotoMedia").newInstance();
    }
    catch (final Exception e) {}

    try {
      Class.forName("com.benq.ext.Melody");
      Class.forName("com.benq.ext.VolumeController");
      return instance = (SoundPlayer) Class.forName("device_benq.BenqMedia").newInstance();
    }
    catch (final Exception e) {}

    try {
      Class.forName("com.skt.m.AudioSystem");
      return instance = (SoundPlayer) Class.forName("device_aptg.AptgMedia").newInstance();
    }
    catch (final Exception e) {}

    // Used when no candidate loads, so play and the other methods do nothing.
    return instance = new SoundPlayer();
  }


  public void reset() {}


  private void loadSound(final InputStream stream, final String ext) {}


  public void play(final int channel, final int count) {}


  public void stop() { }


  public void pause() { }


}
