package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class DictionaryTest {

    @Test
    public void aQueryListsTheEntriesContainingIt() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        Phone.open("學習不累");
        Phone.choose("題庫字典");
        Phone.waitFor("輸入部分或完整查詢字");
        Phone.type(null, "山");
        Phone.press("查詢");
        assertEquals("山", Phone.request(67, 0).text);
        List list = (List) Phone.waitFor("題庫字典");
        assertEquals(1, list.size());
        assertEquals("玉山", list.getString(0));

        // Back returns to the box for another query.
        Phone.press("上層");
        Phone.waitFor("輸入部分或完整查詢字");
        Phone.type(null, "事");
        Phone.press("查詢");
        Phone.request(67, 1);
        list = (List) Phone.waitFor("題庫字典");
        assertEquals(2, list.size());
        assertEquals("一石二鳥", list.getString(0));
        assertEquals("畫蛇添足", list.getString(1));
    }
}
