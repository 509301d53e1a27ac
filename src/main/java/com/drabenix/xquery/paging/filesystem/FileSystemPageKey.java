package com.drabenix.xquery.paging.filesystem;

import com.drabenix.error.TLException;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.xquery.paging.PageKey;

import java.io.IOException;

/**
 * The key by which a page in the system can be retrieved.
 */
class FileSystemPageKey implements PageKey
{

	/**
	 * Constructor.
	 * @param pageSession the file system session in which this page 
	 * is managed
	 * @param offset the offset into the managed page file at which the 
	 * data pertaining to this page resides
	 * @param size the size in bytes of this page
	 */
	public FileSystemPageKey(
		FileSystemPageSession pageSession,
		long offset,
		int size)
	{
		assert pageSession != null : "FileSystemPageKey(): fileSystemPageSession is null.";
		m_fileSystemPageSession = pageSession;
		m_offset = offset;
		m_size = size;
	}

	/**
	 * Returns the identifier of this page relative to the page transaction 
	 * in which it resides.
	 */
	public final long getIdentifier()
	{
		// The file offset doubles as the page identifier within its session.
		return m_offset;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageKey#invalidate()
	 */
	public void invalidate()
	{
		// Empty.
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageKey#delete()
	 */
	public void delete()
	{
		// Empty.
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageKey#retrieve(com.drabenix.util.buffer.Buffer)
	 */
	public final Buffer retrieve(Buffer buffer) throws IOException, TLException
	{
		// The buffer's length is doubled here, which treats it as counted in two-byte units, so
		// its capacity in bytes must cover m_size.
		assert buffer != null && buffer.getLength() << 1 >= m_size 
			: "FileSystemPageService::retrieve(): buffer unsuitable.";
		m_fileSystemPageSession.populate(buffer, m_offset, m_size);
		return buffer;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageKey#retrieve(byte[])
	 */
	public final int retrieve(byte[] buffer) throws IOException
	{
		// Copies m_size bytes into the array. The caller's array must hold at least m_size bytes.
		m_fileSystemPageSession.populate(buffer, m_offset, m_size);
		return m_size;
	}

	////////////////////////////////////////////////////////////////////////////
	// Instance Variables
	////////////////////////////////////////////////////////////////////////////

	/**
	 * The file system transaction within which this page is managed
	 */
	private final FileSystemPageSession m_fileSystemPageSession;

	/**
	 * The offset into the managed file at which this page resides
	 */
	private final long m_offset;

	/**
	 * The size of this page in bytes
	 */
	private final int m_size;
}
