package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.XML;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.BitSet;

/**
 * The class <code>OutputSequenceSerializer</code> applies the rules of XML
 * to a series of {@link OutputSequence} events and writes the resulting
 * text to a writer. Binary content goes directly to the output stream.
 * <p>
 * Since output is streamed, a start tag is left open when the element is
 * stored; the next event terminates it with <code>&gt;</code> (or
 * <code>/&gt;</code> for a nil element) and writes the end tags of every
 * open element whose depth is greater than or equal to its own depth.
 */
public class OutputSequenceSerializer
    extends AbstractOutputSequence
{
    /** The stream that binary content is written to; may be <code>null</code>. */
    protected OutputStream m_outputStream;

    /** The writer that markup and text are written to. */
    protected Writer m_writer;

    /** Prefix and local name pairs of the open elements. */
    private final Stack m_stack;

    /** <code>true</code> while a fragmented value is being written and more fragments follow. */
    private boolean m_streaming;

    /** Depth of the innermost open element, or -1 if none is open. */
    private int m_depth;

    /**
     * How the open start tag is terminated: <code>null</code> if no start
     * tag is open, <code>TRUE</code> for '&gt;', <code>FALSE</code> for an
     * empty element.
     */
    private Boolean m_needGT;

    /** The name table, created on first use. */
    private QNameTable m_nameTable;

    /** <code>true</code> if elements are indented by depth. */
    boolean m_isIndenting;

    /** <code>true</code> once something has been written since the last completion. */
    private boolean m_hasOutput;

    /** Binary bytes not yet written in base64, held until a full group of three. */
    private final byte[] m_binaryRest = new byte[2];

    /** Number of bytes held in <code>m_binaryRest</code>. */
    private int m_binaryRestLength;

    /** <code>true</code> if the last content written was element markup. */
    private boolean m_indentEndTag;

    /** Content depths at which text has been written (mixed content is not indented). */
    private final BitSet m_hasText;

    /**
     * Name of every namespace declaration; a non-empty prefix follows after a colon, as in
     * xmlns:p.
     */
    private static final String XMLNS = "xmlns";

    /**
     * Creates a serializer writing to a stream in the given encoding.
     *
     * @param outputStream the output stream.
     * @param encoding the character encoding.
     * @throws UnsupportedEncodingException if the encoding is not supported.
     */
    public OutputSequenceSerializer(OutputStream outputStream, String encoding)
        throws UnsupportedEncodingException
    {
        // Text and binary share one stream; storeBinary flushes the writer before writing bytes,
        // so both appear in event order.
        this(outputStream, new OutputStreamWriter(outputStream, encoding));
    }

    /**
     * Creates a serializer writing text to a writer and binary content to
     * a stream.
     *
     * @param outputStream the stream for binary content, or <code>null</code>.
     * @param writer the writer for markup and text.
     */
    public OutputSequenceSerializer(OutputStream outputStream, Writer writer)
    {
        assert writer != null : "OutputSequenceSerializer(): writer is null.";

        m_outputStream = outputStream;
        m_writer = writer;
        m_stack = new Stack();
        m_hasText = new BitSet();
        // -1 lets the first element be at depth 0 and still pass the parent check in storeElement.
        m_depth = -1;
    }

    /**
     * Directs the following output to another stream in the given encoding.
     *
     * @param outputStream the output stream.
     * @param encoding the character encoding.
     * @throws UnsupportedEncodingException if the encoding is not supported.
     */
    protected void retarget(OutputStream outputStream, String encoding)
        throws UnsupportedEncodingException
    {
        // Open elements stay on the stack, so their end tags go to the new writer.
        m_writer = new OutputStreamWriter(outputStream, encoding);
        m_outputStream = outputStream;
    }

    /**
     * Returns the name table of this serializer.
     */
    public QNameTable getNameTable()
    {
        if (m_nameTable == null) {
            m_nameTable = new QNameTable();
        }
        return m_nameTable;
    }

    /**
     * Starts a document: every open element is closed.
     */
    public void storeDocument(CharArrayReference documentURI)
        throws TLException
    {
        closeElements(0, null);
    }

    /**
     * Closes every open element and flushes the writer.
     */
    public void setComplete()
        throws TLException
    {
        closeElements(0, null);
        try {
            // No trailing newline when nothing was written, so an empty sequence produces no
            // output.
            if (m_isIndenting && m_hasOutput) {
                m_writer.write('\n');
            }
            m_writer.flush();
        } catch (IOException e) {
            handleIOException(e);
        }
        // Reset so the next sequence starts without a leading newline and with no depth marked as
        // mixed.
        m_hasOutput = false;
        m_indentEndTag = false;
        m_hasText.clear();

        // closeElements(0, null) pops every element, which brings m_depth back to -1.
        assert m_depth == -1 : "OutputSequenceSerializer::setComplete(): m_depth has not been reset.";
        assert m_stack.isEmpty() : "OutputSequenceSerializer::setComplete(): m_stack is not empty.";
        assert !m_streaming : "OutputSequenceSerializer::setComplete(): m_streaming is true.";
    }

    /**
     * Writes a fragment of an attribute.
     */
    public void storeAttribute(
        CharArrayReference prefix,
        QName name,
        CharArrayReference value,
        int depth,
        TypeAnnotation annotation,
        AttributeMarkup markup,
        boolean isComplete)
        throws TLException
    {
        // An attribute at depth 0 is a top-level item and first ends open elements; a deeper
        // attribute calls no closeElements, so the start tag stays open and the attribute is
        // written inside it.
        if (depth == 0 && m_depth != -1) {
            closeElements(0, null);
        }
        try {
            char quoteType = (markup != null) ? markup.getQuoteType() : '"';
            // Name, equals sign and opening quote go out with the first fragment only; later
            // fragments only continue the value.
            if (!m_streaming) {
                writeBeforeName(markup);
                if (prefix != null && prefix.length() > 0) {
                    write(prefix);
                    m_writer.write(':');
                }
                write(name.getLocalName());
                writeEquals(markup, quoteType);
            }
            writeQuoted(value, quoteType);
            if (isComplete) {
                m_writer.write(quoteType);
            }
            m_hasOutput = true;
        } catch (IOException e) {
            handleIOException(e);
        }
        // m_streaming is shared by every fragmented kind, so fragments of one value must not be
        // interleaved with another fragmented event, or that event would skip its opener.
        m_streaming = !isComplete;
    }

    /**
     * Writes a fragment of a namespace declaration.
     */
    public void storeNamespace(
        CharArrayReference prefix,
        CharArrayReference namespaceURI,
        int depth,
        AttributeMarkup markup,
        boolean isComplete)
        throws TLException
    {
        if (depth == 0 && m_depth != -1) {
            closeElements(0, null);
        }
        try {
            char quoteType = (markup != null) ? markup.getQuoteType() : '"';
            if (!m_streaming) {
                writeBeforeName(markup);
                // A null or empty prefix gives plain xmlns, the default namespace.
                m_writer.write(XMLNS);
                if (prefix != null && prefix.length() > 0) {
                    m_writer.write(':');
                    write(prefix);
                }
                writeEquals(markup, quoteType);
            }
            // A null URI writes an empty value, as in xmlns="".
            if (namespaceURI != null) {
                writeQuoted(namespaceURI, quoteType);
            }
            if (isComplete) {
                m_writer.write(quoteType);
            }
            m_hasOutput = true;
        } catch (IOException e) {
            handleIOException(e);
        }
        m_streaming = !isComplete;
    }

    /**
     * Writes the white space before the name of an attribute or namespace
     * declaration: the markup's, or a space.
     */
    private void writeBeforeName(AttributeMarkup markup)
        throws IOException
    {
        // The markup reproduces the original spacing; without it, one space separates this name
        // from the tag name or the previous attribute.
        if (markup != null) {
            write(markup.getWhiteSpaceBeforeName());
        } else {
            m_writer.write(' ');
        }
    }

    /**
     * Writes the equals sign of an attribute or namespace declaration, with
     * the markup's white space, and the opening quote.
     */
    private void writeEquals(AttributeMarkup markup, char quoteType)
        throws IOException
    {
        if (markup != null) {
            write(markup.getWhiteSpaceBeforeEquals());
            m_writer.write('=');
            write(markup.getWhiteSpaceAfterEquals());
        } else {
            m_writer.write('=');
        }
        m_writer.write(quoteType);
    }

    /**
     * Flushes the writer and writes the bytes to the output stream. Without
     * an output stream, the bytes are written to the writer in base64.
     */
    public void storeBinary(
        CharArrayReference contentType,
        byte[] data,
        int offset,
        int length,
        int depth,
        boolean isComplete)
        throws TLException
    {
        // Terminates an open start tag first so the bytes do not land inside it.
        closeElements(depth, null);
        try {
            if (m_outputStream != null) {
                // Buffered text must reach the stream before the bytes.
                m_writer.flush();
                m_outputStream.write(data, offset, length);
            } else if (length > 0 || m_binaryRestLength > 0) {
                byte[] bytes = new byte[m_binaryRestLength + length];
                System.arraycopy(m_binaryRest, 0, bytes, 0, m_binaryRestLength);
                if (length > 0) {
                    System.arraycopy(data, offset, bytes, m_binaryRestLength, length);
                }
                // Fragments of 4 and 5 bytes, the first incomplete: the first encodes 3 bytes and
                // keeps 1; the second encodes 1 + 5 = 6 and keeps none. The last fragment encodes
                // whatever is left, with padding.
                int encoded = isComplete ? bytes.length : bytes.length - bytes.length % 3;
                // The remainder is at most 2, the size of m_binaryRest.
                m_binaryRestLength = bytes.length - encoded;
                System.arraycopy(bytes, encoded, m_binaryRest, 0, m_binaryRestLength);
                if (encoded > 0) {
                    m_writer.write(java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(bytes, encoded)));
                }
            }
            m_hasOutput = true;
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Writes a fragment of a CDATA section.
     */
    public void storeCData(CharArrayReference data, int depth, boolean isComplete)
        throws TLException
    {
        closeElements(depth, null);
        try {
            // Opener only with the first fragment; the closer only with the last.
            if (!m_streaming) {
                write(XML.CDATA_OPENER);
            }
            XMLEncoder.encodeCDATASection(m_writer, data);
            if (isComplete) {
                write(XML.CDATA_CLOSER);
            }
            // CDATA counts as text, so its depth becomes mixed content and is no longer indented.
            markText(depth);
        } catch (IOException e) {
            handleIOException(e);
        }
        m_streaming = !isComplete;
    }

    /**
     * Writes a fragment of a comment.
     */
    public void storeComment(CharArrayReference comment, int depth, boolean isComplete)
        throws TLException
    {
        closeElements(depth, null);
        try {
            if (!m_streaming) {
                // Only the first fragment may start a new line; indenting a continuation would put
                // whitespace into the comment.
                indent(depth);
                write(XML.COMMENT_OPENER);
            }
            XMLEncoder.encodeComment(m_writer, comment);
            if (isComplete) {
                write(XML.COMMENT_CLOSER);
            }
            markMarkup();
        } catch (IOException e) {
            handleIOException(e);
        }
        m_streaming = !isComplete;
    }

    /**
     * Writes the start tag of an element and leaves it open.
     */
    public void storeElement(
        CharArrayReference prefix,
        QName name,
        int depth,
        ElementAnnotation annotation,
        boolean isNil)
        throws TLException
    {
        // Terminates the previous start tag, ends elements at this depth or deeper, and records
        // how this new start tag will be terminated: '>' or, for a nil element, "/>".
        closeElements(depth, isNil ? Boolean.FALSE : Boolean.TRUE);

        // An element may be at most one level below the innermost open element; a deeper one would
        // have no parent.
        assert m_depth + 1 >= depth : "OutputSequenceSerializer::storeElement(): " + name + " has no parent.";

        // closeElements has lowered m_depth to at most depth - 1 by now.
        m_depth = depth;
        try {
            indent(depth);
            m_writer.write('<');
            if (prefix != null && prefix.length() > 0) {
                write(prefix);
                m_writer.write(':');
            } else {
                // An empty prefix is treated as none so the end tag gets no colon.
                prefix = null;
            }
            CharArrayReference localName = name.getLocalName();
            write(localName);

            // Two entries per element, prefix then local name, popped in reverse. A nil element
            // pushes two nulls: "/>" already closes it, so closeElements writes no end tag but
            // still counts its depth. The prefix copy is released after its end tag.
            m_stack.push(isNil ? null : (prefix == null) ? null : prefix.copy(true));
            m_stack.push(isNil ? null : localName);
            m_hasOutput = true;
            m_indentEndTag = false;
            // The new element's content starts as not mixed.
            m_hasText.clear(depth + 1);
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Writes a fragment of a processing instruction.
     */
    public void storePI(
        CharArrayReference target,
        CharArrayReference data,
        int depth,
        CharArrayReference markup,
        boolean isComplete)
        throws TLException
    {
        closeElements(depth, null);
        try {
            if (!m_streaming) {
                indent(depth);
                write(XML.PI_OPENER);
                write(target);
                if (markup != null) {
                    write(markup);
                } else if (data != null && data.length() > 0) {
                    // Without markup, one space separates target and data only when there is data.
                    m_writer.write(' ');
                }
            }
            if (data != null) {
                XMLEncoder.encodeProcessingInstruction(m_writer, data);
            }
            if (isComplete) {
                write(XML.PI_CLOSER);
            }
            markMarkup();
        } catch (IOException e) {
            handleIOException(e);
        }
        m_streaming = !isComplete;
    }

    /**
     * Writes a fragment of character content.
     */
    public void storeText(CharArrayReference text, int depth, boolean isComplete)
        throws TLException
    {
        assert text != null : "OutputSequenceSerializer::storeText(): text is null.";

        closeElements(depth, null);
        try {
            // Fragments are written as they come; text does not use m_streaming.
            XMLEncoder.encodeXMLValue(m_writer, text);
            // Marks the depth as mixed, since indenting there would add whitespace to the content.
            markText(depth);
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Writes whitespace unchanged. Whitespace that belongs to an open start
     * tag is written inside it; other whitespace first closes the elements
     * at its depth or deeper. When indenting, only whitespace inside a
     * start tag is written.
     */
    public void storeWhiteSpace(CharArrayReference whiteSpace, int depth, boolean isComplete)
        throws TLException
    {
        // Whitespace one level below the element whose start tag is open lies between its
        // attributes and belongs inside the tag.
        boolean isInTag = m_needGT != null && depth == m_depth + 1;
        if (!isInTag) {
            // When indenting, indent() provides the layout, so other whitespace is dropped.
            if (m_isIndenting) {
                return;
            }
            closeElements(depth, null);
        }
        try {
            write(whiteSpace);
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Writes the XML declaration as it was written.
     */
    public void storeXMLDeclaration(
        CharArrayReference version,
        CharArrayReference encoding,
        CharArrayReference standalone,
        CharArrayReference markup)
        throws TLException
    {
        try {
            // The literal form is written unchanged; otherwise the declaration is rebuilt with
            // double quotes. No element is closed and no line is started.
            if (markup != null) {
                write(markup);
            } else {
                m_writer.write("<?xml version=\"");
                write(version);
                m_writer.write('"');
                if (encoding != null) {
                    m_writer.write(" encoding=\"");
                    write(encoding);
                    m_writer.write('"');
                }
                if (standalone != null) {
                    m_writer.write(" standalone=\"");
                    write(standalone);
                    m_writer.write('"');
                }
                m_writer.write("?>");
            }
            m_hasOutput = true;
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Writes a document type declaration.
     */
    public void storeDocTypeDeclaration(
        CharArrayReference name,
        CharArrayReference externalId,
        CharArrayReference declarations,
        DocTypeMarkup markup,
        boolean isComplete)
        throws TLException
    {
        try {
            // When indenting, the declaration starts on its own line unless it is the first
            // output.
            indent(0);
            m_writer.write("<!DOCTYPE");
            // With markup, the original whitespace is kept and the external id is written even if
            // empty.
            if (markup != null) {
                write(markup.getWhiteSpaceBeforeName());
                write(name);
                write(markup.getWhiteSpaceBeforeExternalId());
                write(externalId);
                write(markup.getWhiteSpaceBeforeMarkup());
                if (declarations != null) {
                    m_writer.write('[');
                    write(declarations);
                    m_writer.write(']');
                }
                write(markup.getWhiteSpaceBeforeClosingtag());
            } else {
                m_writer.write(' ');
                write(name);
                if (externalId != null && externalId.length() > 0) {
                    m_writer.write(' ');
                    write(externalId);
                }
                if (declarations != null) {
                    m_writer.write(' ');
                    m_writer.write('[');
                    write(declarations);
                    m_writer.write(']');
                }
            }
            m_writer.write('>');
            markMarkup();
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Closes every open element and writes the lexical form of the value
     * followed by a separating space.
     */
    public void storeTypedValue(TypedValue typedValue)
        throws TLException
    {
        // The trailing space separates adjacent values: 1 then 2 gives "1 2 ".
        closeElements(0, null);
        try {
            m_writer.write(typedValue.getArray(), typedValue.getOffset(), typedValue.getLength());
            m_writer.write(' ');
            m_hasOutput = true;
            m_indentEndTag = false;
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Handles an <code>IOException</code> raised while writing. The default
     * implementation throws it wrapped in a <code>TLException</code>.
     *
     * @param ioe the exception.
     * @throws TLException
     */
    protected void handleIOException(IOException ioe)
        throws TLException
    {
        // A subclass that returns here instead of throwing lets the calling method carry on past
        // the failed write.
        throw new TLException(ioe);
    }

    /**
     * Terminates the open start tag and writes the end tags of the open
     * elements at the given depth or deeper.
     *
     * @param depth the depth of the current event.
     * @param b how the start tag now being opened is terminated, or
     *          <code>null</code> if none is opened.
     */
    private void closeElements(int depth, Boolean b)
        throws TLException
    {
        try {
            // The previous start tag is terminated first; after "/>" a following end tag starts
            // its own line.
            if (m_needGT != null) {
                if (m_needGT.booleanValue()) {
                    m_writer.write('>');
                } else {
                    m_writer.write('/');
                    m_writer.write('>');
                    m_indentEndTag = true;
                }
            }
            // The element being opened, if any, now owns the open tag.
            m_needGT = b;

            // Pops while the innermost element is at the event's depth or deeper; m_depth drops by
            // one per element, which relies on one open element per level. With elements open at
            // 0, 1 and 2, an event at depth 1 closes 2 and 1 and leaves m_depth at 0.
            while (!m_stack.isEmpty() && depth <= m_depth) {
                CharArrayReference localName = (CharArrayReference) m_stack.pop();
                CharArrayReference prefix = (CharArrayReference) m_stack.pop();

                // A null local name marks a nil element already closed by "/>".
                if (localName != null) {
                    if (m_indentEndTag) {
                        // The end tag starts a new line only after child markup, indented by the
                        // element's depth; checking content depth m_depth + 1 keeps mixed content
                        // on one line.
                        indent(m_depth, m_depth + 1);
                    }
                    m_writer.write('<');
                    m_writer.write('/');
                    if (prefix != null) {
                        write(prefix);
                        m_writer.write(':');
                        prefix.release();
                    }
                    write(localName);
                    m_writer.write('>');
                }
                // Set even for nil elements, so the parent's end tag goes on its own line.
                m_indentEndTag = true;
                m_depth--;
            }
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Starts a new line indented by a depth when indenting and the content
     * at that depth is not mixed.
     */
    private void indent(int depth)
        throws IOException
    {
        indent(depth, depth);
    }

    /**
     * Starts a new line indented by a depth when indenting and the content
     * at another depth is not mixed.
     */
    private void indent(int depth, int contentDepth)
        throws IOException
    {
        // No newline before the first output and none where the content is mixed. Each level is
        // two spaces: depth 3 gives six.
        if (m_isIndenting && m_hasOutput && !m_hasText.get(contentDepth)) {
            m_writer.write('\n');
            for (int i = 0; i < depth; i++) {
                m_writer.write(' ');
                m_writer.write(' ');
            }
        }
    }

    /**
     * Records that text was written at the given depth.
     */
    private void markText(int depth)
    {
        m_hasOutput = true;
        m_indentEndTag = false;
        // Stays set until a new element at depth - 1, or setComplete, clears it.
        m_hasText.set(depth);
    }

    /**
     * Records that markup other than text was written.
     */
    private void markMarkup()
    {
        m_hasOutput = true;
        m_indentEndTag = true;
    }

    /**
     * Writes a value encoded for the quote character that encloses it.
     */
    private void writeQuoted(CharArrayReference value, char quoteType)
        throws IOException
    {
        // Any quote character other than an apostrophe is treated as a double quote.
        if (quoteType == '\'') {
            XMLEncoder.encodeSingleQuote(m_writer, value);
        } else {
            XMLEncoder.encodeDoubleQuote(m_writer, value);
        }
    }

    /**
     * Writes the characters of a reference unchanged.
     */
    private void write(CharArrayReference chars)
        throws IOException
    {
        // A null reference writes nothing, so optional parts such as markup whitespace can be
        // passed directly.
        if (chars != null) {
            m_writer.write(chars.getArray(), chars.getOffset(), chars.getLength());
        }
    }
}
