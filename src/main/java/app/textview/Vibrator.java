/*
 * Follows the same pattern as SoundPlayer: getInstance looks for device classes in order and loads
 * the first matching implementation by name, caching it, with this base class as the fallback.
 */
package app.textview;

public class Vibrator {
  private static Vibrator instance = null;

  protected Vibrator() {
  }

  public void vibrate2(final int duration) {
  }

  /**
   * Any failure at a step, such as a missing class or a failed instantiation, moves on to the next
   * candidate; the fallback instance does nothing when vibrateFor or vibrate2 is called.
   */
  public static Vibrator getInstance() {
    if (instance != null) return instance;

    try { return instance = (Vibrator) Class.forName("ralbenor.Midp2Viblit").newInstance(); }
    catch (Exception e) {}

    try {
      Class.forName("com.nokia.mid.ui.DeviceControl");
      return instance = (Vibrator) Class.forName("device_nokia41.NokiaViblit").newInstance();
    }
    catch (Exception e) {}

    try {
      Class.forName("com.benq.ext.Vibration");
      Class.forName("com.benq.ext.BackLight");
      return instance = (Vibrator) Class.forName("device_benq.BenqViblit").newInstance();
    }
    catch (Exception e) {}

    try {
      Class.forName("com.skt.m.Vibration");
      Class.forName("com.skt.m.BackLight");
      return instance = (Vibrator) Class.forName("device_aptg.AptgViblit").newInstance();
    }
    catch (Exception e) {}

    return instance = new Vibrator();
  }

  public void vibrateFor(final int duration, final int count) {
  }

}
