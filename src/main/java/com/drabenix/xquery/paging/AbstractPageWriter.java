package com.drabenix.xquery.paging;

import java.io.IOException;

/**
 * An abstract implementation of the PageWriter interface.
 * <p>
 * This implementation of the PageWriter interface serves to abstract
 * implementation-specific behavior from a channel to a page set. The intention
 * is that specific implementations of the PageWriter interface need only care
 * about the identity of pages when starting a new page, and otherwise forward
 * all writes to the common implementations defined within this class.
 */
public abstract class AbstractPageWriter implements PageWriter
{
	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageWriter#write(byte)
	 */
	public abstract void write(byte buffer) throws IOException;

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageWriter#write(byte[])
	 */
	public final void write(byte[] buffer) throws IOException
	{
		// Writes the whole array through the subclass's three-argument write.
		write(buffer, 0, buffer.length);
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageWriter#write(short)
	 */
	public void write(short value) throws IOException
	{
		// Big-endian, high byte first. This is the order AbstractPageReader.readShort expects.
		write((byte) ((value >>> 8) & 0xff));
		write((byte) ((value >>> 0) & 0xff));
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageWriter#write(int)
	 */
	public void write(int value) throws IOException
	{
		write((byte) ((value >>> 24) & 0xff));
		write((byte) ((value >>> 16) & 0xff));
		write((byte) ((value >>> 8) & 0xff));
		write((byte) ((value >>> 0) & 0xff));

	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageWriter#write(long)
	 */
	public void write(long value) throws IOException
	{
		// No mask is needed here: casting to byte keeps only the low 8 bits anyway.
		write((byte) (value >>> 56));
		write((byte) ((value >>> 48) & 0xff));
		write((byte) ((value >>> 40) & 0xff));
		write((byte) ((value >>> 32) & 0xff));
		write((byte) ((value >>> 24) & 0xff));
		write((byte) ((value >>> 16) & 0xff));
		write((byte) ((value >>> 8) & 0xff));
		write((byte) ((value >>> 0) & 0xff));
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageWriter#write(java.lang.CharSequence)
	 */
	public void write(CharSequence string) throws IOException
	{
		assert string != null : "AbstractPageWriter::write(): value is null.";
		int len = string.length();
		// The length is written as 16 bits. Strings longer than 65535 characters cannot be
		// described by the prefix and are rejected.
		if (len > 0xffff)
		{
			throw new IOException("AbstractPageWriter::write(): string length " + len + " exceeds 65535.");
		}
		write((short) len);
		for (int i = 0; i < len; i++)
		{
			char ch = string.charAt(i);
			// Each character is written as two big-endian bytes, matching how
			// FileSystemPageReader.readString decodes them.
			write((byte) (ch >>> 8));
			write((byte) (ch & 0xff));
		}
	}
}
