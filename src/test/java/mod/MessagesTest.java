package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import stubs.StandInServer;

public class MessagesTest {

    @Test
    public void openReplyAndDeleteAMessage() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        StandInServer.Account me = Phone.server.account("0912345678");
        Phone.open("隨身誌");
        Phone.choose("訊息");
        assertEquals("-2", Phone.request(67, 0).input);
        List list = (List) Phone.waitFor("訊息");
        assertEquals(2, list.size());

        // Reply to the second message: the form shows its text, the box sends it with 74.
        Phone.choose(list.getString(1));
        Form form = (Form) Phone.waitFor(list.getString(1));
        assertEquals("今天的成語題好難,你答對幾題?", ((StringItem) form.get(0)).getText());
        Phone.press("回覆");
        TextBox box = (TextBox) Phone.waitFor("回覆");
        Phone.type(null, "我答對了五題");
        Phone.press("寄出");
        StandInServer.Request sent = Phone.request(74, 0);
        assertEquals("0911000111", sent.input);
        assertEquals("我答對了五題", sent.text);
        assertEquals("我答對了五題", Phone.server.account("0911000111").messages.get(0).text);
        assertEquals("已寄出", Phone.dismissAlert());
        list = (List) Phone.waitFor("訊息");

        // Delete the first one with 是: it leaves the list, and leaving sends 69 and 70.
        int id = me.messages.get(0).id;
        Phone.choose(list.getString(0));
        Phone.waitFor(list.getString(0));
        Phone.press("上層");
        Phone.waitFor("是否刪除?");
        Phone.press("是");
        list = (List) Phone.waitFor("訊息");
        assertEquals(1, list.size());
        Phone.press("上層");
        assertEquals(id + ",1,", Phone.request(69, 0).input);
        Phone.request(70, 0);
        Phone.waitFor("隨身誌");
        assertEquals(1, me.messages.size());
    }

    @Test
    public void aMessageWithoutTextOpensWithItsCommands() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        Phone.server.account("0912345678").messages.get(0).text = "";
        Phone.open("隨身誌");
        Phone.choose("訊息");
        Phone.waitFor("訊息");
        Phone.choose("未命名");
        Phone.waitFor(""); // the form's text: the message's, empty
        Phone.press("回覆");
        assertEquals(" \n", ((TextBox) Phone.waitFor("回覆")).getString());
    }
}
