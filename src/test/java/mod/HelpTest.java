package mod;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HelpTest {

    @Test
    public void noticesConfirmationsAndGoodbye() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        Phone.open("離開/說明");
        Phone.open("操作說明");
        Phone.choose("如何答題");
        Phone.waitFor("按1~4答題,按5看解說,上下鍵換頁,按0離開。");
        Phone.press("確認");
        Phone.waitFor("操作說明");

        // A confirmation: 否 stays, 是 opens the node's own list with its second item chosen.
        Phone.choose("答題技巧");
        Phone.waitFor("要看答題技巧嗎?");
        Phone.press("否");
        Phone.waitFor("操作說明");
        Phone.choose("答題技巧");
        Phone.waitFor("要看答題技巧嗎?");
        Phone.press("是");
        assertEquals("311", Phone.request(67, 1).input);
        List list = (List) Phone.waitFor("答題技巧");
        assertEquals(2, list.size());
        assertEquals(1, list.getSelectedIndex());
        Phone.press("上層");
        Phone.waitFor("操作說明");
        Phone.press("上層");
        Phone.waitFor("離開/說明");

        // 再會 leaves through destroyApp, which saves the settings.
        Phone.choose("再會");
        assertNull(ModMidlet.getInstance());
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
    }
}
