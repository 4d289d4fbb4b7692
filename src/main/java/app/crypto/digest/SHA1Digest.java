package app.crypto.digest;

public class SHA1Digest
    extends DigestBase
{
	/**
	 * Five 32-bit state words of 4 bytes each.
	 */
	private static final int digestLength = 20;

	private int wordIndex;
	private int stateA, stateB, stateC, stateD, stateE;
	/**
	 * Words 0 to 15 take one 64-byte block from processWords; processBlock expands the rest.
	 */
	private int[] schedule = new int[80];

	/**
	 * SHA-1 round constants, one for each group of 20 rounds.
	 */
	private static final int roundConstant1 = 0x5a827999;
	private static final int roundConstant2 = 0x6ed9eba1;
	private static final int roundConstant3 = 0x8f1bbcdc;
	private static final int roundConstant4 = 0xca62c1d6;

    /**
     *	Creates an instance of this class, and initializes the working
     *	variables to their default values.
     */
	public  SHA1Digest ()
	{
		// Without this call the five state words would start at zero.
		reset();
	}

    /**
     *	Creates a copy of the SHA1Digest instance passed to this
     *	constructor.  Each of the working values as well as the
     *	contents of the schedule array are copied from subjectToCopy
     *  to this instance.
     *
     *	@param  subjectToCopy   the instance to copy
     */
	public SHA1Digest (SHA1Digest subjectToCopy)
	{
		// schedule already holds this instance's own 80-entry array, because field initializers
		// run after super() and before the copy below.
		super(subjectToCopy);

		stateA = subjectToCopy.stateA;
		stateB = subjectToCopy.stateB;
		stateC = subjectToCopy.stateC;
		stateD = subjectToCopy.stateD;
		stateE = subjectToCopy.stateE;

        System.arraycopy(subjectToCopy.schedule, 0, schedule, 0,
            subjectToCopy.schedule.length);

		wordIndex = subjectToCopy.wordIndex;
	}

    /**
     *	Finishes the hash, fills the byte array with the digestLength
     *	bytes of the hash value, then calls reset () to reset the hash
     *	function to its default state.
     */
	public int digest (byte[] out, int outOffset)
	{
		// Pads and hashes the final block, so the state words hold the finished hash before they
		// are written.
		finish();

		writeBigEndian (stateA, out, outOffset);
		writeBigEndian (stateB, out, outOffset + 4);
		writeBigEndian (stateC, out, outOffset + 8);
		writeBigEndian (stateD, out, outOffset + 12);
		writeBigEndian (stateE, out, outOffset + 16);

		// Leaves the instance ready for a new message; the result can be read only once per
		// message.
		reset();

		return digestLength;
	}

    /**
     *	Returns an integer value based on the supplied parameters.  If
     *	the x value passed to ch () has a bit that is 0, the value of
     *	the same bit in z will be returned.  Otherwise, the value of
     *	the same bit in y will be returned.
     *
     *	@param	x       one of the three non-constant input values
     *	@param  y       one of the three non-constant input values
     *	@param  z       one of the three non-constant input values
     *
     *	@return integer value based on the parameters, where z is
     *			returned if the corresponding x bit is zero and y
     *			is returned if the corresponding x bit is one.
     */
	private int ch (int x, int y, int z)
	{
		return (x & y) | ((~x) & z);
	}

    /**
     *	Returns an integer value based on the supplied parameters.  If
     *	at least two of the supplied values have the same bit set,
     *	that bit position will be set in the return value.
     *
     *	@param	x				one of the three non-constant input
     *							values
     *	@param  y				one of the three non-constant input
     *							values
     *	@param  z				one of the three non-constant input
     *							values
     *
     *	@return integer value based on the number of times a given bit
     *			appeared in the three input parameters
     */
	private int majority (int x, int y, int z)
	{
		return (x & y) | (x & z) | (y & z);
	}

    /**
     *	Returns the name of this message digest algorithm.
     *
     *	@return string containing the name of this algorithm
     */
    public String getAlgorithmName()
    {
        return "SHA-1";
    }

    /**
     *	Returns the digest length of the SHA1Digest.
     *
     *	@return digest length in bytes
     */
    public int getDigestLength()
    {
        return digestLength;
    }

    /**
     *	Returns an integer value that is a function of the three
     *	variable parameters.  Each bit of the return value is set if
     *	and only if an odd number of the corresponding bits in the
     *	three parameters are set.
     *
     *	@param	x       one of the three values used to generate a return
     *					value
     *
     *	@param  y       one of the three values used to generate a return
     *					value
     *
     *	@param  z       one of the three values used to generate a return
     *					value
     *
     *	@return value based on the parameters, with a return bit set
     *			if and only if an odd number of the parameter bits
     *			are set
     */
	private int parity (int x, int y, int z)
	{
		return (x ^ y ^ z);
	}

    /**
     *	Processes the current 16-word block in the schedule array and
     *	adds the result to the hash state.
     */
	protected void processBlock ()
	{
		int
			a, b, c, d, e, t;

		// Expands the 16 block words into 80; each new word XORs four earlier ones and rotates
		// left by 1.
		for (int i = 16; i <= 79; i++)
        {
			schedule[i] = rotateLeft (
				(schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16]), 1);
		}

		a = stateA;
		b = stateB;
		c = stateC;
		d = stateD;
		e = stateE;

		// Four groups of 20 rounds, each with its own function and constant; int addition wraps
		// modulo 2^32, as SHA-1 requires.
		for (int i = 0; i <= 19; i++)
        {
            t = rotateLeft(a, 5) + ch(b, c, d) + e + schedule[i]
                + roundConstant1;

			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}

		for (int i = 20; i <= 39; i++)
        {
            t = rotateLeft(a, 5) + parity(b, c, d) + e + schedule[i]
                + roundConstant2;

			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}

		for (int i = 40; i <= 59; i++)
        {
			t = rotateLeft(a, 5) + majority(b, c, d) + e + schedule[i] + roundConstant3;

			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}

		for (int i = 60; i <= 79; i++)
        {
			t = rotateLeft(a, 5) + parity(b, c, d) + e + schedule[i] + roundConstant4;

			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}

		// Adds this block's result into the running state, again wrapping modulo 2^32.
		stateA += a;
		stateB += b;
		stateC += c;
		stateD += d;
		stateE += e;

		/*
		 *	reset start of the buffer.
		 */
		wordIndex = 0;

        // Required by finish(): padding stops at a word boundary, so words between the last one
        // written and word 14 must already be zero.
        for (int i = 0; i != schedule.length; i++)
            schedule[i] = 0;
	}

    /**
     *	Adds a long integer holding the length in bits of the data
     *	passed to the update method, processing the current block
     *	first if there is no room left for it.
     *
     *	@param  length          the amount of data that is being
     *                          hashed, in bits
     */
	protected void processLength (long length)
	{
		// Words 14 and 15 hold the length. At wordIndex 15, word 14 holds data, so this block is
		// hashed first and the length goes into a fresh zeroed one; 56 bytes of input, for
		// example, leave wordIndex at 15 after padding.
		if (wordIndex > 14)
        {
			processBlock();
		}

		// High 32 bits first, then the low 32 bits, which the (int) cast selects.
		schedule[14] = (int) (length >>> 32);
		schedule[15] = (int) (length & 0xffffffff);
	}

    /**
     *	Reads a big-endian word from the <b>in</b> array at
     *	<b>inOffset</b> into the <b>wordIndex</b>-th slot of the
     *	schedule array, processing the block once 16 words are read.
     *
     *	@param  in              array of bytes used to generate a hash
     *	@param  inOffset        location in in where bytes will be read
     *							from
     */
	protected void processWords (byte[] in, int inOffset)
    {
		// Bytes are assembled big-endian; & 0xff keeps negative bytes from sign-extending over the
		// higher bits.
		schedule[wordIndex++] = ((in[inOffset] & 0xff) << 24)
			| ((in[inOffset + 1] & 0xff) << 16)
			| ((in[inOffset + 2] & 0xff) <<  8)
			| ((in[inOffset + 3] & 0xff));

		// 16 words make one 64-byte block.
		if (wordIndex == 16)
			processBlock();
	}

    /**
     *	Initializes the internal state of this SHA1Digest instance
     *	to default values.  This includes initializing the internal
     *	state values, resetting the wordIndex value to zero, and
     *	setting all the values in the schedule instance to zero.
     */
    public void reset ()
    {
		super.reset ();

		// Standard SHA-1 initial hash values.
		stateA = 0x67452301;
		stateB = 0xefcdab89;
		stateC = 0x98badcfe;
		stateD = 0x10325476;
		stateE = 0xc3d2e1f0;

		wordIndex = 0;

        for (int i = 0; i != schedule.length; i++)
            schedule[i] = 0;
	}

    /**
     *	Rotates x to the left by n bits; bits shifted out on the left
     *	come back in on the right.
     *
     *	@param	x                   the value that is being rotated
     *	@param	n                   the number of bits to rotate x to
     *								the left
     *
     *	@return the value x after rotating to the left n bits
     */
	private int rotateLeft (int x, int n)
    {
		// Called only with n of 1, 5 and 30.
		return (x << n) | (x >>> (32 - n));
	}

    /**
     *	Writes the integer <b>v</b> to the byte array <b>out</b> at
     *	the <b>outOffset</b> location in big-endian order, such
     *	that out[outOffset] is the most-significant byte.
     *
     *	
     *	@param	v               the integer value to be written
     *	@param	out             the byte array that v will be
     *							written to
     *	@param	outOffset       the offset of out where the integer
     *                          will start
     */
	private void writeBigEndian (int v, byte[] out, int outOffset)
    {
		out[outOffset] =     (byte) (v >>> 24);
		out[outOffset + 1] = (byte) (v >>> 16);
		out[outOffset + 2] = (byte) (v >>>  8);
		out[outOffset + 3] = (byte) v;
	}
}
