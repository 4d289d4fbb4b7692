package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

import stubs.StandInServer;

public class DiaryTest {

    @Test
    public void editADiaryEntryAndSendAFreeMessage() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        StandInServer.Account me = Phone.server.account("0912345678");
        Phone.open("隨身誌");
        List list = (List) Phone.open("心情日記");
        Phone.choose(list.getString(0));
        Phone.waitFor(me.diary.get(0).text);
        Phone.press("修改");
        Phone.waitFor("修改");
        Phone.type(null, "今天答對九題");
        Phone.press("寄出");
        assertEquals(String.valueOf(me.diary.get(0).id), Phone.request(74, 0).line);
        assertEquals("今天答對九題", me.diary.get(0).text);
        Phone.dismissAlert();
        Phone.waitFor("心情日記");
        Phone.press("上層");
        Phone.waitFor("隨身誌");

        // An empty text box is refused; a text goes through the -8 menu with 68.
        Phone.open("免費傳訊");
        Phone.press("寄出");
        assertEquals("內容不可空白", Phone.dismissAlert());
        Phone.waitFor("免費傳訊");
        Phone.type(null, "大家好");
        Phone.press("寄出");
        assertEquals("-8", Phone.request(67, 2).input);
        Phone.waitFor("傳給誰?");
        Phone.choose("傳給所有朋友");
        StandInServer.Request sent = Phone.request(68, 0);
        assertEquals("all,1", sent.input);
        assertEquals("大家好", sent.text);
        assertEquals("已送出", Phone.dismissAlert());
        Phone.waitFor("傳給誰?");
        StandInServer.Account friend = Phone.server.account("0911000111");
        assertEquals("大家好", friend.messages.get(friend.messages.size() - 1).text);
    }
}
