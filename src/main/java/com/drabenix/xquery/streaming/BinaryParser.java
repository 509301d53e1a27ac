/*
 * Streams raw bytes from an input stream into an output sequence as one document holding binary
 * content of the given content type.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;

class BinaryParser implements Parser {

    protected final CharArrayReference m_contentType;
    protected final byte[] m_buffer;
    protected final CharArrayReference m_uri;

    private static final int STREAM_BUFFER_SIZE = 4096;

    BinaryParser( CharArrayReference uri, CharArrayReference contentType ) {
	m_uri = uri;
	m_contentType = contentType;
	m_buffer = new byte[STREAM_BUFFER_SIZE];
    }

    public final boolean isReusable() {
	return true;
    }

    public final void parse( QueryRuntime queryRuntime,
			     OutputSequence  out,
			     InputStream     inputStream )
	throws IOException, TLException {
 	out.storeDocument( m_uri );
	// Each chunk reuses the 4096-byte buffer, so only the first bytesRead bytes are passed on; the
	// loop ends when read returns -1.
	int bytesRead = inputStream.read( m_buffer, 0, STREAM_BUFFER_SIZE );
	while( bytesRead >= 0 ) {
	    out.storeBinary( m_contentType, m_buffer, 0, bytesRead, 0, false );
	    bytesRead = inputStream.read( m_buffer, 0, STREAM_BUFFER_SIZE );
	}
	// After end of stream a zero-length chunk is stored with the final argument true, unlike the
	// data chunks.
	out.storeBinary( m_contentType, m_buffer, 0, 0, 0, true );
    }
}
