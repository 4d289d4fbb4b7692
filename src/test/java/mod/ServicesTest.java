/*
 * Checks that applying one service with 78 and cancelling another with 79 from the 申請服務 list each
 * end in an alert and bring back the list with that item's image switched.
 */
package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ServicesTest {

    @Test
    public void applyAndCancelAServiceRefreshTheList() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        Phone.open("離開/說明");
        List list = (List) Phone.open("申請服務");
        assertSame(Phone.midlet.cornerBottom, list.getImage(0));

        Phone.choose("英文加強包");
        Phone.waitFor("申請此服務?");
        Phone.press("是");
        // StandInServer stores the token sent as input with true for 78 and false for 79, which
        // the last two asserts read.
        assertEquals("S1", Phone.request(78, 0).input);
        assertEquals("已申請", Phone.dismissAlert());
        list = (List) Phone.waitFor("申請服務");
        assertSame(Phone.midlet.cornerBottomMirrored, list.getImage(0));

        Phone.choose("成語加強包");
        Phone.waitFor("申請此服務?");
        Phone.press("是");
        assertEquals("S2", Phone.request(79, 0).input);
        assertEquals("已取消", Phone.dismissAlert());
        list = (List) Phone.waitFor("申請服務");
        assertSame(Phone.midlet.cornerBottom, list.getImage(1));
        assertEquals(Boolean.TRUE, Phone.server.account("0912345678").services.get("S1"));
        assertEquals(Boolean.FALSE, Phone.server.account("0912345678").services.get("S2"));
    }
}
