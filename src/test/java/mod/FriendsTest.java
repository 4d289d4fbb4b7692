package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

import stubs.StandInServer;

public class FriendsTest {

    @Test
    public void addUnlinkAndMessageFriends() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        StandInServer.Account me = Phone.server.account("0912345678");
        Phone.open("隨身誌");
        List list = (List) Phone.open("交友");
        assertEquals("新手0111 0911000111", list.getString(0));

        // The friend form sends 75 with the number typed; the list comes back with the friend.
        Phone.open("管理");
        Phone.choose("輸入好友手機");
        Phone.waitFor("請輸入");
        Phone.type("朋友手機號碼", "0933333333");
        Phone.press("送出");
        assertEquals("0933333333", Phone.request(75, 0).input);
        assertEquals("已加為好友", Phone.dismissAlert());
        Phone.waitFor("管理");
        assertTrue(me.friends.contains("0933333333"));
        Phone.press("上層");
        list = (List) Phone.waitFor("交友");

        // Checking a friend and unlinking the checked ones drops it from the list and sends 76.
        Phone.choose("新手0111");
        Phone.open("管理");
        Phone.choose("解除勾選的好友");
        assertEquals("100", Phone.request(76, 0).input);
        list = (List) Phone.waitFor("交友");
        assertEquals(1, list.size());
        assertEquals("管理", list.getString(0));

        // A message to a friend goes out with 74.
        Phone.open("管理");
        Phone.open("傳訊給好友");
        Phone.type(null, "週末一起挑戰?");
        Phone.press("寄出");
        StandInServer.Request sent = Phone.request(74, 0);
        assertEquals("0911000111", sent.input);
        assertEquals("週末一起挑戰?", sent.text);
        assertEquals("已寄出", Phone.dismissAlert());
        Phone.waitFor("管理");
    }
}
