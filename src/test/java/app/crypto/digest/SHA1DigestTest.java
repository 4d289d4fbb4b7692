package app.crypto.digest;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class SHA1DigestTest {

    @Test
    public void standardSha1AroundTheBlockEdges() throws Exception {
        int[] lengths = {0, 1, 3, 55, 56, 57, 63, 64, 65, 119, 120, 128, 200};
        SHA1Digest digest = new SHA1Digest();
        for (int n = 0; n < lengths.length; n++) {
            byte[] message = new byte[lengths[n]];
            for (int i = 0; i < message.length; i++) message[i] = (byte) (i * 7 + 200);
            // Fed in two uneven parts, so both the word buffer and the bulk path are used.
            int split = message.length / 3;
            digest.update(message, 0, split);
            digest.update(message, split, message.length - split);
            byte[] result = new byte[20];
            digest.digest(result, 0);
            assertArrayEquals("length " + lengths[n], MessageDigest.getInstance("SHA-1").digest(message), result);
        }
    }
}
