/*
 * Derives a fixed-length digest from message fields. The seed is XORed with the key, then that
 * result and the remaining fields are fed in order through one SHA-1 digest.
 */
package app.data2;

import java.util.Vector;

import app.crypto.digest.SHA1Digest;

public class PayloadBuilder {
    public static byte[] buildPayload(byte[] seed, byte[] key, byte[] time, byte[] type, byte[] sender, byte[] length, byte[] receiver) {
        byte[] hashIn = xorBytes(seed, key);
        Vector v = new Vector();
        v.addElement(hashIn);
        v.addElement(time);
        v.addElement(type);
        v.addElement(sender);
        v.addElement(length);
        v.addElement(receiver);
        return packChunks(v);
    }

    protected static byte[] packChunks(Vector chunks) {
        SHA1Digest digest = new SHA1Digest();
        byte[] result = new byte[digest.getDigestLength()];


        for (int i = 0; i < chunks.size(); i++) {
            byte[] data = (byte[]) chunks.elementAt(i);
            // Null chunks are skipped, so a missing field adds nothing to the hash.
            if (data != null)
                digest.update(data, 0, data.length);
        }
        digest.digest(result, 0);
        return result;
    }

    protected static byte[] xorBytes(byte[] a, byte[] b) {
        byte default_value = -1;
        if ((a == null) || (a.length == 0)) {
            a = new byte[1];
            a[0] = default_value;
        }
        if ((b == null) || (b.length == 0)) {
            b = new byte[1];
            b[0] = default_value;
        }
        int lenA = a.length;
        int lenB = b.length;
        int n = Math.max(lenA, lenB);
        byte[] xored = new byte[n];

        for (int i = 0; i < n; i++) {
            // Indexes past the end of the shorter array reuse its last byte: {1,2,3} with {5}
            // gives {1^5,2^5,3^5} = {4,7,6}. Null or empty inputs were first replaced by a single
            // 0xFF byte.
            byte b1 = a[Math.min(i, lenA - 1)];
            byte b2 = b[Math.min(i, lenB - 1)];
            xored[i] = ((byte) (b1 ^ b2));
        }
        return xored;
    }
}
