package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * The Input Sequence Stream
 * <p>
 * The InputSequenceStream class creates an input stream from an input
 * sequence. The input sequence is copied to an internal buffer immeadiately
 * (lazy evaluation of the sequence is not honored).
 *
 */
public class InputSequenceStream extends InputStream
{

    /**
     * The complete result.
     */
    private byte[] m_result;

    /**
     * The position of the next byte in the result.
     */
    private int m_offset;

    /**
     * Counter used to test for empty input sequence.
     */
    private int m_itemCount = 0;

    /**
     * Returns the next byte of data, or -1 if the end of the stream is
     * reached.
     *
     * @return the next byte of data or -1.
     */
    public int read() {
        // The mask turns a signed byte into 0 to 255, so a stored 0xFF comes back as 255 rather
        // than -1, which callers would take for end of stream.
        return m_offset < m_result.length ? m_result[m_offset++] & 0xFF : -1;
    }

    /**
     * Reads some number of bytes from the input stream and stores
     * them into the buffer array. The number of bytes actually read
     * is returned as an integer.
     * <p>
     * If buffer is null, a NullPointerException is thrown. If no byte is
     * available because the stream is at end of stream, the value
     * -1 is returned; otherwise, the available bytes are stored into
     * buffer, up to its length.
     * <p>
     * It is not necessarily the case that the entire contents
     * of the sequence is returned. This is the case only if the size of the
     * remaining sequence is less or equal to buffer.length.
     *
     * @param buffer the buffer to receive data.
     * @return the number of bytes read or -1 at end of stream.
     */
    public int read(byte[] buffer) {
        // Count of bytes not yet read; it is zero or below once the whole result has been
        // delivered.
        int count = m_result.length - m_offset;
        // When more remains than the buffer holds, the buffer is filled completely and the rest is
        // left for later calls.
        if (count > buffer.length)
        {
            System.arraycopy(m_result, m_offset, buffer, 0, buffer.length);
            m_offset += buffer.length;
            return buffer.length;
        }
        // This check comes after the fill branch because a positive count larger than the buffer
        // never reaches it; an empty buffer with data left returns 0 from the first branch, not
        // -1.
        if (count <= 0) return -1;
        // Here the remainder fits, so the final partial chunk is copied; with 10 bytes left and a
        // 16-byte buffer, 10 is returned.
        System.arraycopy(m_result, m_offset, buffer, 0, count);
        m_offset += count;
        return count;
    }

    /**
     * Reads up to length bytes of data from the input stream into an array
     * of bytes. The number of bytes actually read is returned as an integer.
     * <p>
     * If no byte is to be read, either because the stream is at end of
     * stream or because length is not positive, the value -1 is returned;
     * otherwise, at least one byte is read and stored into buffer.
     * <p>
     * The first byte read is stored into element buffer[offset], the next
     * one into buffer[offset+1], and so on. The number of bytes read is,
     * at most, equal to length.
     *
     * @param buffer the buffer into which the data is read.
     * @param offset the start offset in array buffer at which the data is
     *            written.
     * @param length the maximum number of bytes to read.
     * @return the total number of bytes read into the buffer, or
     *            -1 if there is no more data because the end ofthe stream has
     *            been reached.
     */
    public int read(byte[] buffer, int offset, int length) {
        // Caps the copy at whatever remains; with 5 bytes left and length 8, count is 5.
        int count = Math.min(length, m_result.length - m_offset);
        // A zero or negative length also returns -1 here, so a zero-length request at mid-stream
        // looks like end of stream.
        if (count <= 0) return -1;
        System.arraycopy(m_result, m_offset, buffer, offset, count);
        m_offset += count;
        return count;
    }

    /**
     * Returns whether this sequence is empty.
     * <p>
     * A sequence is empty if its size is zero.
     *
     * @return true if this sequence is empty.
     */
    public final boolean isEmpty() {
        // The count is raised by each store call of the renderer, so it holds the number of items
        // and nodes written by the last serialize.
        return m_itemCount == 0;
    }

    /**
     * Copies the sequence to the buffer.
     *
     * @param inputSequence the sequence to serialize.
     * @exception TLException if a dynamic error occurs.
     * @exception IOException if an IO error occurs.
     */
    public void serialize(InputSequence inputSequence)
      throws
        TLException,
        IOException
    {
        // The counter is reset before rendering, so isEmpty reflects only this call and not
        // earlier ones.
        assert inputSequence != null : "InputSequenceStream::serialize(): inputSequence is null.";
        // Create a sequence renderer.
        m_itemCount = 0;
        // The whole sequence is rendered into memory first; reading only starts after serialize
        // has returned.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The renderer is an inner class so that its store methods can raise the outer item
        // counter.
        OutputRenderer renderer = new OutputRenderer(buffer);
        // process the sequence
        do {
            // A do-while stores the current item before advancing, so the item already positioned
            // on entry is rendered, and next() is called only afterwards.
            inputSequence.storeAll(renderer, 0);
        } while (inputSequence.next());
        // The serializer is told the output is complete before the bytes are taken, so any pending
        // output is written to the buffer first.
        renderer.setComplete();
        // Store result.
        m_result = buffer.toByteArray();
        // Reading restarts from the beginning of the new result, even if an earlier result was
        // partly read.
        m_offset = 0;

    }

