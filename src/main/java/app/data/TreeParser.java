/*
 * Builds a SessionRecord from a token stream read by a pull parser that reports elements and
 * attributes as numeric codes. parse() walks the events in order. Start tags create records or
 * copy attributes onto the target. Text becomes record labels, or styled text fields when the
 * target is a Vector. Binary extension data is held until the closing tag that assigns it, and end
 * tags update the progress gauge and end text styles. Start tags 7 and 9 choose which list of the
 * target later records join, and their count attributes are checked against the records received
 * once the document ends.
 */
package app.data;

import app.data2.FieldSpec;
import app.data2.MessageRecord;
import app.data2.RequestConfig;
import app.data2.SessionRecord;
import app.parser.TokenReader;
import app.protocol.ProtocolFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TreeParser {

    /**
     * Created by ProtocolFactory and cast to TokenReader wherever element codes, attribute codes
     * or extension data are needed.
     */
    private XmlPullParser reader;
    /**
     * The latest record opened by tag 10; tags 11, 12 and 13 attach their content to it, so a tag
     * 10 must come before them.
     */
    private Object current;
    /**
     * Code of the most recent start or end tag; addItem uses it to decide where text goes.
     */
    private int tokenType;
    /**
     * Bytes from the most recent extension event, assigned when a tag 19, 11 or 12 closes.
     */
    private byte[] data;

    /**
     * Structure to track numbers of items as they arrive
     */
    private int totalEntries;

    /**
     * Expected number of tag 10 records, set by attribute 14 of tag 9.
     */
    private int totalChunks;

    /**
     * Tag 8 end tags counted so far; reset when tag 7 supplies a new total.
     */
    private int doneEntries;

    /**
     * Tag 10 end tags counted so far.
     */
    private int doneChunks;

    /**
     * Both indexes start at -1, so after the first record of each kind they hold 0, the index of
     * the latest record of that kind.
     */
    int chunkIndex;

    int entryIndex;

    /**
     * Current text colour and style, saved on the stack for nested colour tags
     */
    int red, green, blue;

    boolean bold, italic, underline;

    /**
     * Holds the red, green and blue values pushed by each tag 18 start and popped by its end, so a
     * nested colour gives way to the outer one.
     */
    Stack stack;

    /**
     * Set by attribute 28 of tag 13, and used as the key when that tag's text becomes a label.
     */
    private int nodeId;
    /**
     * List that new RequestConfig and MessageRecord elements are appended to. It is set by the last
     * tag 7 or tag 9 start, so one of those must come before any tag 8 or tag 10 start.
     */
    private Vector children;

    public TreeParser(InputStream in) throws XmlPullParserException {
        this.totalEntries = 0;
        this.totalChunks = 0;
        this.doneEntries = 0;
        this.doneChunks = 0;
        this.entryIndex = -1;
        this.chunkIndex = -1;
        this.red = 0;
        this.green = 0;
        this.blue = 0;
        this.bold = false;
        this.italic = false;
        this.underline = false;
        this.stack = new Stack();

        // If the reader cannot be set up on the stream, the error is printed and thrown.
        try {
            reader = ProtocolFactory.create();
            reader.setInput(in, null);

        } catch (Exception e) {
            e.printStackTrace();
            throw new XmlPullParserException(e.toString());
        }
    }

    private void updateProgress(final Object target) {
        tokenType = ((TokenReader) reader).elementCode(reader.getName());

        switch (tokenType) {
            case 5:
                TreeCache.setProgress(tokenType, 100);
                break;
            case 8:
                // Progress is 1 for the first entry, 100 for the last, and done*100/(total+1) in
                // between; with 4 expected, the entries give 1, 40, 60 and 100.
                doneEntries++;

                final int valentry;

                if (this.doneEntries == this.totalEntries) {
                    valentry = 100;
                } else if (doneEntries == 1)
                    valentry = 1;
                else
                    valentry = (this.doneEntries * 100) / (this.totalEntries + 1);

                TreeCache.setProgress(tokenType, valentry);

                break;
            case 10:
                // Chunks use the same scheme; with 9 expected, the fifth chunk gives 500/10 = 50.
                doneChunks++;

                final int valitem;
                if (this.doneChunks == this.totalChunks) {
                    valitem = 100;
                } else if (doneChunks==1)
                    valitem=1;
                else
                    valitem = (this.doneChunks * 100) / (this.totalChunks + 1);

                TreeCache.setProgress(tokenType, valitem);

                break;
            case 19:
                ((SessionRecord) target).setData(data);
                break;
            case 11:
                ((MessageRecord) current).setQuestion(data);
                break;
            case 12:
                ((MessageRecord) current).setHint(data);
                break;
            case 15:
                bold = false;
                break;
            case 16:
                italic = false;
                break;
            case 17:
                underline = false;
                break;
            case 18:
                // Pops in the reverse of readElement's push order, so blue comes off first.
                blue = ((Integer) stack.pop()).intValue();
                green = ((Integer) stack.pop()).intValue();
                red = ((Integer) stack.pop()).intValue();
                break;
            case 14:
                bold = false;
                italic = false;
                underline = false;
                red = 0;
                green = 0;
                blue = 0;
                break;
        }
    }

    private void readElement(Object o) {
        String str;
        tokenType = ((TokenReader) reader).elementCode(reader.getName());

        switch (tokenType) {
            case 7:
                // Later tag 8 records go into the target's pending list; attribute 14 sets the
                // expected entry count and restarts the count.
                children = ((SessionRecord) o).pending;

                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    int attr = ((TokenReader) reader).attributeCode(reader.getAttributeName(i));
                    str = reader.getAttributeValue(i);

                    switch(attr) {
                        case 14:
                            // Numeric attributes go through Integer.parseInt, so a non-numeric
                            // value throws NumberFormatException out of parse.
                            totalEntries = Integer.parseInt(str);
                            doneEntries = 0;
                            break;
                    }
                }

                break;
            case 5:
                SessionRecord root = (SessionRecord) o;

                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    int attr = ((TokenReader) reader).attributeCode(reader.getAttributeName(i));
                    str = reader.getAttributeValue(i);

                    switch(attr) {
                        case 23:
                            root.setStatusCode(Integer.parseInt(str));
                            break;
                        case 24:
                            root.setStatusMessage(str);
                            break;
                    }
                }

                break;
            case 6:
                // Only attributes that are present are copied onto the target; unknown codes are
                // ignored.
                SessionRecord tree = (SessionRecord) o;

                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    int attr = ((TokenReader) reader).attributeCode(reader.getAttributeName(i));
                    str = reader.getAttributeValue(i);

                    switch(attr) {
                        case 10:
                            tree.setFriendCount(Integer.parseInt(str));
                            break;
                        case 11:
                            tree.setFriendLimit(Integer.parseInt(str));
                            break;
                        case 13:
                            tree.setScore(Integer.parseInt(str));
                            break;
                        case 8:
                            tree.setNewMessageCount(Integer.parseInt(str));
                            break;
                        case 12:
                            tree.setSequence(Integer.parseInt(str));
                            break;
                        case 9:
                            tree.setMessageCount(Integer.parseInt(str));
                            break;
                        case 6:
                            tree.setNickname(str);
                            break;
                        case 5:
                            tree.setPrimaryName(str);
                            break;
                        case 7:
                            tree.setSelected(Integer.parseInt(str));
                            break;
                    }
                }

                break;
            case 9:
                // Later tag 10 records go into the target's items; attribute 14 sets the expected
                // chunk count.
                children = ((SessionRecord) o).items;
                
                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    int attr = ((TokenReader) reader).attributeCode(reader.getAttributeName(i));
                    str = reader.getAttributeValue(i);

                    switch(attr) {
                        case 14:
                            totalChunks = Integer.parseInt(str);
                            break;
                    }
                }
                
                break;
            case 8:
                entryIndex++;
                RequestConfig ctree;
                // Appended before its attributes are read, to whichever list the last tag 7 or 9
                // chose.
                children.addElement(ctree = new RequestConfig());
                
                for (int i = 0; i < this.reader.getAttributeCount(); i++) {
                    int attr = ((TokenReader) this.reader).attributeCode(this.reader.getAttributeName(i));
                    str = this.reader.getAttributeValue(i);

                    switch(attr) {
                        case 21:
                            // Only the exact value "true" sets the flag; "TRUE" or "1" clears it.
                            ctree.setSubscribed(str.equals("true"));
                            break;
                        case 19:
                            ctree.setToken(str);
                            break;
                        case 22:
                            ctree.setDetail(str);
                            break;
                        case 15:
                            ctree.setPrevious(Integer.parseInt(str));
                            break;
                        case 16:
                            ctree.setNext(Integer.parseInt(str));
                            break;
                        case 18:
                            ctree.setId(Integer.parseInt(str));
                            break;
                        case 25:
                            ctree.setType(Integer.parseInt(str));
                            break;
                        case 20:
                            ctree.setTitle(str);
                            break;
                        case 17:
                            ctree.setFirstChild(Integer.parseInt(str));
                            break;
                    }
                }
                
                break;
            case 10:
                chunkIndex++;
                MessageRecord item;
                children.addElement(item = new MessageRecord());
                // Remembered so later question, hint and label data attach to this record.
                current = item;
                
                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    int attr = ((TokenReader) reader).attributeCode(reader.getAttributeName(i));
                    str = reader.getAttributeValue(i);

                    switch(attr) {
                        case 18:
                            item.setSequenceNumber(Integer.parseInt(str));
                            break;
                        case 25:
                            item.setType(Integer.parseInt(str));
                            break;
                        case 26:
                            item.setCandidateCount(Integer.parseInt(str));
                            break;
                        case 27:
                            item.setAnswer(Integer.parseInt(str));
                            break;
                    }
                }
                
                break;
            case 13:
                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    int attr = ((TokenReader) reader).attributeCode(reader.getAttributeName(i));
                    str = reader.getAttributeValue(i);

                    switch (attr) {
                        case 28:
                            nodeId = Integer.parseInt(str);
                            break;
                    }
                }

                break;
            case 18:
                stack.push(new Integer(red));
                stack.push(new Integer(green));
                stack.push(new Integer(blue));
                // Expects "#RRGGBB", so "#FF8000" gives red 255, green 128 and blue 0; the colour
                // in use is pushed first so the end tag can bring it back.
                String rgb = reader.getAttributeValue("", "color");

                red = Integer.parseInt(rgb.substring(1, 3), 16);
                green = Integer.parseInt(rgb.substring(3, 5), 16);
                blue = Integer.parseInt(rgb.substring(5, 7), 16);
                break;
            case 15:
                bold = true;
                break;
            case 16:
                italic = true;
                break;
            case 17:
                underline = true;
                break;
            case 14:
                underline = false;
                italic = false;
                bold = false;
                red = 0;
                green = 0;
                blue = 0;
                break;
        }
    }
    
    private void addItem(final Object target) {
        // A SessionRecord target sends text to applyText, and a Vector target gets it as a
        // FieldSpec with the current colour and style; text for any other target is dropped.
        if (target instanceof SessionRecord)
            applyText(target, tokenType);
        else if (target instanceof Vector)
            ((Vector) target).addElement(new FieldSpec(reader.getText(), red, green, blue, bold, italic, underline));
    }

    private void applyText(final Object o, final int tag) {
        String text = reader.getText();
        if (text == null)
            text = "";

        switch (tag) {
            // Only text read while the latest tag code is 13 is kept, as the label for nodeId on
            // the current record; null text is stored as "".
            case 13:
                ((MessageRecord) current).setLabel(nodeId, text);
                break;
        }
    }

    /**
     * Reads events until END_DOCUMENT, skipping unknown ones. Afterwards the received entry and chunk
     * counts must equal the totals from the attributes, or XmlPullParserException is thrown listing all four
     * numbers. With no count attributes both totals stay 0.
     */
    public void parse(final Object target) throws XmlPullParserException, IOException {
        // Starts from the reader's current event; a fresh reader's START_DOCUMENT goes to the
        // default branch.
        int i = reader.getEventType();
        while (true) {

            if (i == XmlPullParser.END_DOCUMENT)
                break;
            
            switch (i) {
                case XmlPullParser.END_TAG:
                    updateProgress(target);
                    break;
                case XmlPullParser.TEXT:
                    addItem(target);
                    break;
                case XmlPullParser.START_TAG:
                    readElement(target);
                    break;
                case TokenReader.WAP_EXTENSION:
                    // Kept until an end tag assigns it; a second extension before then replaces
                    // the first.
                    data = (byte[]) ((TokenReader) reader).getWapExtensionData();
                    break;
                default:
                    // Other events, such as comments or CDATA sections, only advance the reader.
                    i = reader.nextToken();
                    continue;

            }

            i = reader.nextToken();
        }

        if (doneEntries != totalEntries || doneChunks != totalChunks) {
            throw new XmlPullParserException(
                    "ctree node expected: " + totalEntries + '\n' +
                    "ctree node received: " + doneEntries + '\n' +
                    "item expected: " + totalChunks + '\n' +
                    "item received: " + doneChunks + '\n');
        }
    }
}
