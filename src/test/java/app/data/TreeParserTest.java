package app.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParserException;

import app.data2.FieldSpec;
import app.data2.MessageRecord;
import app.data2.RequestConfig;
import app.data2.SessionRecord;
import app.protocol.ProtocolTags;

/** A reply written the way the server writes it, read by the program's own parser. */
public class TreeParserTest {

    private ByteArrayOutputStream out;

    private WbxmlSerializer writer() throws Exception {
        WbxmlSerializer w = new WbxmlSerializer();
        w.setTagTable(0, ProtocolTags.elementNames);
        w.setAttrStartTable(0, ProtocolTags.attributeNames);
        w.setAttrValueTable(0, ProtocolTags.valueStrings);
        out = new ByteArrayOutputStream();
        w.setOutput(out, "UTF-8");
        w.startDocument("UTF-8", null);
        return w;
    }

    private static void tag(WbxmlSerializer w, String name, String[] attrs, String text) throws Exception {
        w.startTag(null, name);
        for (int i = 0; i < attrs.length; i += 2) w.attribute(null, attrs[i], attrs[i + 1]);
        if (text != null) w.text(text);
        w.endTag(null, name);
    }

    private static void opaque(WbxmlSerializer w, String name, byte[] data) throws Exception {
        w.startTag(null, name);
        w.writeWapExtension(Wbxml.OPAQUE, data);
        w.endTag(null, name);
    }

    private byte[] hintDocument() throws Exception {
        WbxmlSerializer w = writer();
        w.startTag(null, "P");
        w.text("問:");
        w.startTag(null, "STRONG");
        w.startTag(null, "FONT");
        w.attribute(null, "color", "#FF8000");
        w.text("蘋果");
        w.endTag(null, "FONT");
        w.endTag(null, "STRONG");
        w.text("是");
        w.endTag(null, "P");
        w.endDocument();
        return out.toByteArray();
    }

    private byte[] reply(int ctreeQty, byte[] hint) throws Exception {
        WbxmlSerializer w = writer();
        w.startTag(null, "status");
        w.attribute(null, "rcode", "1");
        w.attribute(null, "rmsg", "歡迎");
        tag(w, "profile", new String[] {"gid", "user", "nickname", "小明", "daysremain", "30", "numnewmsgs", "2",
                "nummsgs", "5", "numfrndra", "1", "numfrndla", "3", "numfrndba", "4", "xp", "40"}, null);
        opaque(w, "cert", new byte[] {9, 8, 7});
        w.startTag(null, "ctree");
        w.attribute(null, "qty", String.valueOf(ctreeQty));
        tag(w, "element", new String[] {"address", "-10", "type", "-10", "title", "交友", "pindex", "1"}, null);
        tag(w, "element", new String[] {"address", "501", "type", "-9", "title", "阿明", "lindex", "0",
                "rindex", "-1", "msbn", "0911111111", "detail", "好友", "subscribed", "true"}, null);
        w.endTag(null, "ctree");
        w.startTag(null, "deck");
        w.attribute(null, "qty", "1");
        w.startTag(null, "card");
        w.attribute(null, "address", "7");
        w.attribute(null, "type", "1");
        w.attribute(null, "numcandidates", "2");
        w.attribute(null, "answer", "1");
        opaque(w, "question", new byte[] {1, 2});
        opaque(w, "hint", hint);
        tag(w, "candidate", new String[] {"index", "0"}, "香蕉");
        tag(w, "candidate", new String[] {"index", "1"}, "蘋果");
        w.endTag(null, "card");
        w.endTag(null, "deck");
        w.endTag(null, "status");
        w.endDocument();
        return out.toByteArray();
    }

    @Test
    public void replyFillsTheSessionFields() throws Exception {
        byte[] hint = hintDocument();
        SessionRecord session = new SessionRecord();
        new TreeParser(new ByteArrayInputStream(reply(2, hint))).parse(session);

        assertEquals(1, session.getStatusCode());
        assertEquals("歡迎", session.getStatusMessage());
        assertEquals("user", session.getPrimaryName());
        assertEquals("小明", session.getNickname());
        assertEquals(30, session.getSelected());
        assertEquals(2, session.getNewMessageCount());
        assertEquals(5, session.getMessageCount());
        assertEquals(1, session.getFriendCount());
        assertEquals(3, session.getFriendLimit());
        assertEquals(4, session.getSequence());
        assertEquals(40, session.getScore());
        assertArrayEquals(new byte[] {9, 8, 7}, session.getData());

        assertEquals(2, session.pending.size());
        RequestConfig root = (RequestConfig) session.pending.elementAt(0);
        assertEquals(-10, root.getId());
        assertEquals(-10, root.getType());
        assertEquals("交友", root.getTitle());
        assertEquals(1, root.getFirstChild());
        RequestConfig friend = (RequestConfig) session.pending.elementAt(1);
        assertEquals(501, friend.getId());
        assertEquals(-9, friend.getType());
        assertEquals(0, friend.getPrevious());
        assertEquals(-1, friend.getNext());
        assertEquals("0911111111", friend.getToken());
        assertEquals("好友", friend.getDetail());
        assertTrue(friend.getSubscribed());

        assertEquals(1, session.items.size());
        MessageRecord card = (MessageRecord) session.items.elementAt(0);
        assertEquals(7, card.getSequenceNumber());
        assertEquals(1, card.getType());
        assertEquals(2, card.getCandidateCount());
        assertEquals(1, card.getAnswer());
        assertEquals("香蕉", card.getLabel(0));
        assertEquals("蘋果", card.getLabel(1));
        assertArrayEquals(new byte[] {1, 2}, card.getQuestion());
        assertArrayEquals(hint, card.getHint());
    }

    @Test
    public void hintTextKeepsStyleAndColour() throws Exception {
        Vector specs = new Vector();
        new TreeParser(new ByteArrayInputStream(hintDocument())).parse(specs);

        assertEquals(3, specs.size());
        FieldSpec plain = (FieldSpec) specs.elementAt(0);
        FieldSpec marked = (FieldSpec) specs.elementAt(1);
        FieldSpec after = (FieldSpec) specs.elementAt(2);
        assertEquals("問:", plain.text);
        assertFalse(plain.bold);
        assertEquals("蘋果", marked.text);
        assertTrue(marked.bold);
        assertEquals(255, marked.red);
        assertEquals(128, marked.green);
        assertEquals(0, marked.blue);
        // The colour and the bold style end with their tags.
        assertEquals("是", after.text);
        assertFalse(after.bold);
        assertEquals(0, after.red + after.green + after.blue);
    }

    @Test(expected = XmlPullParserException.class)
    public void countThatDoesNotMatchQtyIsRefused() throws Exception {
        new TreeParser(new ByteArrayInputStream(reply(3, hintDocument()))).parse(new SessionRecord());
    }
}
