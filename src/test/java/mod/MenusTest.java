package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class MenusTest {

    private static void assertItems(List list, String[] items) {
        assertEquals(items.length, list.size());
        for (int i = 0; i < items.length; i++) assertEquals(items[i], list.getString(i));
    }

    @Test
    public void fixedMenusOpenAndBackReturnsToTheMainMenu() throws Exception {
        Phone.start();
        List main = Phone.login("0912345678", "1234", "新手5678");
        String[][] menus = {
            {"學習不累", "學習不累", "出題範圍", "開始挑戰[6]", "題庫字典"},
            {"隨身誌", "隨身誌", "訊息[1/2]", "交友[1/20]", "免費傳訊", "心情日記"},
            {"設定", "設定", "改暱稱/密碼", "效果:音樂", "每回合 6 題", "恢復原始設定"},
            {"離開/說明", "離開/說明", "再會", "操作說明", "推薦好友", "申請服務"},
        };
        for (int m = 0; m < menus.length; m++) {
            Phone.choose(menus[m][0]);
            List list = (List) Phone.waitFor(menus[m][1]);
            String[] items = new String[menus[m].length - 2];
            System.arraycopy(menus[m], 2, items, 0, items.length);
            assertItems(list, items);
            Phone.press("上層");
            Phone.waitFor("新手5678");
            assertEquals(m, main.getSelectedIndex());
        }
        // Back on the main menu moves to 離開/說明.
        main.setSelectedIndex(0, true);
        Phone.press("上層");
        assertEquals(3, main.getSelectedIndex());
        assertEquals(0, Phone.count(67));
    }
}
