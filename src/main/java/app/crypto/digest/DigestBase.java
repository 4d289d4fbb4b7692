package app.crypto.digest;

import app.crypto.Digest;

public abstract class DigestBase
    implements Digest
{
	/**
	 * Holds one 32-bit word; each time it fills, processWords consumes all of it.
	 */
	private	byte[]	buffer;

    /**
     *	Byte length of data written in current buffer.
     */
    private int bufferOffset;

    /**
     *	Byte length of all data processed by update ()
     */
    private long byteCount;

    /**
     *	Creates an instance of this class, with buffer initialized
     *	to accommodate four bytes, and buffer offset initialized to
     *	zero.
     */
	protected DigestBase ()
	{
		buffer = new byte[4];
		bufferOffset = 0;
	}

    /**
     *	Creates a copy of this class that has the same buffer
     *	contents, buffer offset, and byte count as the supplied
     *	instance.
     *
     *	@param  subjectToCopy       the instance to copy
     */
	protected DigestBase (DigestBase subjectToCopy)
	{
		buffer = new byte[subjectToCopy.buffer.length];
        System.arraycopy(subjectToCopy.buffer, 0, buffer, 0,
            subjectToCopy.buffer.length);
		bufferOffset = subjectToCopy.bufferOffset;
		byteCount = subjectToCopy.byteCount;
	}

    /**
     *	Stores the digest value into the byte array passed to this
     *	method.
     *
     *	@param  out     byte array where the digest value will be
     *					stored
     *	@param	outOffset	the offset (number of bytes) into the
     *                      out array where the result will be stored.
     *
     *	@return	number of bytes stored into out
     */
	abstract public int digest (byte[] out, int outOffset);

    /**
     *	Pads the data with a 0x80 byte and zero bytes up to the next
     *	word boundary, appends the bit length and processes the final
     *	block.
     */
	public void finish ()
	{
		// Taken before padding, because the update calls below also raise byteCount; 3 bytes of
		// input give 24.
		long bitLength = (byteCount << 3);

		/*
		 *	add the padding bit first (top bit of high byte).
		 */
		update ((byte) 0x80);

		// Zero bytes up to the word boundary; if 0x80 completed a word, bufferOffset is already 0
		// and none are added.
		while (bufferOffset != 0)
			update ((byte) 0);

		// The length goes in after the padding so it lands after the last data word; processBlock
		// then hashes that final block.
		processLength (bitLength);

		processBlock ();
	}

    /**
     *	Returns the name of this hash algorithm.
     *
     *	@return string containing the name of this algorithm
     */
	abstract public String getAlgorithmName ();

    /**
     *	Returns the length in bytes of the digest value.
     *
     *	@return digest length in bytes
     */
	abstract public int getDigestLength ();

	abstract protected void processBlock ();

	abstract protected void processLength (long bitLength);

	abstract protected void processWords (byte[] in, int inOffset);

    /**
     *	Resets this DigestBase instance to its default state,
     *	with zeros in the buffer array, a buffer offset of
     *	zero, and a byte count of zero.
     */
    public void reset ()
    {
        byteCount = 0;
        bufferOffset = 0;

        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
    }

    /**
     *	Updates the buffer with the bytes provided, starting at the
     *	specified offset value.  Once the buffer is filled with the
     *	requested bytes, this method calls processWords () to perform
     *	a calculation on the buffer, then resets the offset value to
     *	zero and continues filling the buffer.  A byte count value is
     *	maintained which corresponds to the number of bytes we have
     *	provided to the buffer during the current calculation.
     *
     *	@param  in              array of bytes buffered by this method
     *	@param  inOffset        location in in where bytes will be
     *							read from
     *	@param	length          target number of bytes to be buffered
     */
    public void update (byte[] in, int inOffset, int length)
    {
		// Completes a partly filled word byte by byte, so the bulk loop below starts on a word
		// boundary.
		while ((bufferOffset != 0) && (length > 0))
        {
			update (in[inOffset]);
			inOffset++;
			length--;
		}

		// Whole words go straight to processWords without the buffer; byteCount is raised here
		// because update(byte) is skipped. A final word of exactly buffer.length bytes is left to
		// the loop below.
		while (length > buffer.length)
        {
			processWords (in, inOffset);
			inOffset += buffer.length;
			length -= buffer.length;
			byteCount += buffer.length;
		}

		//
		// load in the remainder.
		//
		while (length > 0)
        {
			update (in[inOffset]);
			inOffset++;
			length--;
		}
	}

    /**
     *	Updates the byte buffer with a single byte, incrementing both
     *	the buffer array offset and the overall byte count.
     *
     *	@param	b               a byte value to be buffered
     */
	public void update (byte b)
	{
		// bufferOffset is always below buffer.length here, because reaching it resets it to 0.
		buffer[bufferOffset++] = b;

		if (bufferOffset == buffer.length)
        {
			processWords (buffer, 0);
			bufferOffset = 0;
		}

		byteCount++;
	}
}
