package app.data2;

public class MessageRecord {
    public static final int KIND_NONE = 0;
    public static final int KIND_TEXT = 2;
    public static final int MAX_LABEL_SLOTS = 4;
    public static final int MAX_BLOB_SLOTS = 2;
    private int sequenceNumber;
    private int retryCount;
    private String[] labels;
    private int level;
    private String title;
    private int status;
    private byte[] payload;
    private byte[] signature;
    private String owner;
    private byte[][] blobs;
    private int flags;
    public int timeoutSeconds = 15;

    public MessageRecord() {
        this.blobs = new byte[MAX_BLOB_SLOTS][0];
        this.labels = new String[MAX_LABEL_SLOTS];
        this.level = KIND_TEXT;
    }

    public boolean sameSequenceAs(MessageRecord other) {
        return this.sequenceNumber == other.sequenceNumber;
    }

    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public String getLabel(int index) {
        index = Math.min(Math.max(index, 0), MAX_LABEL_SLOTS - 1);
        return this.labels[index] == null ? null : new String(this.labels[index]);
    }

    public int getLevel() {
        return this.level;
    }

    public String getTitle() {
        return this.title == null ? null : new String(this.title);
    }

    public int getStatus() {
        return this.status;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    public String getOwner() {
        return this.owner == null ? null : new String(this.owner);
    }

    public byte[] getBlob(int index) {
        index = Math.min(Math.max(index, 0), MAX_BLOB_SLOTS - 1);
        return this.blobs[index];
    }

    public int getFlags() {
        return this.flags;
    }

    public boolean hasBlob(int index) {
        return this.blobs[index].length != 0;
    }

    public void setSequenceNumber(int sequence) {
        this.sequenceNumber = sequence;
    }

    public void setRetryCount(int value) {
        this.retryCount = Math.min(Math.max(value, 0), 3);
    }

    public void setLabel(int index, String label) {
        index = Math.min(Math.max(index, 0), MAX_LABEL_SLOTS - 1);
        this.labels[index] = label == null ? null : new String(label);
    }

    public void setLevel(int level) {
        this.level = Math.min(Math.max(level, 0), KIND_TEXT);
    }

    public void setTitle(String title) {
        this.title = title == null ? null : new String(title);
    }

    public void setStatus(int status) {
        this.status = Math.min(Math.max(status, 0), MAX_LABEL_SLOTS);
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
    public void setOwner(String owner) {
        this.owner = owner == null ? null : new String(owner);
    }
    public void setBlob(int index, byte[] blob) {
        index = Math.min(Math.max(index, 0), MAX_BLOB_SLOTS - 1);
        this.blobs[index] = blob;
    }
    public void setFlags(int flags) {
        this.flags = flags;
    }
}
