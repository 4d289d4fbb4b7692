/*
 * Covers the 設定 screens: a nickname and password change refused on a mismatched confirmation and
 * then sent in a 66, the effect and round-size items stepping through their values, both values
 * kept across a pause, and the reset restoring defaults and deleting both stores.
 */
package mod;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import stubs.StandInServer;

public class SettingsTest {

    /**
     * Chooses the item starting with prefix the given number of times and, after each, records the
     * selected item's label from the refreshed 設定 list.
     */
    private static String[] cycle(String prefix, int times) throws Exception {
        String[] labels = new String[times];
        for (int i = 0; i < times; i++) {
            Phone.choose(prefix);
            List list = (List) Phone.waitFor("設定");
            labels[i] = list.getString(list.getSelectedIndex());
        }
        return labels;
    }

    @Test
    public void nicknamePasswordSoundRoundSizeAndDefaults() throws Exception {
        Phone.start();
        Phone.login("0912345678", "1234", "新手5678");
        Phone.open("設定");
        Form form = (Form) Phone.open("改暱稱/密碼");
        assertEquals("新手5678", ((TextField) form.get(1)).getString());
        Phone.type("暱稱", "小華");
        Phone.type("密碼(4位數字)", "5678");
        Phone.type("密碼再確認", "5679");
        Phone.press("送出");
        assertEquals("密碼與確認欄不同!", Phone.dismissAlert());
        Phone.type("密碼再確認", "5678");
        Phone.press("送出");
        // StandInServer checks this payload against the password it still holds, 1234, then keeps
        // input as the nickname and text as the new password.
        StandInServer.Request change = Phone.request(66, 0);
        assertTrue(change.payloadOk);
        assertEquals("小華", change.input);
        assertEquals("已更改", Phone.dismissAlert());
        Phone.waitFor("設定");
        Phone.press("上層");
        Phone.waitFor("小華");
        // Requests are signed with the new password from now on.
        Phone.open("隨身誌");
        Phone.choose("訊息");
        assertTrue(Phone.request(67, 0).payloadOk);
        Phone.waitFor("訊息");
        Phone.press("上層");
        Phone.waitFor("隨身誌");
        Phone.press("上層");
        Phone.waitFor("小華");

        Phone.open("設定");
        // The effect starts at 音樂, its default as the reset shows, so six picks run once through a
        // four-step cycle and start it again.
        assertEquals(Arrays.asList("效果:音效", "效果:震動", "效果:安靜", "效果:音樂", "效果:音效", "效果:震動"),
            Arrays.asList(cycle("效果", 6)));
        // The round size starts at 6 and steps 9, 3, 6, 9.
        assertEquals(Arrays.asList("每回合 9 題", "每回合 3 題", "每回合 6 題", "每回合 9 題"),
            Arrays.asList(cycle("每回合", 4)));
        // Both are kept in the Settings store, and the round size goes out with 71.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        // The last picks were 震動 and 9 questions; record 1 holds 2 for the effect and record 2
        // holds the round size itself.
        assertEquals(2, store.getRecord(1)[0]);
        assertEquals(9, store.getRecord(2)[0]);
        store.closeRecordStore();
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        assertTrue(Phone.request(65, 0).payloadOk);
        assertEquals("9", Phone.request(71, 1).input);
        Phone.waitFor("小華");

        Phone.open("設定");
        Phone.choose("恢復原始設定");
        List list = (List) Phone.waitFor("設定");
        assertEquals("效果:音樂", list.getString(1));
        assertEquals("每回合 6 題", list.getString(2));
        // listRecordStores gives null when no record store exists, hence the null checks.
        String[] stores = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains("Security"));
        assertFalse(stores != null && Arrays.asList(stores).contains("Settings"));
    }
}
