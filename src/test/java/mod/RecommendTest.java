/*
 * Walks the 推薦好友 screens: a three-digit number is refused with an alert, a ten-digit one is
 * accepted, 寄出推薦 sends it in a 77, and 加為好友 comes prefilled and sends it in a 75.
 */
package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import stubs.StandInServer;

public class RecommendTest {

    @Test
    public void badNumberThenRecommendAndAddTheFriend() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        Phone.open("離開/說明");
        Phone.open("推薦好友");
        Phone.type("朋友手機號碼", "123");
        Phone.press("送出");
        assertEquals("手機號碼錯誤!", Phone.dismissAlert());
        Phone.type("朋友手機號碼", "0933333333");
        Phone.press("送出");
        assertEquals("-21", Phone.request(67, 0).input);
        Phone.waitFor("推薦好友");

        Phone.choose("寄出推薦");
        StandInServer.Request recommend = Phone.request(77, 0);
        assertEquals("210", recommend.input);
        // StandInServer delivers a recommendation message to the number in text only when it has
        // exactly ten digits.
        assertEquals("0933333333", recommend.text);
        assertEquals("已寄出推薦", Phone.dismissAlert());

        // The friend form comes prefilled with the number typed before.
        Phone.waitFor("推薦好友");
        Form form = (Form) Phone.open("加為好友");
        assertEquals("0933333333", ((TextField) form.get(1)).getString());
        Phone.press("送出");
        assertEquals("0933333333", Phone.request(75, 0).input);
        assertEquals("已加為好友", Phone.dismissAlert());
        // StandInServer adds the 75 number to the friends list unless it is the account's own or
        // already listed.
        assertTrue(Phone.server.account("0912345678").friends.contains("0933333333"));
    }
}
