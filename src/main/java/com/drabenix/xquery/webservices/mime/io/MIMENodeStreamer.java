/*
 * Turns the content of one MIME part into entries of a ResultSequence, under the name of the
 * part's declared sequence type. attach supplies the type, content type, stream and depth, store
 * consumes the stream, and release drops those references afterwards. store picks a path by
 * content type: binary types are copied in chunks, text/xml is parsed as XML, and any other type
 * is read as UTF-8 text and converted to a typed value. A stream with no data becomes an empty
 * element, and read or store failures are rethrown as WSDLRuntimeException.
 */
package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.XMLParser;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.mime.MIMEConstants;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class MIMENodeStreamer
{
  public NamedSequenceType  m_sequenceType;
  public CharArrayReference m_contentType;

 	public InputStream        m_contentStream;
 	/**
 	 * Base depth for binary output; store adds its delta to it, and release resets it to -1.
 	 */
 	public int                m_depth;

  /**
   * Reused by every store call on this instance, so each read overwrites the bytes of the chunk
   * before it.
   */
  final byte[] m_byteBuffer = new byte[1024];
  final char[] m_charBuffer = new char[1024];

  public final void attach(NamedSequenceType  sequenceType,
                           CharArrayReference contentType,
                           InputStream        contentStream,
                           int                depth)
  {
    assert(sequenceType != null): "MIMENodeStreamer::attach(): sequenceType is null";
    assert(contentType  != null): "MIMENodeStreamer::attach(): contentType is null";
    assert(contentStream!= null): "MIMENodeStreamer::attach(): contentStream is null";


    m_sequenceType  = sequenceType;
    m_contentType   = contentType;
    m_contentStream = contentStream;
    m_depth         = depth;
  }

  /**
   * The content type reference is released here as well as cleared, so it must not be used after
   * this call.
   */
  public final void release() {
    if (m_contentType != null) {
      m_contentType.release();
      m_contentType = null;
    }
    m_sequenceType = null;
    m_contentStream = null;
    m_depth = -1;
  }

  public final void store(int            outputDepthDelta,
                          ResultSequence resultSequence,
                          int            lastElementDepth)
    throws TLException
  {
    try {
      // For example, an attached depth of 2 and a delta of 1 give binary chunks a depth of 3.
      int outputDepth = m_depth + outputDepthDelta;
      // One byte is read ahead and pushed back as the emptiness test, so only a stream at end of
      // data is stored as an empty element.
      PushbackInputStream pushback = new PushbackInputStream(m_contentStream, 1);
      int firstByte = pushback.read();
      if (firstByte != -1) {
        pushback.unread(firstByte);
      }
      // The pushback stream replaces the field so that storeXML and storeTypedValue, which read
      // the field, still receive the byte that was read ahead.
      m_contentStream = pushback;

      resultSequence.target(m_sequenceType.getName());

      if (firstByte != -1) {
        if (MIMEConstants.BINARY_CONTENT_TYPES.containsKey(m_contentType)) {
          storeBinary(pushback, outputDepth, resultSequence);

        } else if (MIMEConstants.TEXT_XML.equals(m_contentType)) {
          storeXML(resultSequence);

        } else {
          storeTypedValue(resultSequence);
        }
      } else {
        resultSequence.storeElement(null,
                                    m_sequenceType.getName(),
                                    0,
                                    null,
                                    true);
      }
    } catch (java.io.IOException xc) {
      // An IOException from any of the three paths or from the read-ahead is reported as a
      // decoding read error; a TLException, including one wrapping a parser failure, is reported
      // as a storing error.
      throw new WSDLRuntimeException(WSDLException.multipartMimeDecodingReadError());

    } catch (TLException xc) {
      throw new WSDLRuntimeException(WSDLException.multipartMimeResultStoringError());
    }
  }

  private final void storeTypedValue(ResultSequence resultSequence)
    throws  TLException, java.io.IOException
  {
    UnsyncStringBuffer stringBuffer = new UnsyncStringBuffer(512);

    // Decodes as UTF-8, independent of the platform default charset.
    Reader reader = new InputStreamReader(m_contentStream, StandardCharsets.UTF_8);
    int len = reader.read(m_charBuffer);
    while (len != -1) {
      stringBuffer.append(m_charBuffer, 0, len);

      len = reader.read(m_charBuffer);
    }

    // The item type's basic type decides how the collected text is converted by the factory.
    int tlType =
          m_sequenceType.getItemType().getBasicType();

    TypedValue typedValue =
      TypedValueFactory.typedValueFor(tlType, stringBuffer);
    resultSequence.storeTypedValue(typedValue);
  }

  /**
   * Any exception from building or running the parser is wrapped in a TLException, which store
   * then reports as a storing error.
   */
  private final void storeXML(ResultSequence resultSequence)
    throws  TLException
  {
    try {
      XMLParser parser = new XMLParser(resultSequence, m_contentStream);

      parser.parse();

    } catch (Exception xc) {
      throw new TLException(xc);
    }
  }

  /**
   * Each chunk is passed as the shared byte buffer together with an offset and a length. If the
   * reads return 1024 and then 476 bytes, the first chunk is stored as incomplete because the
   * read-ahead finds another byte. The second chunk is stored as complete because the read-ahead
   * finds the end of the stream.
   */
  private final void storeBinary(PushbackInputStream in, int outputDepth, ResultSequence resultSequence)
    throws  TLException, java.io.IOException
  {
    int len = in.read(m_byteBuffer);
    while (len != -1) {
      ByteArraySequence byteSequence =
        new ByteArraySequence(m_byteBuffer, 0, len);

      // A chunk is marked complete only when a read-ahead byte shows the end of stream.
      int next = in.read();
      boolean isComplete = (next == -1);
      if (!isComplete) {
        in.unread(next);
      }
      resultSequence.storeBinary(null,
                                 byteSequence.getArray(),
                                 byteSequence.getOffset(),
                                 byteSequence.getLength(),
                                 outputDepth,
                                 isComplete);
      len = in.read(m_byteBuffer);
    }
  }
}
