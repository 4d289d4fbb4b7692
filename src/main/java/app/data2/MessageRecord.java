/*
 * Holds one message with a sequence number, question and hint bytes, up to four labels, two byte
 * blobs and several bounded numbers. Setters clamp indexes and values into fixed ranges instead of
 * rejecting them. Strings are copied on the way in and out, while byte arrays are stored and
 * returned as given.
 */
package app.data2;

public class MessageRecord {
    public static final int KIND_NONE = 0;
    public static final int MAX_LEVEL = 2;
    public static final int MAX_LABEL_SLOTS = 4;
    public static final int MAX_BLOB_SLOTS = 2;
    private int sequenceNumber;
    private int answer;
    private String[] labels;
    private int level;
    private String title;
    private int candidateCount;
    private byte[] question;
    private byte[] hint;
    private String owner;
    private byte[][] blobs;
    private int type;
    public int timeoutSeconds = 15;

    public MessageRecord() {
        // Each blob slot starts as an empty array, not null, so hasBlob reports false until
        // setBlob fills it.
        this.blobs = new byte[MAX_BLOB_SLOTS][0];
        this.labels = new String[MAX_LABEL_SLOTS];
        this.level = MAX_LEVEL;
    }

    /**
     * Equality here rests only on sequence numbers; a null argument throws NullPointerException.
     */
    public boolean sameSequenceAs(MessageRecord other) {
        return this.sequenceNumber == other.sequenceNumber;
    }

    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    public int getAnswer() {
        return this.answer;
    }

    public String getLabel(int index) {
        // Out-of-range indexes are clamped rather than rejected: -2 reads slot 0 and 9 reads slot
        // 3.
        index = Math.min(Math.max(index, 0), MAX_LABEL_SLOTS - 1);
        return this.labels[index] == null ? null : new String(this.labels[index]);
    }

    public int getLevel() {
        return this.level;
    }

    public String getTitle() {
        return this.title == null ? null : new String(this.title);
    }

    public int getCandidateCount() {
        return this.candidateCount;
    }

    public byte[] getQuestion() {
        return this.question;
    }

    public byte[] getHint() {
        return this.hint;
    }

    public String getOwner() {
        return this.owner == null ? null : new String(this.owner);
    }

    public byte[] getBlob(int index) {
        index = Math.min(Math.max(index, 0), MAX_BLOB_SLOTS - 1);
        return this.blobs[index];
    }

    public int getType() {
        return this.type;
    }

    public boolean hasBlob(int index) {
        // Unlike the other slot methods, this one does not clamp, so an index outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        return this.blobs[index].length != 0;
    }

    public void setSequenceNumber(int sequence) {
        this.sequenceNumber = sequence;
    }

    public void setAnswer(int value) {
        // Clamped to 0..3, so 7 stores 3 and -1 stores 0.
        this.answer = Math.min(Math.max(value, 0), 3);
    }

    public void setLabel(int index, String label) {
        index = Math.min(Math.max(index, 0), MAX_LABEL_SLOTS - 1);
        this.labels[index] = label == null ? null : new String(label);
    }

    public void setLevel(int level) {
        this.level = Math.min(Math.max(level, 0), MAX_LEVEL);
    }

    public void setTitle(String title) {
        this.title = title == null ? null : new String(title);
    }

    public void setCandidateCount(int candidateCount) {
        // Clamped to 0..4 (MAX_LABEL_SLOTS): 6 stores 4.
        this.candidateCount = Math.min(Math.max(candidateCount, 0), MAX_LABEL_SLOTS);
    }

    public void setQuestion(byte[] question) {
        this.question = question;
    }
    public void setHint(byte[] hint) {
        this.hint = hint;
    }
    public void setOwner(String owner) {
        this.owner = owner == null ? null : new String(owner);
    }
    public void setBlob(int index, byte[] blob) {
        index = Math.min(Math.max(index, 0), MAX_BLOB_SLOTS - 1);
        this.blobs[index] = blob;
    }
    public void setType(int type) {
        this.type = type;
    }
}
