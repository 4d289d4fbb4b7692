/*
 * Holds the state of a signed-in account: identity strings, counters, a status code and message, a
 * raw data buffer, and item lists. items holds the entries, while rebuildBuckets regroups their
 * indexes into five buckets with a weight each and sets the mode. Strings are copied on each get
 * and set, but data is kept and returned as the same array.
 */
package app.data2;

import java.util.Vector;

public class SessionRecord {
    public static final String KING_TOKEN = "king";
    public boolean active;
    public Vector pending;
    public static final String USER_TOKEN = "user";
    public static final int DEFAULT_LIMIT = 5000;
    public static final String ZERO_ID = "0000000000";
    public Vector items;
    protected Vector[] buckets;
    protected String statusMessage;
    protected int statusCode;
    protected int[] weights;
    protected byte[] data;
    protected String primaryName;
    protected String nickname;
    protected int sequence;
    protected int friendLimit;
    protected int friendCount;
    protected int newMessageCount;
    protected int messageCount;
    protected String password;
    protected String accountId;
    protected int mode;
    protected int score;
    protected static final int QUEUE_COUNT = 5;
    protected int selected;

    public SessionRecord() {
        this.items = new Vector();
        this.pending = new Vector();
        this.statusCode = 0;
        this.statusMessage = "";
        // A fresh record starts with accountId ZERO_ID, password KING_TOKEN and mode 2. score,
        // sequence and every count or limit start at -1, statusCode at 0, and statusMessage empty.
        this.accountId = ZERO_ID;
        this.password = KING_TOKEN;
        this.data = null;
        this.score = -1;
        this.active = true;
        this.newMessageCount = -1;
        this.messageCount = -1;
        this.friendCount = -1;
        this.friendLimit = -1;
        this.sequence = -1;
        this.mode = 2;
        this.buckets = new Vector[5];
        this.weights = new int[5];

        // Every bucket starts as an empty Vector and every weight as -1, the same reset state that
        // rebuildBuckets restores.
        for (int i = 0; i < 5; i++) {
            this.buckets[i] = new Vector();
            this.weights[i] = -1;
        }
    }

    public void clearPending() {
        if (this.pending.size() != 0)
            this.pending.removeAllElements();
    }

    public byte[] getData() {
        return this.data;
    }

    public int getSelected() {
        return this.selected;
    }

    public String getPrimaryName() {
        return this.primaryName == null ? null : new String(this.primaryName);
    }

    public String getNickname() {
        return this.nickname == null ? null : new String(this.nickname);
    }

    public int getSequence() {
        return this.sequence;
    }

    public int getFriendLimit() {
        return this.friendLimit;
    }

    public int getMessageCount() {
        return this.messageCount;
    }

    public int getNewMessageCount() {
        return this.newMessageCount;
    }

    public int getFriendCount() {
        return this.friendCount;
    }

    public String getPassword() {
        return this.password == null ? null : new String(this.password);
    }

    public String getStatusMessage() {
        return this.statusMessage == null ? null : new String(this.statusMessage);
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getAccountId() {
        return this.accountId == null ? null : new String(this.accountId);
    }

    public int getScore() {
        return this.score;
    }

    public void rebuildBuckets(int mode) {
        // Any earlier grouping is discarded before indexes are placed, so repeated calls do not
        // accumulate.
        for (int i = 0; i < 5; i++) {
            this.buckets[i] = new Vector();
            this.weights[i] = -1;
        }
        // Every item index goes into bucket 0 as an Integer, and buckets 1..4 stay empty. With 3
        // items, bucket 0 becomes [0,1,2].
        for (int i = 0; i < this.items.size(); i++) {
            Integer idx = new Integer(i);
            this.buckets[0].addElement(idx);
        }
        // mode is clamped to 0..5, so 9 stores 5 and -3 stores 0.
        this.mode = Math.min(Math.max(mode, 0), 5);
        // weights[0] is the last index in bucket 0: 2 for 3 items, and -1 for no items, the same
        // as the reset value.
        this.weights[0] = (this.items.size() - 1);
    }

    public void setData(byte[] value) {
        // The array is stored, not copied, so later changes by the caller show through getData.
        this.data = value;
    }

    public void setSelected(int value) {
        // selected is stored as given, with no check against the size of items.
        this.selected = value;
    }

    public void setPrimaryName(String value) {
        this.primaryName = (value == null ? null : new String(value));
    }
    public void setNickname(String value) {
        this.nickname = (value == null ? null : new String(value));
    }
    public void setSequence(int value) {
        this.sequence = value;
    }
    public void setFriendLimit(int value) {
        this.friendLimit = value;
    }
    public void setMessageCount(int value) {
        this.messageCount = value;
    }
    public void setNewMessageCount(int value) {
        this.newMessageCount = value;
    }
    public void setFriendCount(int value) {
        this.friendCount = value;
    }
    public void setPassword(String value) {
        this.password = (value == null ? null : new String(value));
    }
    public void setStatusMessage(String value) {
        this.statusMessage = (value == null ? null : new String(value));
    }
    public void setStatusCode(int value) {
        this.statusCode = value;
    }
    public void setAccountId(String value) {
        this.accountId = (value == null ? null : new String(value));
    }
    public void setScore(int value) {
        this.score = value;
    }
}
