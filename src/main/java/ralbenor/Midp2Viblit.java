package ralbenor;

import app.data.Settings;
import app.textview.Vibrator;

import javax.microedition.lcdui.Display;

import mod.ModMidlet;

/**
 * midp實作
 * 
 */
public class Midp2Viblit extends Vibrator {
	
	/**
	 * 閃背光
	 * 
	 * @param duration
	 */
	public void vibrate2(int duration) {
		try {
			Display.getDisplay(ModMidlet.getInstance())
					.flashBacklight(duration);
		} catch (Exception e) {
			//無法閃背光
		}
	}

	/**
	 * 設定震動(毫秒,次數)
	 * 
	 * @param duration
	 * @param count
	 */
	public void vibrateFor(int duration, int count) {
		int sound = Settings.getInstance().getMode();
		// Vibrates only when the mode is 0 or 2. A count of zero or less does nothing, and an
		// exception silently skips the remaining repeats.
		if (sound == Settings.MODE_MUSIC || sound == Settings.MODE_VIBRATE) {
			try {
				for (int i = 0; i < count; i++) {
					// vibrate returns at once and restarts a running vibration, so each repeat
					// waits for the one before it and a pause as long.
					if (i > 0)
						Thread.sleep(2 * duration);
					Display.getDisplay(ModMidlet.getInstance()).vibrate(duration);
				}
			} catch (Exception e) {
				//無法震動
			}
		}
	}
}
