/*
 * Sends requests to the server and folds the replies into the application session. sendRequest
 * encodes a request and hands it to the network client with this object as the receiver; for
 * binary types it polls until setStatus or setFailure reports the outcome. load() takes a reply
 * stream: with a fresh root it parses a tree through TreeParser, otherwise it reads binary blocks
 * into that root's items. mergeNode then copies the parsed values into the session and appends new
 * items. The inherited buckets hold indices into items, and cursor picks the bucket being shown.
 * Account id, password and data are kept in the "Security" record store.
 */
package app.data;

import app.data2.MessageRecord;
import app.data2.RecordCodec;
import app.data2.SessionRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

import mod.ModMidlet;

public class TreeCache extends SessionRecord {

    private static final String STORE_NAME = "Security";
    
    /**
     * Set by setStatus or setFailure and polled by sendOnce's wait loop; volatile so a write from
     * another thread is seen by the loop.
     */
    private volatile boolean responded;
    private boolean success;
    private int resultCode;
    private String failureReason;
    /**
     * Index of the bucket that nextEntry, advance, rewind and rotate work on.
     */
    private int cursor;

    /**
     * Static so that TreeParser's calls to setProgress reach the gauge passed to the latest
     * sendRequest; while null, setProgress does nothing.
     */
    private static Gauge progressGauge = null;
    
    private final HttpPoster network;

    /**
     * Set to null before each send attempt; load() parses a new tree into it when it is null, and
     * otherwise reads binary blocks into its items.
     */
    private SessionRecord root;

    /**
     * Maps a level, written as a decimal string, to a Vector; removeKey and clearPending empty
     * each vector before dropping its key.
     */
    public Hashtable nodes;
    public Hashtable cache;

    public String currentUrl = null;

    /**
     * The friend's phone number typed in the recommend-friend form, which prefills the friend form
     * and is sent with request 77.
     */
    public String message = null;

    /**
     * False until the first round has ended.
     */
    public boolean introShown = false;

    public TreeCache(boolean loadSecurity) {
        this.nodes = new Hashtable();
        this.network = ModMidlet.getInstance().getServerClient();
        this.cache = new Hashtable();
        this.root = null;
        this.responded = false;
        this.success = false;
        this.resultCode = 0;
        this.failureReason = null;
        this.cursor = 0;

        if (loadSecurity)
            loadSecurity();
    }

