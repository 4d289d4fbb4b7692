/*
 * Checks that a first start shows the login form with its phone and password fields, and that
 * after login a pause and restart sends 65 with the saved phone and returns to the nickname's
 * menu.
 */
package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void loginFormWithoutSavedAccountThenRequest65WithOne() throws Exception {
        Phone.start();
        Form login = (Form) Phone.waitFor("登入");
        assertEquals("帳號(註冊的手機號碼)", login.get(1).getLabel());
        assertEquals("密碼(4位數字)", login.get(2).getLabel());

        // The login saves the account in the Security store; the next start finds it there.
        Phone.login("0912345678", "1234", "新手5678");
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        // receiver is the first record of the request as StandInServer splits it.
        assertEquals("0912345678", Phone.request(65, 0).receiver);
        Phone.waitFor("新手5678");
    }
}
