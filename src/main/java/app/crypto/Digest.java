/*
 * Contract for a byte-fed message digest: update adds input, and digest writes the result at an
 * offset.
 */
package app.crypto;

public abstract interface Digest
{
    public int digest(byte[] out, int outOffset);

    public String getAlgorithmName();

    public int getDigestLength();

    public void reset();

    public void update(byte b);

    public void update(byte[] in, int inOffset, int length);
}