    /**
     * The Output Sequence Renderer
     * <p>
     * The OutputRenderer renders the input sequence as binary data.
     */
    protected final class OutputRenderer extends OutputSequenceSerializer
    {

        /**
         * Creates an OutputRenderer object.
         *
         * @param stream {@code OutputStream} to which to store the binary
         *               data.
         */
        protected OutputRenderer(OutputStream stream) throws UnsupportedEncodingException {
            // Output is always encoded as UTF-8, and the byte counts seen by readers are UTF-8
            // byte counts.
            super(stream, "UTF-8");
        }

        /**
         * Stores a Document.
         *
         * @param documentURI the document URI.
         * @exception TLException if a dynamic error occurs.
         */
        public final void storeDocument(CharArrayReference documentURI)
          throws
            TLException
        {
            // Each store override raises the count before delegating, so an item is counted even
            // when the serializer then throws.
            ++m_itemCount;
            super.storeDocument(documentURI);
        }

        /**
         * Stores a binary value.
         *
         * @param contentType content type (URI as a
         *                    <code>CharArrayReference</code>; can be
         *                    <code>null</code>).
         * @param bytes an array containing the binary value.
         * @param offset the index in bytes of the first byte.
         * @param length the number of bytes.
         * @param depth    depth adjustment of the binary to be added (value of
         *                 0 stores the binary exactly at the depth specified in
         *                 the text stream).
         * @exception TLException if a dynamic error occurs.
         *
         */
        public final void storeBinary(CharArrayReference contentType,
                                      byte[] bytes, int offset,
                                      int length, int depth,
                                      boolean isComplete)
          throws
            TLException
        {
            ++m_itemCount;
            super.storeBinary(contentType, bytes, offset, length, depth,
                              isComplete);
        }

        /**
         * Stores a CDATA Section.
         *
         * @param data        the {@code CDATA}.
         * @param depth       depth adjustment of the CDATA to be added
         *                    (value of 0 stores the CDATA exactly at the
         *                    depth specified in the text stream).
         * @param isComplete  whether the node is complete.
         * @exception TLException if a dynamic error occurs.
         *
         */
        public final void storeCData(CharArrayReference data, int depth,
                                     boolean isComplete)
          throws
            TLException
        {
            ++m_itemCount;
            super.storeCData(data, depth, isComplete);
        }

        /**
         * Stores a Comment.
         *
         * @param data        the comment text ({@code null} indicates
         *                    empty string).
         * @param depth       depth adjustment of the Comment to be added
         *                    (value of 0 stores the Comment exactly at the
         *                    depth specified in the text stream).
         * @param isComplete  whether the node is complete.
         * @exception TLException if a dynamic error occurs.
         *
         */
        public final void storeComment(CharArrayReference data, int depth,
                                       boolean isComplete)
          throws
            TLException
        {
            ++m_itemCount;
            super.storeComment(data, depth, isComplete);
        }

        /**
         * Stores a DocType Declaration.
         *
         * @param rootElementName the name of the root element (local name for
         *                        no namespace), or <code>null</code>.
         * @param externalId the External Id, or <code>null</code>.
         * @param declarations the Internal Subset, or <code>null</code>.
         * @param markupInfo the markup information, or <code>null</code>.
         * @exception TLException if a dynamic error occurs.
         *
         */
        public final void storeDocTypeDeclaration(CharArrayReference rootElementName,
                                                  CharArrayReference externalId,
                                                  CharArrayReference declarations,
                                                  DocTypeMarkup markupInfo,
                                                  boolean isComplete)
          throws
            TLException
        {
            ++m_itemCount;
            super.storeDocTypeDeclaration(rootElementName, externalId, declarations, markupInfo, isComplete);
        }
        
