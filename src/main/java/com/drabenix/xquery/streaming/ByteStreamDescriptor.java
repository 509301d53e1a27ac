/*
 * Describes an in-memory byte array as a stream source that always exists and is a document, with
 * no URIs or transformation. Each getStream call wraps the same array in a new
 * ByteArrayInputStream, so every read starts at the first byte.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteStreamDescriptor implements StreamDescriptor {

    private byte[] m_bytes;
    private boolean m_wellFormed;

	public ByteStreamDescriptor(String s,boolean wellFormed) {
		m_wellFormed = wellFormed;

    // getBytes uses the platform default charset, so non-ASCII text may encode differently across
    // hosts.
    m_bytes = s.getBytes();
    }

    public ByteStreamDescriptor(String s) {
      m_wellFormed = true;
      m_bytes = s.getBytes();
    }

	public ByteStreamDescriptor(byte[] b, boolean wellFormed) {
		// The array is kept, not copied, so later changes by the caller show up in each new
		// stream.
		m_bytes = b;
		m_wellFormed = wellFormed;
	}

    public ByteStreamDescriptor(byte[] b) {
	m_bytes = b;
	m_wellFormed = true;
    }

	public  boolean isDocument() throws TLException{
		return true;
	}
    public CharArrayReference getOriginatingURI() {
	return null;
    }
    public CharArrayReference getDocumentURI() {
	return null;
    }

    public InputStream getStream(QueryRuntime qrt)
     throws TLException {
		return (new ByteArrayInputStream(m_bytes));
    }
    public boolean exists(QueryRuntime qrt)
     throws TLException {
		return true;
    }

	public boolean isWellFormed() {
		return m_wellFormed;
	}

    public void close(InputStream stream) throws TLException{
       try {
	    stream.close();
       } catch (Exception e) {
	       // A failed close surfaces as an unchecked RuntimeException wrapping the cause.
	       throw new RuntimeException(e);
       }
    }
    public CharArrayReference getTransformation(QueryRuntime qrt) {
      return null;
    }
    /**
     * Returns this same instance whatever isDocument is.
     */
    public StreamDescriptor newInstance(boolean isDocument) {
	return this;
    }
    public void targetDocument( QueryRuntime queryRuntime,
				CharArrayReference targetDocumentURI )
	throws TLException {
	return;
    }
}
