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
    protected String pathPrefix;
    protected int rank;
    protected int[] weights;
    protected byte[] data;
    protected String primaryName;
    protected String secondaryName;
    protected int sequence;
    protected int index;
    protected int offset;
    protected int end;
    protected int start;
    protected String title;
    protected String tag;
    protected int mode;
    protected int maxSize;
    protected static final int QUEUE_COUNT = 5;
    protected int selected;

    public SessionRecord() {
        this.items = new Vector();
        this.pending = new Vector();
        this.rank = 0;
        this.pathPrefix = "";
        this.tag = "0000000000";
        this.title = "king";
        this.data = null;
        this.maxSize = -1;
        this.active = true;
        this.end = -1;
        this.start = -1;
        this.offset = -1;
        this.index = -1;
        this.sequence = -1;
        this.mode = 2;
        this.buckets = new Vector[5];
        this.weights = new int[5];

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

    public String getSecondaryName() {
        return this.secondaryName == null ? null : new String(this.secondaryName);
    }

    public int getSequence() {
        return this.sequence;
    }

    public int getIndex() {
        return this.index;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }

    public int getOffset() {
        return this.offset;
    }

    public String getTitle() {
        return this.title == null ? null : new String(this.title);
    }

    public String getPathPrefix() {
        return this.pathPrefix == null ? null : new String(this.pathPrefix);
    }

    public int getRank() {
        return this.rank;
    }

    public String getTag() {
        return this.tag == null ? null : new String(this.tag);
    }

    public int getMaxSize() {
        return this.maxSize;
    }

    public void rebuildBuckets(int mode) {
        for (int i = 0; i < 5; i++) {
            this.buckets[i] = new Vector();
            this.weights[i] = -1;
        }
        for (int i = 0; i < this.items.size(); i++) {
            Integer idx = new Integer(i);
            this.buckets[0].addElement(idx);
        }
        this.mode = Math.min(Math.max(mode, 0), 5);
        this.weights[0] = (this.items.size() - 1);
    }

    public void setData(byte[] value) {
        this.data = value;
    }

    public void setSelected(int value) {
        this.selected = value;
    }

    public void setPrimaryName(String value) {
        this.primaryName = (value == null ? null : new String(value));
    }
    public void setSecondaryName(String value) {
        this.secondaryName = (value == null ? null : new String(value));
    }
    public void setSequence(int value) {
        this.sequence = value;
    }
    public void setIndex(int value) {
        this.index = value;
    }
    public void setStart(int value) {
        this.start = value;
    }
    public void setEnd(int value) {
        this.end = value;
    }
    public void setOffset(int value) {
        this.offset = value;
    }
    public void setTitle(String value) {
        this.title = (value == null ? null : new String(value));
    }
    public void setPathPrefix(String value) {
        this.pathPrefix = (value == null ? null : new String(value));
    }
    public void setRank(int value) {
        this.rank = value;
    }
    public void setTag(String value) {
        this.tag = (value == null ? null : new String(value));
    }
    public void setMaxSize(int value) {
        this.maxSize = value;
    }
}