        /**
         * Stores an Attribute.
         *
         * @param prefix the prefix of the attribute.
         * @param attributeName the attribute name.
         * @param value the attribute value as a
         *              <code>CharArrayReference</code> (empty string in case
         *              of an empty value).
         * @param depth the depth adjustment of the attribute to be added (value of 
         *                   0 stores the attribute exactly below the element in which
         *                   it is added).
         * @param typeAnnotation the simple type annotation, or null if it
         *                      is not to be validated.
         * @param markupInfo the markup information, or <code>null</code>.
         * @exception TLException if a dynamic error occurs.
         *
         */
        public final void storeAttribute(CharArrayReference prefix,
                                         QName attributeName,
                                         CharArrayReference value,
                                         int depth,
                                         TypeAnnotation typeAnnotation,
                                         AttributeMarkup markupInfo,
                                         boolean isComplete)
          throws
            TLException
        {
            ++m_itemCount;
            super.storeAttribute(prefix, attributeName, value, depth, typeAnnotation,
                                 markupInfo, isComplete);
        }
        
        /**
         * Stores an Element.
         *
         * @param prefix prefix (a zero-length {@code CharArrayReference}
         *               means no prefix).
         * @param elementName Element name.
         * @param depth       depth adjustment of the element to be added 
         *                    (value of 0 stores the element under the current node).
         * @param elementAnnotation the element annotation.
         * @param isNil if this is a nill element.
         * @exception TLException if a dynamic error occurs.
         *
         */
        public final void storeElement(CharArrayReference prefix,
                                       QName elementName,
                                       int depth,
                                       ElementAnnotation elementAnnotation,
                                       boolean isNil)
          throws
            TLException
        {
            ++m_itemCount;
            super.storeElement(prefix, elementName, depth, elementAnnotation, isNil);
        }
        
        /**
         * Stores a Namespace.
         *
         * @param prefix the prefix ({@code null} or zero length indicates
         *               default).
         * @param namespaceURI the namespace URI which the prefix is to
         *                     be associated.
         * @param depth the depth adjustment of the namespace to be added.
         * @param markupInfo the markup information, or <code>null</code>.
         * @exception TLException if a dynamic error occurs.
         *
         */
        public final void storeNamespace(CharArrayReference prefix,
                                         CharArrayReference namespaceURI,
                                         int depth,
                                         AttributeMarkup markupInfo,
                                         boolean isComplete)
          throws
            TLException
        {
            ++m_itemCount;
            super.storeNamespace(prefix, namespaceURI, depth, markupInfo, isComplete);
        }
        
        /**
         * Stores a PI (Processing Instruction).
         *
         * @param target the processing instruction target.
         * @param data the data.
         * @param depth       depth adjustment of the PI to be added 
         *                    (value of 0 stores the PI at the
         *                    depth specified in the text stream).
         * @param whiteSpace the white space of the processing instruction.
         * @param isComplete  whether the node is complete.
         * @exception TLException if a dynamic error occurs.
         *
         */
        public final void storePI(CharArrayReference target,
                                  CharArrayReference data,
                                  int depth,
                                  CharArrayReference whiteSpace,
                                  boolean isComplete)
          throws
            TLException
        {
            ++m_itemCount;
            super.storePI(target, data, depth, whiteSpace, isComplete);
        }
        
        /**
         * Stores a Text item.
         *
         * @param data        the characters ({@code null} or a zero-length
         *                    {@code CharArrayReference} indicates the empty string).
         * @param depth       depth adjustment of the Text item to be added
         *                    (value of 0 stores the Text item exactly at the
         *                    depth specified in the text stream).
         * @param isComplete  whether the node is complete.
         * @exception TLException if a dynamic error occurs.
         *
         */
        public final void storeText(CharArrayReference data, int depth,
                                    boolean isComplete)
          throws
            TLException
        {
            ++m_itemCount;
            super.storeText(data, depth, isComplete);
        }
        
        /**
         * Stores a White Space.
         *
         * @param data        the characters ({@code null} or a zero-length
         *                    {@code CharArrayReference} indicates the empty string).
         * @param depth       depth adjustment of the White Space to be added
         *                    (value of 0 stores the White Space exactly at the
         *                    depth specified in the text stream).
         * @exception TLException if a dynamic error occurs.
         *
         */
        public final void storeWhiteSpace(CharArrayReference data, int depth,
                                          boolean isComplete)
          throws
            TLException
        {
            ++m_itemCount;
            super.storeWhiteSpace(data, depth, isComplete);
        }
        
        /**
         * Store an XML Declaration.
         *
         * @param version the XML Version.
         * @param encoding the Encoding.
         * @param standalone the Standalone.
         * @param source the source which was used, if any.
         * @exception TLException if a dynamic error occurs.
         * 
         */
        public final void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding,
                                        CharArrayReference standalone, CharArrayReference source)
          throws
            TLException
        {
            ++m_itemCount;
            super.storeXMLDeclaration(version, encoding, standalone, source);
        }
        
        /**
         * Stores a typed value.
         *
         * @param value the typed value.
         * @exception TLException if a dynamic error occurs.
         */
        public final void storeTypedValue(TypedValue value)
          throws
            TLException
        {
            ++m_itemCount;
            super.storeTypedValue(value);
        }
        
    }

}
