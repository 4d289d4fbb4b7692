/*
 * Logs in, opens 學習不累, then pauses and restarts the MIDlet, and checks that it reconnects to the
 * nickname's menu with a new session object for the same account, holding six items.
 */
package mod;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.data.TreeCache;

public class PauseTest {

    @Test
    public void resumeShowsTheStartScreenWithAFreshSession() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        TreeCache before = Phone.midlet.getSession();
        Phone.open("學習不累");
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.waitFor("連線中");
        Phone.waitFor("新手5678");
        assertNotSame(before, Phone.midlet.getSession());
        assertEquals("0912345678", Phone.midlet.getSession().getAccountId());
        assertEquals(6, Phone.midlet.getSession().items.size());
        // Fails unless StandInServer has received at least one request of type 65.
        Phone.request(65, 0);
    }
}
