package com.drabenix.xquery.paging.filesystem;

import com.drabenix.xquery.paging.AbstractPageReader;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * A reader capable of receiving streaming data from a page channel.
 */
class FileSystemPageReader extends AbstractPageReader
{

	/**
	 * Constructor
	 * @param session the session from which this reader will
	 * consume pages
	 */
	FileSystemPageReader(FileSystemPageSession session)
	{
		// Sized to one page, so a single page's retrieve always fits.
		m_buffer = new byte[session.getPageSize()];
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageReader#read()
	 */
	public final int read() throws IOException
	{
		int result;
		// A false result from populateNext leaves m_length at -1 and m_offset at 0. The increment
		// below then still moves m_offset.
		if (m_offset < m_length || populateNext())
		{
			result = m_buffer[m_offset] & 0xff;
		}
		else
		{
			result = -1;
		}

		++m_offset;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageReader#read(byte[], int, int)
	 */
	public final int read(byte[] out, int offset, int length)
		throws IOException
	{
		int result;

		// Fast path: the request fits strictly inside the current page. If the request exactly
		// matches what remains, it takes the looping path instead.
		if (length < m_length - m_offset)
		{
			System.arraycopy(m_buffer, m_offset, out, offset, length);
			m_offset += length;
			result = length;
		}
		else if (m_offset < m_length || populateNext())
		{
			int subtotal = 0;
			int copyLength;
			if (m_offset < m_length)
			{
				copyLength = Math.min(m_length - m_offset, length - subtotal);
				System.arraycopy(m_buffer, m_offset, out, offset, copyLength);
				subtotal += copyLength;
				m_offset += copyLength;
			}

			while (subtotal < length)
			{
				if (populateNext() == false)
				{
					break;
				}

				// Each new page starts at offset 0, so up to the whole page length can be copied.
				copyLength = Math.min(m_length, length - subtotal);
				System.arraycopy(
					m_buffer,
					m_offset,
					out,
					offset + subtotal,
					copyLength);
				subtotal += copyLength;
				m_offset += copyLength;
			}
			// May be less than length if the pages run out. It is -1 only when nothing at all was
			// available.
			result = subtotal;
		}
		else
		{
			result = -1;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageReader#isDataAvailable()
	 */
	public final boolean isDataAvailable() throws IOException
	{
		return m_offset < m_length || populateNext();
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageReader#skip(int)
	 */
	public void skip(int pos) throws IOException
	{
		if (m_offset + pos < m_length)
		{
			m_offset += pos;
		}
		else
		{
			// Moves past the current page, then consumes whole pages until the remaining skip
			// falls within one.
			int remaining = pos - (m_length - m_offset);
			m_offset = m_length;
			while (remaining > 0)
			{
				if (populateNext())
				{
					m_offset += remaining;
					remaining -= m_length;
				}
				else
				{
					break;
				}
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageReader#close()
	 */
	public void close() throws IOException
	{
		// Empty.
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.AbstractPageReader#readString(char[], int, int)
	 */
	protected void readString(char[] buffer, int offset, int length)
		throws IOException
	{
		int bytelen = length << 1;
		// A character can straddle the end of a page. With an odd number of bytes remaining, the
		// last byte is carried over and joined with the first byte of the next page.
		int remaining = m_length - m_offset;
		if (remaining >= bytelen)
		{
			int limit = offset + length;
			for (int i = offset; i < limit; i++)
			{
				byte hi = m_buffer[m_offset];
				byte lo = m_buffer[++m_offset];
				++m_offset;
				buffer[i] = (char) ((hi << 8) | (lo & 0xff));
			}
		}
		else
		{
			int limit = offset + (remaining >> 1);
			for (int i = offset; i < limit; i++)
			{
				byte hi = m_buffer[m_offset];
				byte lo = m_buffer[++m_offset];
				++m_offset;
				buffer[i] = (char) ((hi << 8) | (lo & 0xff));
			}

			boolean hasPending = (remaining & 1) != 0;
			byte pendingHi = hasPending ? m_buffer[m_offset++] : 0;
			bytelen -= remaining;
			for (; bytelen > 0 && populateNext(); bytelen -= m_length)
			{
				int subLength = Math.min(m_length - m_offset, bytelen);
				if (hasPending)
				{
					buffer[limit++] = (char) ((pendingHi << 8) | (m_buffer[m_offset++] & 0xff));
					subLength--;
				}
				int subLimit = limit + (subLength >> 1);
				for (int i = limit; i < subLimit; i++)
				{
					byte hi = m_buffer[m_offset];
					byte lo = m_buffer[++m_offset];
					++m_offset;
					buffer[i] = (char) ((hi << 8) | (lo & 0xff));
				}
				limit = subLimit;
				hasPending = (subLength & 1) != 0;
				if (hasPending)
				{
					pendingHi = m_buffer[m_offset++];
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageReader#reset()
	 */
	public final void reset() throws IOException
	{
		// If still on the first page, rewinding the offset avoids re-reading the file.
		if (m_isInitialPage && m_length >= 0)
		{
			m_offset = 0;
		}
		else if (m_pageKeys != null)
		{
			target(m_pageKeys);
		}

	}

	/**
	 * Targets the given set of pages.
	 * @param pageSet the set of pages to target
	 * @throws IOException
	 */
	protected void target(List pageSet) throws IOException
	{
		m_pageKeys = pageSet;
		m_pageIterator = pageSet.iterator();
		// Loads the first page before marking it initial, because populateNext clears that flag.
		populateNext();
		m_isInitialPage = true;
	}

	/**
	 * Retrieves the contents of the next page to this reader's buffering array.
	 * @return whether there are any more pages
	 * @throws IOException
	 */
	private final boolean populateNext() throws IOException
	{
		if (m_pageIterator.hasNext())
		{
			FileSystemPageKey key = (FileSystemPageKey) m_pageIterator.next();
			m_offset = 0;
			m_length = key.retrieve(m_buffer);
			m_isInitialPage = false;
		}
		else
		{
			m_offset = 0;
			m_length = -1;
		}
		// An empty page also ends reading, just as running out of pages does.
		return m_length > 0;
	}

	////////////////////////////////////////////////////////////////////////////
	// Instance Variables
	////////////////////////////////////////////////////////////////////////////

	/**
	 * The list of page identifiers to which this reader is targeted
	 */
	private List m_pageKeys;

	/**
	 * An iterator used to traverse the pages to which this reader is targeted
	 */
	private Iterator m_pageIterator;

	/**
	 * The byte buffer into which contents of the pages associated with
	 * this reader are fed
	 */
	private final byte[] m_buffer;

	/**
	 * The current offset into this reader's buffer 
	 */
	private int m_offset;

	/**
	 * The length of the last data placed in this reader's buffer
	 */
	private int m_length;

	/**
	 * Whether this reader is currently targeted to the initial page of its page
	 * set
	 */
	private boolean m_isInitialPage;
}
