package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.encoding.AbstractEncoder;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/** Encodes a <b>single</b> parameter in to an application/x-www-form-urlencoded
  * stream.
  *
  * A typical call to this class looks like this:
  * <pre>
  *   FormURLEncoder enc = new FormURLEncoder();
  *   enc.encode(name1, seq1, httpstream); <-- first time
  *   enc.encode(name2, seq2, httpstream);
  *   enc.encode(name3, seq3, httpstream);
  *   ...
  * </pre>
  * The value of each parameter needs to include the encoding of the parameter
  * name.
  */
public class FormURLEncoder extends AbstractEncoder {

  /** If this is the first time we've encoded then don't add the '&amp;'. */
  private boolean m_first = true;

  /** Form URL encode a parameter. */
  public void encode(QName name, InputSequence in,OutputStream out)
		throws TLException {
	// An empty sequence writes nothing, not even the name, and leaves m_first unchanged, so the
	// next parameter still gets no leading '&'.
	try {
        if (in.next()) {
		 FormURLEncodingWriter writer = new FormURLEncodingWriter(out);
		 /* If this is the first time we've encoded something, then don't throw
			a leading '&amp;'. */
		 if (m_first) {
				m_first = false;
			 } else {
				 writer.m_writer.write('&');
			 }
		encodeName(name, writer);
		writer.m_writer.write('=');
		OutputSequenceSerializer serializer =
			new OutputSequenceSerializer(out, writer);
		do {
			in.storeAll(serializer, 0);
		}while (in.next());
		// The writer buffers characters and is dropped when the call ends, so without this flush
		// the value would never reach the stream.
		writer.flush();
	  }
	} catch(IOException e) {
			throw new TLException(e);
	} catch (WSDLRuntimeException e) {
			//be gentle with the runtime exceptions
			throw e.getOriginator();
	}	
  }

public void encode(QName name, TypedValue typedValue, OutputStream out)
		throws TLException {
	try {
        // A null value is skipped the same way an empty sequence is.
        if (typedValue != null) {
		 FormURLEncodingWriter writer = new FormURLEncodingWriter(out);
		 /* If this is the first time we've encoded something, then don't throw
			a leading '&amp;'. */
		 if (m_first) {
				m_first = false;
		 } else {
				 writer.m_writer.write('&');
		 }
		 encodeName(name, writer);
		 writer.m_writer.write('=');
		 writer.write(typedValue.getArray(), typedValue.getOffset(), typedValue.getLength());
		 writer.flush();
	  }
	} catch(IOException e) {
			throw new TLException(e);
	} catch (WSDLRuntimeException e) {
			//be gentle with the runtime exceptions
			throw e.getOriginator();
	}	
}

  /** Prepares for encoding another message. */
  public void end(OutputStream out) throws TLException {
	  // Only the separator state is reset; nothing is written to the stream.
	  m_first = true;
  }

  /** Encode a parameter name. */
  private void encodeName(QName name, Writer out) throws TLException {
	try {
	 // Only the local name is written; the namespace of the parameter name is dropped.
	 CharArrayReference localName = name.getLocalName();
	 out.write(localName.getArray(), localName.getOffset(), localName.getLength());
	} catch (IOException e) {
		 throw new TLException(e);
	} catch (WSDLRuntimeException e) {
		//be gentle with the exceptions
		throw e.getOriginator();
	}
  }

  
}
