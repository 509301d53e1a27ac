package com.drabenix.xquery.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for input streams that code raw bytes read from an underlying
 * stream into a buffer of coded bytes handed out to the reader.
 */
public abstract class AbstractCoderInputStream extends InputStream
{
	protected InputStream m_inputStream;
	protected byte[] m_coded;
	protected byte[] m_raw;
	protected int m_lastRawIndex = -1;
	protected int m_rawEnd = -1;
	private int m_maxCodedIdx = -1;
	/**
	 * Equal to m_maxCodedIdx at start, so the first read finds the coded buffer empty and calls
	 * codeMore().
	 */
	private int m_lastSent = m_maxCodedIdx;
	protected boolean m_allDone = false;

	public int available() throws IOException
	{
		return m_maxCodedIdx - m_lastSent;
	}

	public synchronized int read() throws IOException
	{
		if(m_lastSent == m_maxCodedIdx)
		{
			if(m_allDone)
				return -1;
			if(!codeMore())
				return -1;
		}
		// The mask returns the byte as 0 to 255, so a coded 0xFF is never mistaken for the -1 end
		// marker.
		return 0xFF & m_coded[++m_lastSent];
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		if(len == 0)
			return 0;
		// m_lastSent is the last index handed out, so this is the number of coded bytes still
		// waiting.
		int count = m_maxCodedIdx - m_lastSent;
		if(count == 0)
		{
			if(m_allDone)
				return -1;
			if(!codeMore())
				return -1;
			count = m_maxCodedIdx - m_lastSent;
		}
		count = Math.min(count, len);
		System.arraycopy(m_coded, m_lastSent + 1, b, off, count);
		m_lastSent += count;
		return count;
	}

	// returns the next unread raw byte as an unsigned value
	protected int nextRaw()
	{
		return 0xFF & m_raw[++m_lastRawIndex];
	}

	protected final void initialize(int bytesPerRaw, int bytesPerCoded, int chunks)
	{
		m_raw = new byte[bytesPerRaw * chunks];
		m_coded = new byte[bytesPerCoded * chunks];
	}

	// marks the coded buffer as filled up to lastUsedIndex and restarts sending from its beginning
	protected final void coded(int lastUsedIndex)
	{
		// Subclasses must call this after filling m_coded from index 0; sending restarts at the
		// front of the buffer.
		m_maxCodedIdx = lastUsedIndex;
		m_lastSent = -1;
	}

	// fills the coded buffer; returns false when there is nothing more to code
	protected abstract boolean codeMore() throws IOException;

	protected boolean readMore() throws IOException
	{
		int read = m_inputStream.read(m_raw, 0, m_raw.length);
		switch(read)
		{
		case -1:
			return false;
		// A zero-byte read with a non-empty buffer is treated as an error so the loop cannot spin
		// without progress.
		case 0:
			throw new IOException();
		default:
			m_lastRawIndex = -1;
			// m_rawEnd is an inclusive index; for example 57 bytes read gives 56.
			m_rawEnd = read - 1;
			return true;
		}
	}

	// like readMore(), but the end of the input is an error
	protected boolean needMore() throws IOException
	{
		int read = m_inputStream.read(m_raw, 0, m_raw.length);
		switch(read)
		{
		case -1:
			throw new IOException("The encoded input is missing data.");
		case 0:
			throw new IOException();
		default:
			m_lastRawIndex = -1;
			m_rawEnd = read - 1;
			return true;
		}
	}
}
