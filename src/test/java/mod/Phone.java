package mod;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.StandInServer;

/**
 * Runs the MIDlet the way the program runs: the stand-in server on a free port of 127.0.0.1, a JAD
 * pointing at it, and ModMidlet started by headless MicroEmulator. The test then acts as the user:
 * it fires the current screen's commands, fills its fields and presses keys.
 */
public class Phone {
    public static StandInServer server;
    public static ModMidlet midlet;
    private static final long TIMEOUT = 20000;

    public static void start() throws Exception {
        int port;
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        server = new StandInServer(port);
        server.start();
        String jad = new String(Files.readAllBytes(new File("src/main/jad/ModMidlet.jad").toPath()), "UTF-8");
        File file = new File("target/test-" + port + ".jad");
        FileOutputStream out = new FileOutputStream(file);
        out.write(jad.replace("127.0.0.1:18095", "127.0.0.1:" + port).getBytes("UTF-8"));
        out.close();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
            file.getPath(), "mod.ModMidlet"});
        midlet = ModMidlet.getInstance();
        assertNotNull(midlet);
    }

    /** Logs in on the login form and waits for the main menu, titled with the nickname. */
    public static List login(String phone, String password, String nickname) throws Exception {
        waitFor("登入");
        type("帳號(註冊的手機號碼)", phone);
        type("密碼(4位數字)", password);
        press("送出");
        return (List) waitFor(nickname);
    }

    public static Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Waits until the current screen has this title (an Alert: this text; a Form: also the text of
     * its first item) and returns it.
     */
    public static Displayable waitFor(String title) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Displayable d = screen();
            String shown = d instanceof Alert ? ((Alert) d).getString() : d == null ? null : d.getTitle();
            if (title.equals(shown)) return d;
            if (d instanceof Form && ((Form) d).size() > 0 && ((Form) d).get(0) instanceof StringItem
                && title.equals(((StringItem) ((Form) d).get(0)).getText())) return d;
            pause(50);
        }
        fail("screen '" + title + "' not shown; current: " + describe(screen()));
        return null;
    }

    /** Waits until this screen is the current one. */
    public static void waitFor(Displayable screen) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (screen() != screen && System.currentTimeMillis() < end) pause(20);
        if (screen() != screen) fail(describe(screen) + " not shown; current: " + describe(screen()));
    }

    /** Waits for an alert, returns its text and dismisses it. */
    public static String dismissAlert() {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!(screen() instanceof Alert) && System.currentTimeMillis() < end) pause(50);
        Displayable d = screen();
        if (!(d instanceof Alert)) fail("no alert; current: " + describe(d));
        String text = ((Alert) d).getString();
        display().commandAction(Alert.DISMISS_COMMAND, d);
        while (screen() == d) pause(20);
        return text;
    }

    public static String describe(Displayable d) {
        if (d == null) return "null";
        String s = d.getClass().getName() + " '" + (d instanceof Alert ? ((Alert) d).getString() : d.getTitle()) + "'";
        if (d instanceof List) for (int i = 0; i < ((List) d).size(); i++) s += " [" + ((List) d).getString(i) + "]";
        if (d instanceof Form) for (int i = 0; i < ((Form) d).size(); i++) s += " [" + ((Form) d).get(i).getLabel() + "]";
        return s;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Fires the command with this label on the current screen. */
    public static void press(String label) throws Exception {
        Displayable d = screen();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            Object c = v.elementAt(i);
            // The emulator keeps each command in a wrapper that names it.
            Command command = c instanceof Command ? (Command) c : (Command) c.getClass().getMethod("getCommand").invoke(c);
            if (label.equals(command.getLabel())) {
                display().commandAction(command, d);
                settle();
                return;
            }
        }
        fail("no command '" + label + "' on " + describe(d));
    }

    /** Chooses the list item that starts with this text and waits for the screen of that title. */
    public static Displayable open(String item) throws Exception {
        choose(item);
        return waitFor(item);
    }

    /** Selects the list item that starts with this text and fires the list's select. */
    public static void choose(String prefix) throws Exception {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(prefix)) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                settle();
                return;
            }
        }
        fail("no item '" + prefix + "' in " + describe(list));
    }

    /** Fills the text field with this label on the current form, or the current text box. */
    public static void type(String label, String text) {
        Displayable d = screen();
        if (d instanceof TextBox) {
            ((TextBox) d).setString(text);
            return;
        }
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        fail("no field '" + label + "' in " + describe(d));
    }

    /** Presses a key and waits until the display has handled it. */
    public static void key(int code) throws Exception {
        display().keyPressed(code);
        settle();
    }

    /** Waits until the display has run the events queued before this call. */
    public static void settle() throws Exception {
        if (ModMidlet.getInstance() == null) return; // the MIDlet has ended
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(TIMEOUT, TimeUnit.MILLISECONDS)) fail("display busy; current: " + describe(screen()));
    }

    /** Paints the current screen into an image, as the display would. */
    public static Image paint() {
        Displayable d = screen();
        Image image = Image.createImage(d.getWidth(), d.getHeight());
        display().paint(image.getGraphics());
        return image;
    }

    /** Waits until the stand-in has received one more request of this type than count. */
    public static StandInServer.Request request(int type, int count) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            int seen = 0;
            synchronized (server.received) {
                for (int i = 0; i < server.received.size(); i++) {
                    StandInServer.Request r = (StandInServer.Request) server.received.get(i);
                    if (r.type == type && ++seen > count) return r;
                }
            }
            pause(50);
        }
        fail("request " + type + " not received; current: " + describe(screen()));
        return null;
    }

    public static int count(int type) {
        int seen = 0;
        synchronized (server.received) {
            for (int i = 0; i < server.received.size(); i++)
                if (((StandInServer.Request) server.received.get(i)).type == type) seen++;
        }
        return seen;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
