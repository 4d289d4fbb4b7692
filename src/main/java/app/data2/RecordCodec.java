/*
 * Builds the wire form of a typed record and splits such byte streams back into fields.
 * encodeRecord maps a numeric type to its short name through typeTable and hashes the fields with
 * PayloadBuilder. It then writes receiver, time, digest, type name, secret, nonce and text, each
 * as a 4-byte big-endian length followed by the bytes. splitRecords undoes that framing and
 * returns those seven fields in the same order. isBinaryType and typeCodeFor read the other
 * columns of the same table.
 */
package app.data2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class RecordCodec {
    public static final int TYPE_REG = 64;
    public static final int TYPE_LI = 65;
    public static final int TYPE_PW = 66;
    public static final int TYPE_CG = 67;
    public static final int TYPE_CPB = 68;
    public static final int TYPE_CPN = 69;
    public static final int TYPE_CC = 70;
    public static final int TYPE_RG = 71;
    public static final int TYPE_RGB = 72;
    public static final int TYPE_RP = 73;
    public static final int TYPE_MR = 74;
    public static final int TYPE_FA = 75;
    public static final int TYPE_FD = 76;
    public static final int TYPE_REC = 77;
    public static final int TYPE_SA = 78;
    public static final int TYPE_SD = 79;
    public static final int EXTRA_TYPE_299 = 299;
    public static final int MODE_NONE = 0;
    public static final int KIND_ACTIVE = 1;
    public static final int KIND_SINGLE = 1;
    public static final int KIND_DOUBLE = 2;
    public static final int KIND_TRIPLE = 3;
    public static final int MODE_NULL = 0;

    /**
     * Each row holds the type code as a string, its short name, and a flag that is "b" or "n",
     * which isBinaryType reads.
     */
    public static final String[][] typeTable = {{String.valueOf(64), "reg", "b"}, {String.valueOf(65), "li", "b"}, {String.valueOf(66), "pw", "b"}, {String.valueOf(67), "cg", "b"}, {String.valueOf(68), "cpb", "b"}, {String.valueOf(69), "cpn", "n"}, {String.valueOf(70), "cc", "n"}, {String.valueOf(71), "rg", "b"}, {String.valueOf(72), "rgb", "b"}, {String.valueOf(73), "rp", "b"}, {String.valueOf(74), "mr", "b"}, {String.valueOf(75), "fa", "b"}, {String.valueOf(76), "fd", "n"}, {String.valueOf(77), "rec", "b"}, {String.valueOf(78), "sa", "b"}, {String.valueOf(79), "sd", "b"}};

    public static byte[] encodeRecord(byte[] seed, String sender, String receiver, int type, String secret, String nonce, String text, String charset) throws UnsupportedEncodingException, IOException {
        byte[] senderB = sender.getBytes(charset);
        byte[] receiverB = receiver.getBytes(charset);
        // The current time is encoded as 8 big-endian bytes and goes both into the hash and into
        // the output.
        byte[] timeB = longToBytes(System.currentTimeMillis());

        String typeName = null;
        int i = 0;
        for (; i < typeTable.length; i++) {
            if (typeTable[i][0].compareTo(String.valueOf(type)) == 0) {
                typeName = typeTable[i][1];
                break;
            }
        }
        // Codes not in typeTable, such as 299, return null without encoding anything.
        if (typeName == null) {
            return null;
        }
        byte[] typeB = typeName.getBytes(charset);
        if (secret == null) secret = "";
        byte[] secretB = secret.getBytes(charset);
        if (nonce == null) nonce = "";
        byte[] nonceB = nonce.getBytes(charset);
        if (text == null) text = "";
        byte[] textB = text.getBytes(charset);
        // Arguments map to PayloadBuilder by position, not by its parameter names: seed is XORed
        // with the sender bytes, then time, type, secret, nonce and text are hashed. The receiver
        // is not part of the digest.
        byte[] payload = PayloadBuilder.buildPayload(seed, senderB, timeB, typeB, secretB, nonceB, textB);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(intToBytes(receiverB.length));
        out.write(receiverB);
        out.write(intToBytes(timeB.length));
        out.write(timeB);
        out.write(intToBytes(payload.length));
        out.write(payload);
        out.write(intToBytes(typeB.length));
        out.write(typeB);
        out.write(intToBytes(secretB.length));
        out.write(secretB);
        out.write(intToBytes(nonceB.length));
        out.write(nonceB);
        out.write(intToBytes(textB.length));
        out.write(textB);
        return out.toByteArray();
    }

    private static int readInt(byte[] data, int startPos) {
        int result = 0;
        for (int i = startPos; i < startPos + 4; i++) {
            // Reads four bytes big-endian from startPos: 00 00 01 02 gives 258.
            result |= (data[i] & 0xFF) << (startPos + 3 - i) * 8;
        }
        return result;
    }

    public static long readLong(byte[] data) {
        long result = 0L;
        for (int i = 0; i < 8; i++) {
            result |= (long) (data[i] & 0xFF) << (7 - i) * 8;
        }
        return result;
    }

    private static byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++)
            result[i] = (byte) (value >>> (3 - i) * 8 & 0xFF);

        return result;
    }

    private static byte[] longToBytes(long value) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (int) (value >>> (7 - i) * 8 & 0xFF);
        }
        return result;
    }

    public static boolean isBinaryType(int typeCode) {
        for (int i = 0; i < typeTable.length; i++) {
            if (typeCode == Integer.parseInt(typeTable[i][0])) {
                // Unknown codes fall through to false, the same result as an "n" row.
                return typeTable[i][2].equals("b");
            }
        }
        return false;
    }

    public static Vector splitRecords(byte[] data) throws UnsupportedEncodingException {
        Vector v = new Vector();
        int ptr = 0;

        while (ptr < data.length) {
            // Each chunk is a 4-byte length followed by that many bytes. Input that ends inside a
            // prefix or a chunk throws ArrayIndexOutOfBoundsException, and a negative length
            // throws NegativeArraySizeException.
            int len = readInt(data, ptr);
            ptr += 4;
            byte[] chunk = new byte[len];

            for (int i = 0; i < len; i++) {
                chunk[i] = data[(ptr + i)];
            }
            v.addElement(chunk);

            ptr += len;
        }

        return v;
    }

    public static int typeCodeFor(String name) {
        for (int i = 0; i < typeTable.length; i++) {
            // Returns -1 for an unknown name; a null name throws NullPointerException.
            if (name.equals(typeTable[i][1])) return Integer.parseInt(typeTable[i][0]);
        }
        return -1;
    }
}
