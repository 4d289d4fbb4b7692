package app.data2;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class RecordCodecTest {

    private static byte[] utf8(String s) throws Exception {
        return s.getBytes("UTF-8");
    }

    @Test
    public void recordSplitsBackIntoItsSignedFields() throws Exception {
        byte[] cert = {5, 6, 7};
        long now = System.currentTimeMillis();
        byte[] record = RecordCodec.encodeRecord(cert, "1234", "0912345678", 74, "5001", "0911000111", "你好", "UTF-8");
        Vector fields = RecordCodec.splitRecords(record);
        assertEquals(7, fields.size());
        assertEquals("0912345678", new String((byte[]) fields.elementAt(0), "UTF-8"));
        byte[] time = (byte[]) fields.elementAt(1);
        assertTrue(Math.abs(RecordCodec.readLong(time) - now) < 5000);
        assertEquals(74, RecordCodec.typeCodeFor(new String((byte[]) fields.elementAt(3), "UTF-8")));
        assertEquals("你好", new String((byte[]) fields.elementAt(6), "UTF-8"));

        byte[] payload = (byte[]) fields.elementAt(2);
        assertArrayEquals(PayloadBuilder.buildPayload(cert, utf8("1234"), time, utf8("mr"), utf8("5001"),
            utf8("0911000111"), utf8("你好")), payload);
        // Another password, cert or text gives another payload.
        assertFalse(Arrays.equals(payload, PayloadBuilder.buildPayload(cert, utf8("1235"), time, utf8("mr"),
            utf8("5001"), utf8("0911000111"), utf8("你好"))));
        assertFalse(Arrays.equals(payload, PayloadBuilder.buildPayload(null, utf8("1234"), time, utf8("mr"),
            utf8("5001"), utf8("0911000111"), utf8("你好"))));
        assertFalse(Arrays.equals(payload, PayloadBuilder.buildPayload(cert, utf8("1234"), time, utf8("mr"),
            utf8("5001"), utf8("0911000111"), utf8("你"))));
    }

    @Test
    public void typeTableRules() throws Exception {
        assertNull(RecordCodec.encodeRecord(null, "king", "0", 80, null, null, null, "UTF-8"));
        assertEquals(-1, RecordCodec.typeCodeFor("xx"));
        assertFalse(RecordCodec.isBinaryType(69));
        assertFalse(RecordCodec.isBinaryType(70));
        assertFalse(RecordCodec.isBinaryType(76));
        assertTrue(RecordCodec.isBinaryType(71));
    }
}
