package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

import app.data.TreeCache;

public class LoginTest {

    @Test
    public void badInputIsRefusedAndAGoodLoginReachesTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor("登入");
        Phone.type("帳號(註冊的手機號碼)", "091234567");
        Phone.type("密碼(4位數字)", "1234");
        Phone.press("送出");
        assertEquals("帳號不對!", Phone.dismissAlert());
        Phone.type("帳號(註冊的手機號碼)", "0912345678");
        Phone.type("密碼(4位數字)", "123");
        Phone.press("送出");
        assertEquals("密碼不足4位!", Phone.dismissAlert());
        assertEquals(0, Phone.server.received.size());

        // A known account with another password: the stand-in's reason, back on the login form.
        Phone.server.account("0922222222").password = "9999";
        Phone.type("帳號(註冊的手機號碼)", "0922222222");
        Phone.type("密碼(4位數字)", "1234");
        Phone.press("送出");
        assertEquals("密碼錯誤", Phone.dismissAlert());
        Phone.waitFor("登入");

        List menu = Phone.login("0912345678", "1234", "新手5678");
        assertTrue(Phone.request(64, 0).payloadOk);
        assertEquals("6", Phone.request(71, 0).input);
        assertTrue(Phone.request(72, 0).payloadOk);
        assertEquals("學習不累[6]", menu.getString(0));
        assertEquals("隨身誌[1/2]", menu.getString(1));
        assertEquals("設定", menu.getString(2));
        assertEquals("離開/說明", menu.getString(3));

        TreeCache saved = new TreeCache(true);
        assertEquals("0912345678", saved.getAccountId());
        assertEquals("1234", saved.getPassword());
        assertArrayEquals(Phone.server.account("0912345678").cert, saved.getData());
    }
}