    private static void deleteStore(RecordStore store, String name) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception re) {}
        }

        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception te) {}
    }

    private void mergeNode(SessionRecord newRoot) {
        // Numeric fields equal to -1 are skipped, leaving the session value in place; primary
        // name, selection and nickname are copied together, and only when a primary name is
        // present.
        if (newRoot == null) return;

        setStatusCode(newRoot.getStatusCode());
        setStatusMessage(newRoot.getStatusMessage());

        SessionRecord session = ModMidlet.getInstance().getSession();

        if (newRoot.getData() != null)
            session.setData(newRoot.getData());

        if (newRoot.getPrimaryName() != null) {
            session.setPrimaryName(newRoot.getPrimaryName());
            session.setSelected(newRoot.getSelected());
            session.setNickname(newRoot.getNickname());
        }
        if (newRoot.getScore() != -1)
            session.setScore(newRoot.getScore());
        if(newRoot.getNewMessageCount() != -1)
            session.setNewMessageCount(newRoot.getNewMessageCount());
        if(newRoot.getMessageCount() != -1)
            session.setMessageCount(newRoot.getMessageCount());
        if(newRoot.getFriendCount() != -1)
            session.setFriendCount(newRoot.getFriendCount());
        if(newRoot.getFriendLimit() != -1)
            session.setFriendLimit(newRoot.getFriendLimit());
        if(newRoot.getSequence() != -1)
            session.setSequence(newRoot.getSequence());
        if(newRoot.pending.size() != 0)
            session.pending = newRoot.pending;

        // Items whose sequence matches one already in items are dropped; each new one is appended
        // and its index queued in bucket 0, and afterwards the buckets are rebuilt for the current
        // mode.
        for (int i = 0; i < newRoot.items.size(); i++) {
            boolean found = false;
            MessageRecord item = (MessageRecord) newRoot.items.elementAt(i);

            for (int j = 0; j < items.size(); j++) {
                if (((MessageRecord) items.elementAt(j)).sameSequenceAs(item)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                items.addElement(item);
                buckets[0].addElement(new Integer(items.size() - 1));
            }
        }

        rebuildBuckets(mode);
    }

    private boolean readBlocks(InputStream in) {
        SessionRecord session = this.root;
        
        try {
            DataInputStream din = new DataInputStream(in);

            // Skips a leading int; then each item of root reads two length-prefixed blocks, block
            // 0 first and then block 1.
            din.readInt();

            for (int i = 0; i < session.items.size(); i++) {
                MessageRecord item = (MessageRecord) session.items.elementAt(i);

                for (int j = 0; j < 2; j++) {
                    int count = din.readInt();
                    // A block longer than 5000 bytes is skipped and not stored, so that slot keeps
                    // its old value; a length of 6000 skips 6000 bytes, and the next int read is
                    // the following length.
                    if (count > 5000) {
                        din.skipBytes(count);
                    } else {
                        byte buf[] = new byte[count];
                        din.readFully(buf, 0, count);
                        item.setBlob(j, buf);
                    }
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any read error, including a stream shorter than the items need, drops the whole
            // root, so a later mergeNode(root) does nothing.
            this.root = null;
            return false;
        }
    }

    private boolean parseStream(InputStream in) throws XmlPullParserException, IOException {
        try {
            new TreeParser(in).parse(this.root);
            this.root.rebuildBuckets(mode);
            return true;
        } catch (OutOfMemoryError e) {
            // Running out of memory while parsing discards the partial tree and returns false;
            // parser and I/O exceptions go to the caller instead.
            e.printStackTrace();
            this.root.clearPending();
            this.root.items.removeAllElements();
            this.root = null;
            System.gc();
            return false;
        }
    }

    private Integer dequeue(int bucket) {
        // The bucket must not be empty, or firstElement throws; the bucket's weight drops by one
        // with each removal.
        Integer id = (Integer) buckets[bucket].firstElement();

        buckets[bucket].removeElementAt(0);
        weights[bucket]--;

        return id;
    }

    public void setStatus(int code, String message) {
        // The outcome fields are written before responded, so a thread polling responded reads the
        // finished result.
        this.success = true;
        this.resultCode = code;
        this.failureReason = message;
        this.responded = true;
    }

    public void setFailure(int code, String message) {
        this.success = false;
        this.resultCode = code;
        // Copies message, which therefore must not be null.
        this.failureReason = new String(message);
        this.responded = true;
    }

    public boolean load(InputStream in) throws XmlPullParserException, IOException {
        boolean parsed;

        // sendRequest clears root before each attempt, so the next load parses a tree; any load
        // after that one, as for a follow-up node, reads blocks into the same root.
        if (this.root == null) {
            this.root = new SessionRecord();
            parsed = parseStream(in);
        } else {
            parsed = readBlocks(in);
        }

        return parsed;
    }

    public void clearPending() {
        for (Enumeration keys = nodes.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            ((Vector) nodes.get(key)).removeAllElements();
            nodes.remove(key);
        }

        for (Enumeration keys = cache.keys(); keys.hasMoreElements();) {
            cache.remove(keys.nextElement());
        }

        currentUrl = null;

        super.clearPending();
    }

    public void removeKey(int level) {
        // Keys are decimal strings, so level 3 is looked up under "3".
        Vector v = (Vector) nodes.get(String.valueOf(level));

        if (v != null) {
            v.removeAllElements();
        }
        nodes.remove(String.valueOf(level));
    }

    public void advance() {
        Integer z = dequeue(cursor);
        // Moves the head of the active bucket one bucket up, but never past mode - 1; with mode 4,
        // cursor 2 and cursor 3 both send it to bucket 3.
        int bucket = Math.min(cursor + 1, mode - 1);
        buckets[bucket].addElement(z);
        weights[bucket]++;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public String getPlatform() {
        // With the Big5 charset the id is "11" followed by the m.MIN property. Otherwise platform
        // and profile are joined, with colons turned into dashes and a missing value written as
        // "null", so "A:1" and "MIDP-2.0" give "A-1MIDP-2.0".
        if (ModMidlet.charset != null && ModMidlet.charset.equals("Big5")) {
            return "11" + System.getProperty("m.MIN");
        }

        String platform = System.getProperty("microedition.platform");
        String profile = System.getProperty("microedition.profiles");

        if (platform == null)
            platform = "null";
        else
            platform = platform.replace(':', '-');

        if (profile == null)
            profile = "null";
        else
            profile = profile.replace(':', '-');

        return platform + profile;
    }

    public void rotate(boolean forward) {
        if (forward) {
            // Forward moves the head to the tail and lowers the weight, never below 0; backward
            // moves the tail to the head and raises the weight, never above size - 1.
            Integer id = (Integer) buckets[cursor].firstElement();

            buckets[cursor].removeElementAt(0);
            buckets[cursor].addElement(id);

            weights[cursor] = Math.max(weights[cursor] - 1, 0);
        } else {
            Integer id = (Integer) buckets[cursor].lastElement();

            buckets[cursor].removeElementAt(buckets[cursor].size() - 1);
            buckets[cursor].insertElementAt(id, 0);

            weights[cursor] = Math.min(weights[cursor] + 1, buckets[cursor].size() - 1);
        }
    }

    /**
     * Returns true on success, or when node 73 has no items to send. On failure failureReason
     * holds the reason.
     */
    public boolean sendRequest(String cookie, int node, String line, String input, String key, Gauge v) {
        TreeCache.progressGauge = v;
        int followupNode = 0;

        try {
            switch (node) {
                case 73:
                    Vector z;
                    if ((z = items) == null || z.isEmpty())
                        return true;

                    // Node 73 sends "-1,<score>" followed by a sequence and level pair per
                    // item. Score 20 with items 4/2 and 7/0 gives "-1,20,4,2,7,0".
                    input = "-1," + ModMidlet.getInstance().getSession().getScore() + ",";
                    MessageRecord item = (MessageRecord) z.elementAt(0);
                    input += String.valueOf(item.getSequenceNumber()) + "," + String.valueOf(item.getLevel());

                    for (int i = 1, k = z.size(); i < k; i++) {
                        item = (MessageRecord) z.elementAt(i);
                        input += "," + String.valueOf(item.getSequenceNumber()) + "," + String.valueOf(item.getLevel());
                    }

                    break;
                case 64:
                    ModMidlet.getInstance().getSession().setData((byte[]) null);
                    break;
                // The reply to 71 carries the items; their blocks come with the follow-up 72.
                case 71:
                    followupNode = 72;
                    break;
            }

            // At most two attempts: a failure with code 2 is retried once, and any other failure
            // returns false at once.
            for (int i = 0; i <= 1; i++) {
                this.root = null;

                sendOnce(cookie, node, line, input, key);

                if (!this.success) {
                    if(this.resultCode == 2) continue;
                    return false;
                }

                break;
            }

            // Reached after two code 2 failures; the catch stores the exception text as the
            // failure reason and returns false.
            if (!this.success)
                throw new Exception(this.failureReason);

            // The follow-up reuses the same arguments, and its outcome alone decides the result;
            // root is not cleared first, so its reply loads blocks into the tree from the first
            // reply.
            if (followupNode != 0) {
                sendOnce(cookie, followupNode, line, input, key);

                if (!this.success)
                    return false;
            }

            // Only binary request types produce a tree to merge; for the others sendOnce reports
            // success without waiting.
            if (RecordCodec.isBinaryType(node)) {
                mergeNode(this.root);
            }

            return true;
        } catch (Exception e) {
            failureReason = e.toString();
            return false;
        }
    }

    public void rewind() {
        Integer id = dequeue(cursor);
        // Moves the head one bucket down, never below 0, and lowers that item's level by one,
        // never below 0.
        int bucket = Math.max(cursor - 1, 0);
        buckets[bucket].addElement(id);
        weights[bucket]++;

        MessageRecord current = (MessageRecord) items.elementAt(id.intValue());
        current.setLevel(Math.max(current.getLevel() - 1, 0));
    }

    /**
     * Record 1 holds two UTF strings, account id then password, followed by raw bytes for data.
     * If anything fails, the store is deleted and fixed defaults with null data are used.
     */
    private void loadSecurity() {
        RecordStore store = null;
        
        try {
            store = RecordStore.openRecordStore(STORE_NAME, false);
            // Opened without creating it, so a missing store falls to the defaults; data takes
            // whatever bytes follow the two strings, possibly none.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            accountId = in.readUTF();
            password = in.readUTF();

            data = new byte[in.available()];
            in.readFully(data);
            store.closeRecordStore();
        } catch (Exception e) {
            deleteStore(store, STORE_NAME);
            accountId = ZERO_ID;
            password = KING_TOKEN;
            data = null;
        }
    }

    public static void clearSecurity() {
        deleteStore(null, STORE_NAME);
    }

    private boolean sendOnce(String id, int node, String line, String input, String key)
    throws InterruptedException, UnsupportedEncodingException, IOException {

        // Sets the gauge to 66 and extends its label for this node before encoding.
        setProgress(node, 66);

        this.responded = false;
        byte requestBytes[];

        // Node 64 is encoded with null data and KING_TOKEN instead of the session's data and
        // password, and sendRequest also clears the session data for it.
        if (node == 64)
            requestBytes = RecordCodec.encodeRecord(
                null,
                KING_TOKEN,
                id,
                node,
                line,
                input,
                key,
                ModMidlet.charset);
        else
            requestBytes = RecordCodec.encodeRecord(
                ModMidlet.getInstance().getSession().getData(),
                ModMidlet.getInstance().getSession().getPassword(),
                id,
                node,
                line,
                input,
                key,
                ModMidlet.charset);

        this.network.enqueue(requestBytes, this);

        if (RecordCodec.isBinaryType(node)) {
            // Blocks the calling thread with no time limit, checking every 100 ms, so setStatus or
            // setFailure must be called for every binary request.
            while (!this.responded) {
                Thread.sleep(100);
            }
        } else {
            setStatus(0, null);
        }

        return this.success;
    }


    public static void setProgress(int tag, int value) {
        if (progressGauge==null) return;
        
        // The label is read back and extended on each call, so repeated calls keep appending: tags
        // 64 and 65 add one suffix, tags 5, 8 and 10 add none, and all other tags add another.
        String label = progressGauge.getLabel();

        switch (tag) {
            case 64:
            case 65:
                label += "登入/";
                break;
            case 5:
            case 8:
            case 10:
                break;
            default:
                label += "連線/";
                break;
        }

        progressGauge.setValue(value);
        progressGauge.setLabel(label);
    }

    /**
     * Get the next item to display from the tree
     *
     * @return MessageRecord
     */
    public MessageRecord nextEntry() {
        // When the last bucket, mode - 1, holds as many indices as there are items, the buckets
        // are rebuilt and null ends the pass.
        if (buckets[mode - 1].size() == items.size()) {
            rebuildBuckets(mode);
            return null;
        }

        // A weight of -1 marks the active bucket as used up. Its weight is reset to size - 1, and
        // the cursor moves round buckets 0 to mode - 2 to the next non-empty one; with mode 4 and
        // cursor 2 it tries 0 first.
        if (weights[cursor] == -1) {
            weights[cursor] = buckets[cursor].size() - 1;

            do {
                cursor++;
                cursor %= (mode - 1);
            } while (buckets[cursor].isEmpty());
        }

        Integer index = (Integer) buckets[cursor].firstElement();
        return (MessageRecord) items.elementAt(index.intValue());
    }

    public void saveSecurity() {
        RecordStore store = null;

        // Deleting the old store first leaves record 1 as its only record; any exception while
        // writing, for example from null data, deletes the store again.
        deleteStore(null, STORE_NAME);

        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(accountId);
            out.writeUTF(password);

            for (int count = 0; count < data.length; count++) {
                out.writeByte(data[count]);
            }

            byte buf[] = bytes.toByteArray();
            store.addRecord(buf, 0, buf.length);
            store.closeRecordStore();
        } catch (Exception e) {
            deleteStore(store, STORE_NAME);
        }
    }
}
