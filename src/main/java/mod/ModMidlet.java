/*
 * Runs the application as a MIDP MIDlet and keeps one static instance that other classes reach
 * through getInstance. The constructor picks the server URL and charset from application
 * properties, builds two canvases and loads the tile images. startApp creates the session cache
 * and shows the login or connecting form. showMainScreen and pauseApp use that session, so they
 * need startApp to have run first. pauseApp and destroyApp save the settings and drop the menu
 * instance, and destroyApp also clears the static instance.
 */
package mod;

import app.data.HttpPoster;
import app.data.Settings;
import app.data.TreeCache;
import app.data2.RequestConfig;
import app.data2.SessionRecord;
import app.textview.AccountForm;
import app.textview.InputCanvas;
import app.textview.MenuScreen;
import app.textview.SoundPlayer;
import app.textview.Vibrator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 程式進入點
 * 
 */
public class ModMidlet extends MIDlet {
	/**
	 * Static so any class can read it without the instance; it holds the charset application
	 * property, or UTF-8 when that property is absent.
	 */
	public static String charset;
	/**
	 * userID
	 */
	private TreeCache session;
	/**
	 * 畫布
	 */
	private final Canvas[] canvases = new Canvas[2];
	/**
	 * 行動裝置端client
	 */
	private final HttpPoster serverClient;
	/**
	 *  圖片
	 */
	public Image pieceTopLeft, background, pieceDefault, pieceBottom, pieceUpLeft,
			pieceBottomMirrored, pieceUpRight, pieceMiddle, pieceMiddleAlt,
			pieceDownRight, pieceDown, pieceDownUp, tileQueue, tileBase,
			cornerBottom, cornerBottomNarrow, cornerBottomMirrored;
	public ModMidlet() {
		// soundPlayer and vibrator are already set by their field initializers, which run before
		// this body; settings is final, so it must be assigned here.
		settings = Settings.getInstance();
		instance = this;

		// When the Servlet-URL property is missing, the client falls back to the fixed address
		// below.
		String url = getAppProperty("Servlet-URL");
		serverClient = new HttpPoster(url != null ? url
				: "http://203.0.113.5/modservlet2/db2");

		// 初始化Canvas
		charset = getAppProperty("charset") != null ? getAppProperty("charset")
				: "UTF-8";
		// Each slot gets its own canvas from createCanvas, so the two never share state.
		canvases[0] = createCanvas();
		canvases[1] = createCanvas();
		// All images load in one try, so the first failure skips every later one. If "/im2.png"
		// fails, pieceMiddleAlt and every image after it stay null.
		try {
			pieceDownUp = Image.createImage("/du.png");
			pieceDown = Image.createImage("/dd.png");
			pieceDownRight = Image.createImage("/dr.png");
			pieceMiddleAlt = Image.createImage("/im2.png");
			pieceMiddle = Image.createImage("/im.png");
			pieceUpRight = Image.createImage("/ur.png");
			pieceUpLeft = Image.createImage("/ul.png");
			pieceBottom = Image.createImage("/ub.png");
			pieceBottomMirrored = Image.createImage("/ubm.png");
			cornerBottomMirrored = Image.createImage("/cbm.png");
			cornerBottomNarrow = Image.createImage("/cbn.png");
			cornerBottom = Image.createImage("/cb.png");
			pieceDefault = Image.createImage("/c.png");
			background = Image.createImage("/bk.png");
			tileQueue = Image.createImage("/iq.png");
			pieceTopLeft = Image.createImage("/ia.png");
			tileBase = Image.createImage("/b.png");
		} catch (Exception e1) {
			//無法建立圖元
		}
	}

	@Override
	public void destroyApp(boolean unconditional) {
		// Stops the network client and sound before saving settings and dropping the menu.
		serverClient.stop();
		soundPlayer.pause();
		settings.save();
		MenuScreen.clearInstance();
		// After this, getInstance returns null.
		instance = null;
	}

	/**
	 * 取得userID
	 * 
	 * @return
	 */
	public TreeCache getSession() {
		return session;
	}

	/**
	 * 取得畫布
	 * 
	 * @param type
	 * @return
	 */
	public Canvas getCanvas(int type) {
		// Clamps type to the two slots: -5 gives canvas 0, and 7 gives canvas 1.
		return canvases[Math.min(Math.max(type, 0), 1)];
	}

	/**
	 * 行動裝置端client
	 * 
	 * @return
	 */
	public HttpPoster getServerClient() {
		return serverClient;
	}

	/**
	 * 取得單例的ModMidlet(單例模式)
	 */
	private static ModMidlet instance;

