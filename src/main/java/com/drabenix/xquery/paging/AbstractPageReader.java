package com.drabenix.xquery.paging;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;

import java.io.IOException;

/**
 * An abstract implementation of the PageReader interface.
 * <p>
 * This implementation of the PageReader interface serves to convert the
 * contents of one or more pages from a page set into a consolidated 
 * sequential stream compensating for implementation-specific idiosyncrasies.
 * In other words, the identity of individual pages are gracefully ignored 
 * while reading back their contents.
 */
public abstract class AbstractPageReader implements PageReader
{
	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageReader#read(byte[])
	 */
	public final int read(byte[] buffer) throws IOException
	{
		// Reads the whole array. The return value is whatever the three-argument read returns,
		// including -1 at end of data.
		return read(buffer, 0, buffer.length);
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageReader#readShort()
	 */
	public short readShort() throws IOException
	{
		// The assertion only checks that one byte is available. Running out partway through
		// returns -1 for a byte and corrupts the result.
		assert isDataAvailable() : "AbstractPageReader::readShort(): no data available.";
		int hi = read();
		int lo = read();
		// Big-endian: the high byte comes first, matching AbstractPageWriter.write(short). For
		// example, 0x12 then 0x34 gives 0x1234.
		return (short) ((hi << 8) | lo);
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageReader#readInt()
	 */
	public int readInt() throws IOException
	{
		assert isDataAvailable() : "AbstractPageReader::readInt(): no data available.";
		int b1 = read();
		int b2 = read();
		int b3 = read();
		int b4 = read();
		// Big-endian, matching write(int). For example, bytes 0x00 0x00 0x01 0x02 give 258.
		return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageReader#readLong()
	 */
	public long readLong() throws IOException
	{
		assert isDataAvailable() : "AbstractPageReader::readLong(): no data available.";
		// The bytes are widened to long before shifting. An int shifted left by 32 or more would
		// wrap around.
		long b1 = read();
		long b2 = read();
		long b3 = read();
		long b4 = read();
		long b5 = read();
		long b6 = read();
		long b7 = read();
		long b8 = read();

		return (b1 << 56)
			| (b2 << 48)
			| (b3 << 40)
			| (b4 << 32)
			| (b5 << 24)
			| (b6 << 16)
			| (b7 << 8)
			| b8;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageReader#readString()
	 */
	public CharArrayReference readString() throws IOException
	{
		assert isDataAvailable() : "AbstractPageReader::readString(): no data available.";
		int hi = read();
		int lo = read();
		// The length is a 16-bit big-endian prefix, so it ranges from 0 to 65535. It is negative
		// only if a read returned -1, which is end of data.
		int len = (hi << 8) | lo;
		if (len < 0)
		{
			return null;
		}

		// The buffer only grows, and it is reused across calls. The returned sequence is therefore
		// overwritten by the next readString.
		if (m_bufferSize < len)
		{
			m_charArraySequence.retarget(new char[len]);
			m_bufferSize = len;
		}
		// Limits the view to len characters, even when the backing array is larger.
		m_charArraySequence.reposition(0, len);
		readString(m_charArraySequence.getArray(), 0, len);
		return m_charArraySequence;
	}

	/**
	 * Reads from this reader, a string value and copies its unicode
	 * characters into a provided buffer.
	 * @param buffer the buffer into which to copy string contents
	 * @param offset the offset in the buffer in which to start copying
	 * @param length the number of unicode characters to copy
	 * @throws IOException
	 */
	protected abstract void readString(char[] buffer, int offset, int length)
		throws IOException;

	/**
	 * A buffer of unicode characters into which to receive strings read from
	 * this stream.
	 */
	private final CharArraySequence m_charArraySequence =
		new CharArraySequence(new char[0]);

	/**
	 * The size of the unicode buffer used to receive character data
	 */
	private int m_bufferSize;

	/**
	 * A protected constructor disallowing public instantiation.
	 */
	protected AbstractPageReader()
	{
		// Empty.
	}

}
