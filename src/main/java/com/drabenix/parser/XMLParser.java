package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The class <code>XMLParser</code> parses an XML document and pushes it
 * to an {@link OutputSequence} as a series of events.
 * <p>
 * A parser may be reused: the stream, the output sequence, the context and
 * the document URI can be set again before each call of {@link #parse()}.
 * Names are interned in the context's name table; external entities and
 * DTDs are read through the context; a document that is not well-formed
 * is reported as a {@link WellFormedException} through
 * {@link ParserContext#addMessage(int, com.drabenix.error.TLMessageEnabled)}.
 */
public class XMLParser
{
    /** Severity of a fatal message. */
    protected static final int FATAL = 1;

    /** The receiver of the events. */
    protected OutputSequence m_outputSequence;

    /** The context, or <code>null</code>. */
    protected ParserContext m_parserContext;

    /** The input stream. */
    protected InputStream m_stream;

    /** The input reader; if set, it is read instead of the stream. */
    protected Reader m_reader;

    /** The document URI, or <code>null</code>. */
    protected CharArrayReference m_documentURI;

    /** <code>true</code> if <code>setComplete()</code> is not called at the end of the document. */
    protected boolean m_suppressSetComplete;

    /** The name table used when neither the context nor the output sequence has one. */
    private QNameTable m_nameTable;

    /** The factory of StAX readers, created on first use. */
    private XMLInputFactory m_factory;

    /** Buffered character content. */
    private char[] m_text = new char[256];

    /** The number of buffered characters. */
    private int m_textLength;

    /** <code>true</code> if the buffered characters are a CDATA section. */
    private boolean m_isCData;

    /**
     * Creates a parser.
     *
     * @param outputSequence the receiver of the events.
     * @param parserContext the context.
     */
    public XMLParser(OutputSequence outputSequence, ParserContext parserContext)
    {
        // No stream is set here, so setStream or setReader must be called before parse.
        this(outputSequence, null, parserContext);
    }

    /**
     * Creates a parser without a context.
     *
     * @param outputSequence the receiver of the events.
     * @param stream the input stream.
     */
    public XMLParser(OutputSequence outputSequence, InputStream stream)
    {
        this(outputSequence, stream, null);
    }

    /**
     * Creates a parser.
     *
     * @param outputSequence the receiver of the events.
     * @param stream the input stream.
     * @param parserContext the context.
     */
    public XMLParser(OutputSequence outputSequence, InputStream stream, ParserContext parserContext)
    {
        assert outputSequence != null : "XMLParser(): outputSequence is null.";

        m_outputSequence = outputSequence;
        m_stream = stream;
        m_parserContext = parserContext;
    }

    /**
     * Sets the input stream of the next parse.
     */
    public void setStream(InputStream stream)
    {
        // Setting one input clears the other, so parse reads whichever was set last.
        m_stream = stream;
        m_reader = null;
    }

    /**
     * Sets the input reader of the next parse; it is read instead of a stream.
     */
    public void setReader(Reader reader)
    {
        m_reader = reader;
        m_stream = null;
    }

    /**
     * Sets the receiver of the events.
     */
    public void setOutputSequence(OutputSequence outputSequence)
    {
        assert outputSequence != null : "XMLParser::setOutputSequence(): outputSequence is null.";

        m_outputSequence = outputSequence;
    }

    /**
     * Sets the context.
     */
    public void setParserContext(ParserContext parserContext)
    {
        m_parserContext = parserContext;
    }

    /**
     * Sets the document URI that is passed with <code>storeDocument</code>
     * and against which relative system identifiers are resolved.
     */
    public void setDocumentURI(CharArrayReference documentURI)
    {
        m_documentURI = documentURI;
    }

    /**
     * Stops <code>setComplete()</code> being called at the end of the document.
     */
    public void suppressSetComplete(boolean suppress)
    {
        m_suppressSetComplete = suppress;
    }

    /**
     * Parses the document and pushes its events.
     *
     * @throws IOException if the input cannot be read.
     * @throws TLException if the document is not well-formed (as a
     *         {@link WellFormedException}) or the output sequence fails.
     */
    public void parse()
        throws IOException, TLException
    {
        assert m_stream != null || m_reader != null : "XMLParser::parse(): no input.";

        final QNameTable nameTable = getNameTable();
        final OutputSequence out = m_outputSequence;
        String systemId = (m_documentURI != null) ? m_documentURI.toString() : null;
        XMLStreamReader reader = null;
        int depth = 0;
        // The buffer is emptied in case an earlier parse stopped while text was buffered.
        m_textLength = 0;
        try {
            // the input belongs to the caller: the StAX parser must not close it at the end
            XMLInputFactory factory = getFactory();
            if (m_reader != null) {
                reader = factory.createXMLStreamReader(systemId, new FilterReader(m_reader) {
                    public void close() {
                    }
                });
            } else {
                reader = factory.createXMLStreamReader(systemId, new FilterInputStream(m_stream) {
                    public void close() {
                    }
                });
            }

            // If creating the reader throws, the error is reported without any storeDocument
            // event.
            out.storeDocument(m_documentURI);
            // getVersion returns null when the document has no XML declaration.
            if (reader.getVersion() != null) {
                storeXMLDeclaration(reader);
            }

            while (reader.hasNext()) {
                int event = reader.next();
                switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    flushText(depth);
                    // The element is stored at depth; its namespaces and attributes are stored at
                    // depth + 1, and depth grows only afterwards.
                    out.storeElement(
                        toPrefix(reader.getPrefix()),
                        getName(nameTable, reader.getNamespaceURI(), reader.getLocalName()),
                        depth, null, false);
                    for (int i = 0, n = reader.getNamespaceCount(); i < n; i++) {
                        String uri = reader.getNamespaceURI(i);
                        out.storeNamespace(
                            toPrefix(reader.getNamespacePrefix(i)),
                            new CharString(uri != null ? uri : ""),
                            depth + 1, null, true);
                    }
                    for (int i = 0, n = reader.getAttributeCount(); i < n; i++) {
                        out.storeAttribute(
                            toPrefix(reader.getAttributePrefix(i)),
                            getName(nameTable, reader.getAttributeNamespace(i), reader.getAttributeLocalName(i)),
                            new CharString(reader.getAttributeValue(i)),
                            depth + 1, null, null, true);
                    }
                    depth++;
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    // Text inside the element is flushed at the inner depth before the depth
                    // drops.
                    flushText(depth);
                    depth--;
                    break;

                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.SPACE:
                    appendText(reader, false, depth);
                    break;

                case XMLStreamConstants.CDATA:
                    appendText(reader, true, depth);
                    break;

                case XMLStreamConstants.COMMENT:
                    flushText(depth);
                    out.storeComment(new CharString(reader.getText()), depth, true);
                    break;

                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    flushText(depth);
                    // The reader does not give the whitespace after the target, so a single space
                    // stands for it when there is data.
                    String data = reader.getPIData();
                    if (data == null) {
                        data = "";
                    }
                    out.storePI(
                        new CharString(reader.getPITarget()),
                        new CharString(data),
                        depth,
                        (data.length() > 0) ? CharArrayReference.SPACE : CharArrayReference.NULL_REFERENCE,
                        true);
                    break;

                case XMLStreamConstants.DTD:
                    String text = reader.getText();
                    if (text != null && text.startsWith("<!DOCTYPE")) {
                        // Only the name, the external identifier and the subset are known here;
                        // there is no markup. If the text cannot be split, no declaration is
                        // stored.
                        CharArrayReference[] parts = scanDocType(text.toCharArray());
                        if (parts != null) {
                            out.storeDocTypeDeclaration(parts[1], parts[3], parts[5], null, true);
                        }
                    }
                    break;

                case XMLStreamConstants.END_DOCUMENT:
                    flushText(depth);
                    break;

                default:
                    break;
                }
            }
        } catch (XMLStreamException e) {
            // This unwraps nested XMLStreamExceptions, stopping at a missing or self-referencing
            // cause, so that the IOException or TLException wrapped by resolve is rethrown as
            // itself.
            Throwable nested = e;
            while (nested instanceof XMLStreamException) {
                Throwable inner = ((XMLStreamException) nested).getNestedException();
                if (inner == null) {
                    inner = nested.getCause();
                }
                if (inner == null || inner == nested) {
                    break;
                }
                nested = inner;
            }
            if (nested instanceof TLException) {
                throw (TLException) nested;
            }
            // CharConversionException signals undecodable input, so it is reported as not
            // well-formed instead of as an I/O error.
            if (nested instanceof IOException && !(nested instanceof CharConversionException)) {
                throw (IOException) nested;
            }
            Location location = e.getLocation();
            String message = e.getMessage();
            if (message != null && message.indexOf("Message: ") >= 0) {
                // This drops the location prefix that some readers put before "Message: " (9
                // chars). For example, "ParseError at [row,col]:[3,7]\nMessage: X" becomes "X".
                message = message.substring(message.indexOf("Message: ") + 9);
            }
            reportError(
                message,
                (location != null) ? location.getLineNumber() : -1,
                (location != null) ? location.getColumnNumber() : -1,
                e);
        } finally {
            // Closing the reader leaves the caller's input open, because the wrapper's close does
            // nothing.
            m_textLength = 0;
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException e) {
                    // the input stream belongs to the caller
                }
            }
        }

        // This is skipped when an exception leaves parse, but still runs after an error the
        // context accepted.
        if (!m_suppressSetComplete) {
            out.setComplete();
        }
    }

    /**
     * Returns the name table that names are interned in: the context's, or
     * else the output sequence's, or else one of this parser's own.
     */
    protected QNameTable getNameTable()
    {
        QNameTable nameTable = (m_parserContext != null) ? m_parserContext.getNameTable() : null;
        if (nameTable == null) {
            nameTable = m_outputSequence.getNameTable();
        }
        if (nameTable == null) {
            // The parser's own table is created once and kept across parses.
            if (m_nameTable == null) {
                m_nameTable = new QNameTable();
            }
            nameTable = m_nameTable;
        }
        return nameTable;
    }

    /**
     * Reports a well-formedness error. The error is thrown unless the
     * context accepts it.
     *
     * @param message the description of the error.
     * @param line the line number, or -1.
     * @param column the column number, or -1.
     * @param cause the underlying exception, or <code>null</code>.
     * @throws WellFormedException
     */
    protected void reportError(String message, int line, int column, Throwable cause)
        throws WellFormedException
    {
        if (m_parserContext != null) {
            CharArrayReference track = m_parserContext.getOption(ParserOptions.TRACK_LINE_NUMBERS);
            // If the option is unset, line numbers are kept. Any value other than "true" or "1"
            // drops them to -1.
            if (track != null && !("true".equals(track.toString()) || "1".equals(track.toString()))) {
                line = -1;
                column = -1;
            }
        }
        WellFormedException exception = new WellFormedException(
            message,
            (m_documentURI != null) ? m_documentURI.toString() : null,
            line, column, cause);
        // When addMessage returns true, the context has taken the error and the caller returns
        // normally. Without a context the error is always thrown.
        if (m_parserContext == null || !m_parserContext.addMessage(FATAL, exception)) {
            throw exception;
        }
    }

    /**
     * Interns a name; an empty namespace URI means no namespace.
     */
    protected static QName getName(QNameTable nameTable, String namespaceURI, String localName)
    {
        return nameTable.get(
            (namespaceURI == null || namespaceURI.length() == 0) ? null : new CharString(namespaceURI),
            new CharString(localName));
    }

    /**
     * Splits the text of a document type declaration into its parts.
     *
     * @param chars the declaration, from <code>&lt;!DOCTYPE</code> to <code>&gt;</code>.
     * @return whitespace before the name, the name, whitespace before the
     *         external identifier, the external identifier (possibly
     *         empty), whitespace before the internal subset, the internal
     *         subset (or <code>null</code>), whitespace before the closing
     *         bracket; or <code>null</code> if the text is malformed.
     */
    protected static CharArrayReference[] scanDocType(char[] chars)
    {
        final int length = chars.length;
        // Only the length is checked; the caller ensures that the text starts with "<!DOCTYPE".
        int i = "<!DOCTYPE".length();
        if (length < i) {
            return null;
        }
        CharArrayReference[] parts = new CharArrayReference[7];

        int start = i;
        i = skipWhiteSpace(chars, i, length);
        parts[0] = new CharString(chars, start, i - start);

        start = i;
        while (i < length && !isWhiteSpace(chars[i]) && chars[i] != '[' && chars[i] != '>') {
            i++;
        }
        parts[1] = new CharString(chars, start, i - start);

        start = i;
        i = skipWhiteSpace(chars, i, length);
        int whiteSpaceEnd = i;
        // idEnd is the end of the last non-whitespace character of the external identifier, so
        // trailing whitespace goes into parts[4].
        int idEnd = i;
        // the external identifier: a keyword and one or two quoted literals
        while (i < length && chars[i] != '[' && chars[i] != '>') {
            char c = chars[i];
            if (c == '"' || c == '\'') {
                i++;
                while (i < length && chars[i] != c) {
                    i++;
                }
                i++;
                // An unterminated literal leaves i past the end; the final check then returns
                // null.
                idEnd = i;
            } else if (isWhiteSpace(c)) {
                i++;
            } else {
                i++;
                idEnd = i;
            }
        }
        if (idEnd == whiteSpaceEnd) {
            // no external identifier: all the whitespace goes before it
            parts[2] = new CharString(chars, start, whiteSpaceEnd - start);
            parts[3] = CharArrayReference.NULL_REFERENCE;
            parts[4] = CharArrayReference.NULL_REFERENCE;
        } else {
            parts[2] = new CharString(chars, start, whiteSpaceEnd - start);
            parts[3] = new CharString(chars, whiteSpaceEnd, idEnd - whiteSpaceEnd);
            parts[4] = new CharString(chars, idEnd, i - idEnd);
        }

        if (i < length && chars[i] == '[') {
            // For "<!DOCTYPE a SYSTEM \"a.dtd\" [ ]>" the parts are " ", "a", " ", the SYSTEM
            // literal, " ", " " and "".
            start = ++i;
            i = skipInternalSubset(chars, i, length);
            if (i >= length) {
                return null;
            }
            parts[5] = new CharString(chars, start, i - start);
            start = ++i;
            i = skipWhiteSpace(chars, i, length);
            parts[6] = new CharString(chars, start, i - start);
        } else {
            // With no internal subset, the whitespace before '>' is the last run found, so it
            // moves to parts[6]. For "<!DOCTYPE a >", parts[6] is " " and parts[2] is empty.
            parts[5] = null;
            if (idEnd == whiteSpaceEnd) {
                parts[6] = parts[2];
                parts[2] = CharArrayReference.NULL_REFERENCE;
            } else {
                parts[6] = parts[4];
                parts[4] = CharArrayReference.NULL_REFERENCE;
            }
        }
        if (i >= length || chars[i] != '>') {
            return null;
        }
        return parts;
    }

    /**
     * Returns the index of the <code>]</code> that ends an internal subset,
     * skipping literals, comments and processing instructions.
     */
    protected static int skipInternalSubset(char[] chars, int i, int length)
    {
        while (i < length && chars[i] != ']') {
            char c = chars[i];
            if (c == '"' || c == '\'') {
                i++;
                while (i < length && chars[i] != c) {
                    i++;
                }
                i++;
            } else if (startsWith(chars, i, length, "<!--")) {
                i = indexOf(chars, i + 4, length, "-->") + 3;
            } else if (startsWith(chars, i, length, "<?")) {
                i = indexOf(chars, i + 2, length, "?>") + 2;
            } else {
                i++;
            }
        }
        return Math.min(i, length);
    }

    /**
     * Returns <code>true</code> for the XML whitespace characters.
     */
    protected static boolean isWhiteSpace(char c)
    {
        // These are the four XML whitespace characters; other Unicode spaces are content.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /**
     * Returns the index of the first non-whitespace character from <code>i</code>.
     */
    protected static int skipWhiteSpace(char[] chars, int i, int length)
    {
        while (i < length && isWhiteSpace(chars[i])) {
            i++;
        }
        return i;
    }

    /**
     * Returns <code>true</code> if the characters at <code>i</code> are <code>s</code>.
     */
    protected static boolean startsWith(char[] chars, int i, int length, String s)
    {
        // The bounds check comes first, so a match near the end never reads past length.
        if (i + s.length() > length) {
            return false;
        }
        for (int j = 0; j < s.length(); j++) {
            if (chars[i + j] != s.charAt(j)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the index of <code>s</code> from <code>i</code>, or <code>length</code>.
     */
    protected static int indexOf(char[] chars, int i, int length, String s)
    {
        for (; i < length; i++) {
            if (startsWith(chars, i, length, s)) {
                return i;
            }
        }
        // Not found is signalled by returning length, so callers test with >= length, not < 0.
        return length;
    }

    /**
     * Stores the XML declaration of the document being read.
     */
    private void storeXMLDeclaration(XMLStreamReader reader)
        throws TLException
    {
        String version = reader.getVersion();
        String encoding = reader.getCharacterEncodingScheme();
        String standalone = reader.standaloneSet() ? (reader.isStandalone() ? "yes" : "no") : null;

        // The reader does not give the original text, so the declaration is rebuilt with double
        // quotes and single spaces.
        StringBuilder literal = new StringBuilder("<?xml version=\"").append(version).append('"');
        if (encoding != null) {
            literal.append(" encoding=\"").append(encoding).append('"');
        }
        if (standalone != null) {
            literal.append(" standalone=\"").append(standalone).append('"');
        }
        literal.append("?>");

        m_outputSequence.storeXMLDeclaration(
            new CharString(version),
            (encoding != null) ? new CharString(encoding) : null,
            (standalone != null) ? new CharString(standalone) : null,
            new CharString(literal.toString()));
    }

    /**
     * Buffers character content, so that adjacent chunks become one event.
     */
    private void appendText(XMLStreamReader reader, boolean isCData, int depth)
        throws TLException
    {
        // Text and CDATA are never merged, so the kind changing flushes the buffer.
        if (m_textLength > 0 && m_isCData != isCData) {
            flushText(depth);
        }
        m_isCData = isCData;
        int length = reader.getTextLength();
        if (m_textLength + length > m_text.length) {
            // The buffer doubles or grows to the exact need: 200 buffered plus 400 new gives
            // max(512, 600) = 600.
            char[] text = new char[Math.max(m_text.length * 2, m_textLength + length)];
            System.arraycopy(m_text, 0, text, 0, m_textLength);
            m_text = text;
        }
        // The reader's character array is only valid until the next call to next(), so it is
        // copied at once.
        System.arraycopy(reader.getTextCharacters(), reader.getTextStart(), m_text, m_textLength, length);
        m_textLength += length;
    }

    /**
     * Stores the buffered character content.
     */
    private void flushText(int depth)
        throws TLException
    {
        if (m_textLength > 0) {
            // consumers may hold on to the text, so each event gets its own copy
            CharString text = new CharString(m_text, 0, m_textLength);
            // The count is reset before storing, so a store that throws leaves nothing buffered.
            m_textLength = 0;
            if (m_isCData) {
                m_outputSequence.storeCData(text, depth, true);
            } else {
                m_outputSequence.storeText(text, depth, true);
            }
        }
    }

    /**
     * Returns a prefix reference, or <code>null</code> for no prefix.
     */
    private static CharArrayReference toPrefix(String prefix)
    {
        return (prefix == null || prefix.length() == 0) ? null : new CharString(prefix);
    }

    /**
     * Returns the reader factory, configured to resolve entities through the context.
     */
    private XMLInputFactory getFactory()
    {
        if (m_factory == null) {
            m_factory = XMLInputFactory.newInstance();
            m_factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
            // Coalescing is off, so the reader reports CDATA separately; appendText merges
            // adjacent chunks of the same kind.
            m_factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
            m_factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
            try {
                m_factory.setProperty("http://java.sun.com/xml/stream/properties/report-cdata-event", Boolean.TRUE);
            } catch (IllegalArgumentException e) {
                // CDATA sections are then reported as text
            }
            m_factory.setXMLResolver(new XMLResolver() {
                public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace)
                    throws XMLStreamException
                {
                    return resolve(systemID, baseURI);
                }
            });
        }
        return m_factory;
    }

    /**
     * Opens an external entity or DTD through the context.
     */
    private Object resolve(String systemID, String baseURI)
        throws XMLStreamException
    {
        if (m_parserContext == null) {
            // without a context, external entities and DTDs are read as empty
            return new ByteArrayInputStream(new byte[0]);
        }
        if (systemID == null) {
            return null;
        }
        String uri = systemID;
        try {
            if (baseURI != null) {
                // A relative system identifier is resolved against the base URI. A URI that cannot
                // be parsed is used as given.
                uri = new URI(baseURI).resolve(new URI(systemID)).toString();
            }
        } catch (URISyntaxException e) {
            uri = systemID;
        } catch (IllegalArgumentException e) {
            uri = systemID;
        }
        try {
            return m_parserContext.read(new CharString(uri));
        } catch (IOException e) {
            // Failures are wrapped in XMLStreamException; parse unwraps them and rethrows the
            // original.
            throw new XMLStreamException(e.getMessage(), e);
        } catch (TLException e) {
            throw new XMLStreamException(e.getMessage(), e);
        }
    }
}