	/**
	 * 取得單例的ModMidlet(單例模式)
	 * 
	 * @return
	 */
	public static ModMidlet getInstance() {
		return instance;
	}

	/**
	 * 音效
	 */
	private final SoundPlayer soundPlayer = SoundPlayer.getInstance();

	/**
	 * 音效
	 * 
	 * @return
	 */
	public SoundPlayer getSoundPlayer() {
		return soundPlayer;
	}

	/**
	 * 設定
	 */
	private final Settings settings;

	/**
	 * 設定
	 * 
	 * @return
	 */
	public Settings getSettings() {
		return settings;
	}

	/**
	 * 檢視
	 */
	public Displayable currentScreen = null;
	/**
	 * 震動
	 */
	private final Vibrator vibrator = Vibrator.getInstance();

	/**
	 * 震動
	 * 
	 * @return
	 */
	public Vibrator getVibrator() {
		return vibrator;
	}

	/**
	 * 取得圖片
	 * 
	 * @param par
	 * @return
	 */
	public Image getTileImage(RequestConfig par) {
		// Type -1 picks its image by node id. Types not listed get pieceDefault.
		switch (par.getType()) {
		case -1:
			if (par.getId() == -3)
				return pieceDown;
			else if (par.getId() == -4)
				return pieceDownUp;
			else
				return pieceDownRight;
		case -12:
		case -11:
			return pieceUpRight;
		case -6:
			return pieceMiddleAlt;
		case -13:
			return pieceUpLeft;
		case -9:
			// The subscribed flag picks the mirrored bottom piece; otherwise the plain one is
			// used.
			return par.getSubscribed() ? pieceBottomMirrored : pieceBottom;
		case -17:
		case -16:
			return tileBase;
		case -14:
			return pieceBottom;
		case -28:
		case -19:
			// Types -28 and -19 pick the mirrored corner when subscribed, and the plain corner
			// when not.
			return par.getSubscribed() ? cornerBottomMirrored : cornerBottom;
		case -20:
			return cornerBottomNarrow;
		case -24:
		case -22:
			return cornerBottomMirrored;
		case -7:
			return pieceMiddle;
		}
		return pieceDefault;
	}

	public void pauseApp() {
		// Drops pending requests and the menu instance, so the next showMainScreen rebuilds it.
		soundPlayer.reset();
		settings.save();
		session.clearPending();
		MenuScreen.clearInstance();
	}

	/**
	 * 建立Canvas
	 * 
	 * @return
	 */
	private Canvas createCanvas() {
		try {
			// Only checks that the Nokia class exists; then it creates the matching subclass by
			// name, and any failure moves on to the next check.
			Class.forName("com.nokia.mid.ui.FullCanvas");
			return (Canvas) Class.forName("device_nokia.NokiaCloseableCanvas")
					.newInstance();
		} catch (Exception ex1) {
		}
		try {
			Class.forName("com.benq.game.GameCanvas");
			return (Canvas) Class.forName("device_benq.BenqCloseableCanvas")
					.newInstance();
		} catch (Exception ex1) {
		}
		// Used on devices where neither vendor check succeeds.
		return new InputCanvas("");
	}

	@Override
	public void startApp() {
		soundPlayer.stop();
		// Each start builds a fresh session cache before the main screen reads its account id.
		session = new TreeCache(true);
		showMainScreen();
	}

	/**
	 * 顯示初始畫面
	 */
	public void showMainScreen() {
		session.clearPending();//放棄剛剛的連線
		MenuScreen.getInstance().stateStack.empty();
		MenuScreen dFile = MenuScreen.getInstance();
		dFile.showWaitAndLoad(-1, 0, false);
		// An account id equal to ZERO_ID shows the login form. Any other id shows the connecting
		// form, with a login form passed to it.
		if (session.getAccountId().equals(SessionRecord.ZERO_ID)) {
			currentScreen = new AccountForm(AccountForm.MODE_LOGIN, "登入", dFile, null,
					64, null, null, null);
			Display.getDisplay(this).setCurrent(currentScreen);
		} else {
			AccountForm checking = new AccountForm(AccountForm.MODE_LOGIN, "",
					dFile, null, 64, null, null, null);
			currentScreen = new AccountForm(AccountForm.MODE_CONNECTING, "",
					dFile, checking, 65, null, null, null);
			Display.getDisplay(this).setCurrent(currentScreen);
		} // end else-if
	}

	/**
	 * 離開程式
	 */
	public void exit() {
		// notifyDestroyed does not call destroyApp, so cleanup must run here first.
		destroyApp(false);
		notifyDestroyed();
	}
}
