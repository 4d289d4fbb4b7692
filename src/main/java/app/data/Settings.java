/*
 * Keeps a mode from 0 to 3 and a level from 3 to 9 in one shared instance, and stores each as a
 * one-byte record in the "Settings" record store: record 1 holds the mode and record 2 the level.
 * Every load or save opens the store and closes it again in a finally block, so no handle stays
 * open between calls. Opening seeds the store with defaults when it has fewer than two records.
 * The constructor checks what it reads, save() writes the fields back, and reset() deletes the
 * store.
 */
package app.data;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Settings {

    public static final int MODE_MUSIC = 0;

    public static final int MODE_EFFECTS = 1;

    public static final int MODE_VIBRATE = 2;

    public static final int MODE_SILENT = 3;

    private static final int MIN_LEVEL = 3;
    private static final int MAX_LEVEL = 9;
    private static final int DEFAULT_LEVEL = 3;

    private int level;
    private int mode;

    private static Settings instance = null;
    private RecordStore store = null;
    private static final int MODE_RECORD_ID = 1;
    private static final int LEVEL_RECORD_ID = 2;
    private static final int LEVEL_KEY = 2;
    /**
     * Byte 0 (mode 0) seeds record 1 and byte 1 (level 6) seeds record 2; reset() and failed reads
     * use the same entries, indexed by record id minus one.
     */
    private static final byte[] DEFAULTS = {MODE_MUSIC, 6};

    private Settings() {
        mode = loadSetting(MODE_RECORD_ID);

        if (mode != MODE_MUSIC && mode != MODE_EFFECTS && mode != MODE_VIBRATE && mode != MODE_SILENT)
            mode = MODE_MUSIC;

        level = loadSetting(LEVEL_RECORD_ID);
        // A stored level outside 3..9 is pulled to the nearer bound, so 1 becomes 3 and 12 becomes
        // 9.
        level = Math.min(Math.max(level, MIN_LEVEL), MAX_LEVEL);
    }

    private void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception e) {}
    }

    private void openStore() throws RecordStoreException {
        if (store == null)
            store = RecordStore.openRecordStore("Settings", true);

        if (store.getNumRecords() < 2) {
            for (int i = 0; i < 2; i++) {
                // Each call adds one byte taken from offset i, so the first new record holds
                // DEFAULTS[0] and the second DEFAULTS[1].
                store.addRecord(DEFAULTS, i, 1);
            }
        }
    }

    private void saveSetting(int rid, int value) {
        try {
            if (rid < 1 || rid > 2)
                return;

            openStore();

            byte[] buf = new byte[1];
            // The cast keeps the low eight bits, which is enough for every mode and level the
            // setters produce.
            buf[0] = (byte) value;

            store.setRecord(rid, buf, 0, 1);
        } catch (Exception e) {
        } finally {
            closeStore();
        }
    }

    public void save() {
        saveSetting(MODE_RECORD_ID, mode);
        saveSetting(LEVEL_RECORD_ID, level);
    }

    public int getLevel() {
        return level;
    }

    public int getMode() {
        return mode;
    }

    public static Settings getInstance() {
        if (instance == null)
            instance = new Settings();

        return instance;
    }

    private int loadSetting(int rid) {
        try {
            if (rid < 1 || rid > 2)
                return 0;

            openStore();

            byte[] data = store.getRecord(rid);
            if (data == null || data.length != 1)
                return DEFAULTS[rid - 1];

            return data[0];
        } catch (Exception e) {
            // Any failure, such as a missing record, falls back to that record's default.
            return DEFAULTS[rid - 1];
        } finally {
            closeStore();
        }
    }

    public void reset() {
        try {
            closeStore();
            // The next open recreates the store with default records; the fields take the defaults
            // even if deletion throws.
            RecordStore.deleteRecordStore("Settings");
        } catch (RecordStoreException e) {
        } finally {
            mode = DEFAULTS[0];
            level = DEFAULTS[1];
        }
    }

    public int nextLevel() {
        level = Math.min(Math.max(level,MIN_LEVEL), MAX_LEVEL);
        // Steps by 3 and wraps past 9, giving the cycle 3, 6, 9, 3; a level of 7 becomes 10, which
        // wraps to 3.
        level += MIN_LEVEL;
        if (level > MAX_LEVEL)
            level = MIN_LEVEL;
        return level;
    }

    public int nextMode() {
        mode = (mode + 1) % 4;
        return mode;
    }
}
