/*
 * Collects bytes into 8192-byte pages. Each full page is written through the session to the
 * current key, that key is appended to the caller's list, and the session hands out a fresh key.
 * reset must be called before any write, because it installs the key list and the first key; the
 * session's page(List) does this. close writes the partial last page and records its key.
 */
package com.drabenix.xquery.paging.filesystem;

import com.drabenix.xquery.paging.AbstractPageWriter;
import com.drabenix.xquery.paging.PageKey;

import java.io.IOException;
import java.util.List;

/**
 *  Implements the <code>PageWriter</code> interface to provide way 
 *  to write pages to the file system.
 *
 */
class FileSystemPageWriter extends AbstractPageWriter {
    private final FileSystemPageSession m_fileSystemPageSession;
    /**
     * Allocated ahead of use: after flush or close a fresh key is already taken from the session,
     * and reset keeps it.
     */
    private PageKey                     m_currentKey;  // We always have a current active key.
    private List                        m_pageKeys;
    private final byte[]                m_buffer;
    private int                         m_offset;

    /**
     *  Constructs a <code>FileSystemPageWriter</code> with the
     *  specified <code>FileSystemPageSession</code>.
     *
     *  @param fileSystemPageSession The associated <code>FileSystemPageSession</code>.
     */
    FileSystemPageWriter(final FileSystemPageSession fileSystemPageSession) {
	assert (fileSystemPageSession != null) : "FileSystemPageWriter(): fileSystemPageSession is null.";
	m_fileSystemPageSession = fileSystemPageSession;
	m_buffer = new byte[8192];
	m_offset = 0;
    }

    public final void write(final byte b) throws IOException {
	// A full buffer is flushed only when one more byte arrives, so an exactly full buffer waits
	// for the next write or close.
	if (m_offset == m_buffer.length) {
	    flush(m_buffer, 0, m_offset);
	    m_offset = 0;
     	}

	m_buffer[m_offset] = b;
	++m_offset;
    }

    public final void write(byte[] b, int offset, int length) throws IOException {
	final int pageSize = 8192;

	// With m_offset 8000 and length 20000, 192 bytes fill the buffer, which is flushed, leaving
	// 19808; two direct flushes of 8192 then leave 3424 bytes copied, so m_offset ends at 3424.
	if (m_offset + length > pageSize) {
      	    final int diff = pageSize - m_offset;
      	    System.arraycopy(b, offset, m_buffer, m_offset, diff);
      	    offset += diff;
      	    length -= diff;

	    flush(m_buffer, 0, pageSize);
	    m_offset = 0;
	}

	// Whole pages are written straight from the caller's array without copying; the strict > keeps
	// an exactly page-sized remainder in the buffer.
	while (length > pageSize) {
	    flush(b, offset, pageSize);
	    offset += pageSize;
	    length -= pageSize;
	}

	System.arraycopy(b, offset, m_buffer, m_offset, length);
	m_offset += length;
    }

    public final void close() throws IOException {
	m_fileSystemPageSession.write(m_currentKey, m_buffer, 0, m_offset);
	// The key is recorded after its data is written; m_offset is left as is until reset clears it.
	m_pageKeys.add(m_currentKey);
	m_currentKey = m_fileSystemPageSession.newPageKey();
    }

    public final void reset(List pageKeys) throws IOException {
	m_pageKeys = pageKeys;	
	m_offset = 0;
	// The caller's list is emptied so it holds only the keys of this stream.
	m_pageKeys.clear();
	if(m_currentKey == null) {	    
	    m_currentKey = m_fileSystemPageSession.newPageKey();
	} 	
    }
    
    private void flush(final byte[] b, int offset, int length) throws IOException {
	m_pageKeys.add(m_currentKey);
	m_fileSystemPageSession.write(m_currentKey, b, offset, length);
	// Reset current key.
	m_currentKey = m_fileSystemPageSession.newPageKey();
    }
}
