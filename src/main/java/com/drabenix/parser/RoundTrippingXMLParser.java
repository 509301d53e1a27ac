/*
 * Reads the whole input into a char array and walks it with one cursor, m_pos, recognising the XML
 * declaration, document type declaration, comments, CDATA sections, processing instructions, tags
 * and text, and pushes each as an event on the output sequence with the markup needed to write it
 * back unchanged. Open element names sit on a list whose size is the current depth, and namespace
 * bindings sit in a PrefixMapping keyed by depth, which is unwound when an element closes.
 * References are expanded from the five built-in entities, character references and internal
 * general entities read from the internal subset. Well-formedness errors travel as a private
 * SyntaxError holding a char offset, which parse turns into a line and column before reporting.
 */
package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class <code>RoundTrippingXMLParser</code> is an {@link XMLParser}
 * that keeps the markup of a document, so that the document can be
 * written again as it was read: the XML declaration as written, the
 * whitespace of the document type declaration ({@link DocTypeMarkup}),
 * the quotes and whitespace of attributes ({@link AttributeMarkup}),
 * whitespace before the end of start tags and outside the root element
 * (<code>storeWhiteSpace</code>), and empty-element tags (stored as nil
 * elements).
 */
public class RoundTrippingXMLParser
    extends XMLParser
{
    /** The characters of the document. */
    private char[] m_chars;

    /** The number of characters of the document. */
    private int m_length;

    /** The current position. */
    private int m_pos;

    /** The internal general entities: name to replacement text. */
    private Map m_entities;

    /** The number of entity expansions in the document. */
    private int m_expansions;

    /** The namespace bindings in scope. */
    private PrefixMapping m_scope;

    /** The qualified names of the open elements. */
    private List m_openElements;

    /** The name table. */
    private QNameTable m_table;

    /**
     * Creates a parser.
     *
     * @param outputSequence the receiver of the events.
     * @param parserContext the context.
     */
    public RoundTrippingXMLParser(OutputSequence outputSequence, ParserContext parserContext)
    {
        super(outputSequence, parserContext);
    }

    /**
     * Parses the document and pushes its events with their markup.
     *
     * @throws IOException if the input cannot be read.
     * @throws TLException if the document is not well-formed (as a
     *         {@link WellFormedException}) or the output sequence fails.
     */
    public void parse()
        throws IOException, TLException
    {
        // One of m_stream and m_reader must be set before parse; when both are, readInput uses the
        // reader.
        assert m_stream != null || m_reader != null : "RoundTrippingXMLParser::parse(): no input.";

        // Must run first: every later step reads m_chars and is bounded by m_length, which only
        // readInput sets.
        readInput();
        m_pos = 0;
        // Per-document state is rebuilt on each call, so entities, the expansion count, bindings
        // and open elements from an earlier parse never leak into this one.
        m_entities = new HashMap();
        m_expansions = 0;
        m_scope = new PrefixMapping();
        m_openElements = new ArrayList();
        m_table = getNameTable();
        try {
            // The document event goes out before any content event, so receivers see it first.
            m_outputSequence.storeDocument(m_documentURI);
            parseDocument();
        } catch (SyntaxError e) {
            int line = 1;
            int column = 1;
            for (int i = 0; i < e.m_position && i < m_length; i++) {
                if (m_chars[i] == '\n') {
                    line++;
                    column = 1;
                } else {
                    column++;
                }
            }
            reportError(e.getMessage(), line, column, null);
        } finally {
            // Runs on every exit, including a propagating IOException or TLException, so the
            // buffers are dropped either way; m_table is kept.
            m_chars = null;
            m_entities = null;
            m_scope = null;
            m_openElements = null;
        }
        // Reached after a normal parse or a reported syntax error, but not when a TLException
        // leaves the try block.
        if (!m_suppressSetComplete) {
            m_outputSequence.setComplete();
        }
    }

    /**
     * Reads the events of the whole document.
     */
    private void parseDocument()
        throws TLException, SyntaxError
    {
        final OutputSequence out = m_outputSequence;
        boolean hasRoot = false;
        StringBuilder text = new StringBuilder();

        // The declaration is only recognised at offset 0 and needs whitespace after "<?xml", so
        // "<?xml-stylesheet ...?>" falls through to parsePI; the m_length check keeps the index of
        // m_chars[5] in range.
        if (startsWith("<?xml") && m_length > 5 && isWhiteSpace(m_chars[5])) {
            parseXMLDeclaration();
        }

        while (m_pos < m_length) {
            // The number of open elements is the depth passed to every event stored in this pass.
            int depth = m_openElements.size();
            char c = m_chars[m_pos];

            if (c != '<') {
                // Outside the root only whitespace may appear as text; it is stored as whitespace
                // at depth 0 so the layout around the root survives the round trip.
                if (depth == 0) {
                    int start = m_pos;
                    m_pos = skipWhiteSpace(m_chars, m_pos, m_length);
                    if (m_pos == start) {
                        throw new SyntaxError("Content is not allowed outside the root element.", m_pos);
                    }
                    out.storeWhiteSpace(new CharString(m_chars, start, m_pos - start), 0, true);
                    continue;
                }
                // A text event holds the run up to the next '<' with references replaced and line
                // ends normalised: "\r\n" and a lone '\r' both become '\n'. For "a&amp;b\r\nc" the
                // stored text is "a&b\nc".
                text.setLength(0);
                while (m_pos < m_length && m_chars[m_pos] != '<') {
                    if (m_chars[m_pos] == '&') {
                        parseReference(text, 0);
                    } else if (m_chars[m_pos] == '\r') {
                        text.append('\n');
                        m_pos++;
                        if (m_pos < m_length && m_chars[m_pos] == '\n') {
                            m_pos++;
                        }
                    } else {
                        text.append(m_chars[m_pos++]);
                    }
                }
                out.storeText(new CharString(text.toString()), depth, true);
            } else if (startsWith("<!--")) {
                // The comment body lies between "<!--" and "-->"; find throws when the end is
                // missing, so end is always a real index.
                int end = find("-->", m_pos + 4);
                out.storeComment(new CharString(m_chars, m_pos + 4, end - m_pos - 4), depth, true);
                m_pos = end + 3;
            } else if (startsWith("<![CDATA[")) {
                // CDATA content is stored raw, with no reference expansion or line-end
                // normalisation.
                if (depth == 0) {
                    throw new SyntaxError("A CDATA section is not allowed outside the root element.", m_pos);
                }
                int end = find("]]>", m_pos + 9);
                out.storeCData(new CharString(m_chars, m_pos + 9, end - m_pos - 9), depth, true);
                m_pos = end + 3;
            } else if (startsWith("<?")) {
                parsePI(depth);
            } else if (startsWith("<!DOCTYPE")) {
                // hasRoot is only set by the first start tag, so a doctype must come before the
                // root and cannot appear inside any element.
                if (hasRoot || depth > 0) {
                    throw new SyntaxError("The document type declaration must come before the root element.", m_pos);
                }
                parseDocType();
            } else if (startsWith("</")) {
                parseEndTag();
            } else {
                // A second start tag at depth 0 after the root has closed is rejected, which keeps
                // the document to one root.
                if (depth == 0 && hasRoot) {
                    throw new SyntaxError("The markup after the root element must be well-formed.", m_pos);
                }
                hasRoot = true;
                parseStartTag(depth);
            }
        }

        // Any element still open at end of input is an error, reported at m_length with the
        // innermost open name.
        if (!m_openElements.isEmpty()) {
            throw new SyntaxError(
                "The element type \"" + m_openElements.get(m_openElements.size() - 1)
                    + "\" must be terminated by the matching end-tag.",
                m_length);
        }
        // Covers input holding only whitespace, comments, PIs or a doctype.
        if (!hasRoot) {
            throw new SyntaxError("The document has no root element.", m_length);
        }
    }

    /**
     * Reads the XML declaration and stores it as written.
     */
    private void parseXMLDeclaration()
        throws TLException, SyntaxError
    {
        // The declaration text runs through "?>" and is passed verbatim as the last argument, so
        // quotes and spacing can be written back exactly.
        int end = find("?>", m_pos);
        String declaration = new String(m_chars, m_pos, end + 2 - m_pos);
        // version is required; encoding and standalone are optional and passed on as null when
        // absent.
        String version = pseudoAttribute(declaration, "version");
        if (version == null) {
            throw new SyntaxError("The version is required in the XML declaration.", m_pos);
        }
        String encoding = pseudoAttribute(declaration, "encoding");
        String standalone = pseudoAttribute(declaration, "standalone");
        m_outputSequence.storeXMLDeclaration(
            new CharString(version),
            (encoding != null) ? new CharString(encoding) : null,
            (standalone != null) ? new CharString(standalone) : null,
            new CharString(declaration));
        m_pos = end + 2;
    }

    /**
     * Reads a document type declaration and the internal entities it declares.
     */
    private void parseDocType()
        throws TLException, SyntaxError
    {
        int start = m_pos;
        // Starts after "<!DOCTYPE" (nine chars) and looks for the closing '>' outside quoted
        // literals and the internal subset, so a '>' inside either does not end the declaration.
        int i = m_pos + 9;
        while (i < m_length && m_chars[i] != '>') {
            char c = m_chars[i];
            if (c == '"' || c == '\'') {
                i++;
                // An unterminated quote runs i to m_length, which the check after the loop
                // reports.
                while (i < m_length && m_chars[i] != c) {
                    i++;
                }
                i++;
            } else if (c == '[') {
                int subsetStart = i + 1;
                // Entities are read from the subset's first char up to the index returned, and i
                // then steps one past that index.
                i = skipInternalSubset(m_chars, subsetStart, m_length);
                readEntities(subsetStart, i);
                i++;
            } else {
                i++;
            }
        }
        if (i >= m_length) {
            throw new SyntaxError("The document type declaration is not terminated.", start);
        }
        // The copy covers the whole declaration from '<' through '>' and is handed to scanDocType
        // on its own.
        char[] declaration = new char[i + 1 - start];
        System.arraycopy(m_chars, start, declaration, 0, declaration.length);
        CharArrayReference[] parts = scanDocType(declaration);
        // A null result or an empty parts[1] is rejected. parts[1], parts[3] and parts[5] go out
        // as the declaration's values, while the even-indexed parts make up its DocTypeMarkup.
        if (parts == null || parts[1].length() == 0) {
            throw new SyntaxError("The document type declaration is malformed.", start);
        }
        m_outputSequence.storeDocTypeDeclaration(
            parts[1],
            parts[3],
            parts[5],
            new DocTypeMarkup(parts[0], parts[2], parts[4], parts[6]),
            true);
        m_pos = i + 1;
    }

    /**
     * Records the internal general entities declared in the internal subset.
     */
    private void readEntities(int start, int end)
    {
        // Each "<!ENTITY" in the range is examined. Parameter entities (a '%' after the keyword)
        // are skipped, and only a value that opens with a quote is stored, so a declaration whose
        // value does not start with a quote records nothing. For <!ENTITY e "x&amp;y">, "e" maps
        // to the raw text x&amp;y, expanded only when referenced.
        int i = start;
        while ((i = indexOf(m_chars, i, end, "<!ENTITY")) < end) {
            i = skipWhiteSpace(m_chars, i + 8, end);
            if (i >= end || m_chars[i] == '%') {
                continue;
            }
            int nameStart = i;
            while (i < end && !isWhiteSpace(m_chars[i])) {
                i++;
            }
            String name = new String(m_chars, nameStart, i - nameStart);
            i = skipWhiteSpace(m_chars, i, end);
            if (i < end && (m_chars[i] == '"' || m_chars[i] == '\'')) {
                char quote = m_chars[i];
                int valueStart = ++i;
                while (i < end && m_chars[i] != quote) {
                    i++;
                }
                // When a name is declared twice, the first declaration is the one kept.
                if (!m_entities.containsKey(name)) {
                    m_entities.put(name, new String(m_chars, valueStart, i - valueStart));
                }
            }
        }
    }

    /**
     * Reads a processing instruction with the whitespace after its target.
     */
    private void parsePI(int depth)
        throws TLException, SyntaxError
    {
        // The target runs up to whitespace or "?>". The whitespace between target and data goes
        // out as separate markup, so for "<?pi   data?>" the target is "pi", the markup three
        // spaces and the data "data".
        int i = m_pos + 2;
        int targetStart = i;
        while (i < m_length && !isWhiteSpace(m_chars[i]) && !startsWith(m_chars, i, m_length, "?>")) {
            i++;
        }
        if (i == targetStart) {
            throw new SyntaxError("A processing instruction must have a target.", m_pos);
        }
        CharArrayReference target = new CharString(m_chars, targetStart, i - targetStart);
        // A target of "xml" in any letter case is rejected here, since a real declaration is only
        // accepted at offset 0.
        if (target.toString().equalsIgnoreCase("xml")) {
            throw new SyntaxError("The XML declaration must be at the start of the document.", m_pos);
        }
        int markupStart = i;
        i = skipWhiteSpace(m_chars, i, m_length);
        int end = find("?>", i);
        m_outputSequence.storePI(
            target,
            new CharString(m_chars, i, end - i),
            depth,
            new CharString(m_chars, markupStart, i - markupStart),
            true);
        m_pos = end + 2;
    }

    /**
     * Reads an end tag.
     */
    private void parseEndTag()
        throws SyntaxError
    {
        // The end-tag name runs up to whitespace or '>'; whitespace before '>' is allowed,
        // anything else is an error.
        int i = m_pos + 2;
        int nameStart = i;
        while (i < m_length && !isWhiteSpace(m_chars[i]) && m_chars[i] != '>') {
            i++;
        }
        String name = new String(m_chars, nameStart, i - nameStart);
        i = skipWhiteSpace(m_chars, i, m_length);
        if (i >= m_length || m_chars[i] != '>') {
            throw new SyntaxError("The end-tag for element type \"" + name + "\" must end with a '>' delimiter.", m_pos);
        }
        int depth = m_openElements.size();
        // The name must equal the innermost open name as a string, prefix included, so "</p:a>"
        // never closes "<q:a>" even when both prefixes bind the same URI.
        if (depth == 0 || !name.equals(m_openElements.get(depth - 1))) {
            throw new SyntaxError(
                (depth == 0)
                    ? "The end-tag \"" + name + "\" has no start-tag."
                    : "The element type \"" + m_openElements.get(depth - 1)
                        + "\" must be terminated by the matching end-tag \"</"
                        + m_openElements.get(depth - 1) + ">\".",
                m_pos);
        }
        m_openElements.remove(depth - 1);
        // depth here is the list size before removal, which is the same level parseStartTag used
        // for this element's bindings (its own depth plus one), so exactly those bindings are
        // dropped.
        m_scope.unwind(null, depth);
        m_pos = i + 1;
    }

    /**
     * Reads a start tag or an empty-element tag with its attributes.
     */
    private void parseStartTag(int depth)
        throws TLException, SyntaxError
    {
        final int tagStart = m_pos;
        int i = m_pos + 1;
        int nameStart = i;
        // The element name ends at whitespace, '>' or '/'. An empty name, as in "< a>", is an
        // error.
        while (i < m_length && !isWhiteSpace(m_chars[i]) && m_chars[i] != '>' && m_chars[i] != '/') {
            i++;
        }
        if (i == nameStart) {
            throw new SyntaxError("The markup must start with a name.", m_pos);
        }
        String elementName = new String(m_chars, nameStart, i - nameStart);

        List namespaces = new ArrayList();
        List attributes = new ArrayList();
        CharArrayReference trailingWhiteSpace;
        boolean isEmpty;
        StringBuilder value = new StringBuilder();

        // Each pass reads either the end of the tag or one attribute. Every attribute must be
        // preceded by whitespace, and that whitespace, the whitespace around '=' and the quote
        // char are kept for AttributeMarkup.
        while (true) {
            int wsStart = i;
            i = skipWhiteSpace(m_chars, i, m_length);
            if (i >= m_length) {
                throw new SyntaxError("The start-tag of element type \"" + elementName + "\" is not terminated.", tagStart);
            }
            if (m_chars[i] == '>' || startsWith(m_chars, i, m_length, "/>")) {
                // Whitespace before '>' or "/>" is kept apart from the attribute before it, so "<a
                // x='1' />" writes back with its space.
                trailingWhiteSpace = new CharString(m_chars, wsStart, i - wsStart);
                isEmpty = m_chars[i] == '/';
                i += isEmpty ? 2 : 1;
                break;
            }
            if (i == wsStart) {
                throw new SyntaxError("Element type \"" + elementName + "\" must be followed by attributes, '>' or '/>'.", i);
            }
            CharArrayReference whiteSpaceBeforeName = new CharString(m_chars, wsStart, i - wsStart);
            int attrStart = i;
            while (i < m_length && !isWhiteSpace(m_chars[i]) && m_chars[i] != '=' && m_chars[i] != '>' && m_chars[i] != '/') {
                i++;
            }
            String attrName = new String(m_chars, attrStart, i - attrStart);
            int eqStart = i;
            i = skipWhiteSpace(m_chars, i, m_length);
            if (attrName.length() == 0 || i >= m_length || m_chars[i] != '=') {
                throw new SyntaxError("Attribute name \"" + attrName + "\" must be followed by the '=' character.", i);
            }
            CharArrayReference whiteSpaceBeforeEquals = new CharString(m_chars, eqStart, i - eqStart);
            int afterEq = ++i;
            i = skipWhiteSpace(m_chars, i, m_length);
            CharArrayReference whiteSpaceAfterEquals = new CharString(m_chars, afterEq, i - afterEq);
            if (i >= m_length || (m_chars[i] != '"' && m_chars[i] != '\'')) {
                throw new SyntaxError("The value of attribute \"" + attrName + "\" must be quoted.", i);
            }
            char quote = m_chars[i++];
            value.setLength(0);
            // The value is scanned with m_pos because parseReference reads and advances m_pos; i
            // is taken back from m_pos once the closing quote is found.
            m_pos = i;
            while (m_pos < m_length && m_chars[m_pos] != quote) {
                char c = m_chars[m_pos];
                if (c == '<') {
                    throw new SyntaxError("The value of attribute \"" + attrName + "\" must not contain '<'.", m_pos);
                } else if (c == '&') {
                    parseReference(value, 0);
                } else if (c == '\r') {
                    value.append(' ');
                    m_pos++;
                    if (m_pos < m_length && m_chars[m_pos] == '\n') {
                        m_pos++;
                    }
                } else {
                    value.append(isWhiteSpace(c) ? ' ' : c);
                    m_pos++;
                }
            }
            if (m_pos >= m_length) {
                // An unterminated value is reported at the value's first char rather than at end
                // of input.
                throw new SyntaxError("The value of attribute \"" + attrName + "\" is not terminated.", i);
            }
            i = m_pos + 1;

            AttributeMarkup markup = new AttributeMarkup(quote, whiteSpaceBeforeName, whiteSpaceBeforeEquals, whiteSpaceAfterEquals);
            CharArrayReference attrValue = new CharString(value.toString());
            // Namespace declarations are kept apart from ordinary attributes. "xmlns:p" yields
            // prefix "p" from substring(6), and plain "xmlns" yields a null prefix. An empty value
            // binds null, which undeclares the prefix.
            if (attrName.equals("xmlns") || attrName.startsWith("xmlns:")) {
                CharArrayReference prefix = attrName.length() > 5 ? new CharString(attrName.substring(6)) : null;
                namespaces.add(new Object[] { prefix, attrValue, markup });
                // Bindings are put while the tag is still being read, before any name is resolved,
                // so in <p:a xmlns:p="u"> the element's own prefix resolves to "u".
                m_scope.put(prefix, (attrValue.length() > 0) ? attrValue : null, depth + 1);
            } else {
                attributes.add(new Object[] { attrName, attrValue, markup });
            }
        }
        m_pos = i;

        final OutputSequence out = m_outputSequence;
        int colon = elementName.indexOf(':');
        // colon > 0 means a name with a leading colon is taken as unprefixed.
        CharArrayReference elementPrefix = (colon > 0) ? new CharString(elementName.substring(0, colon)) : null;
        // Events go out in a fixed order: the element at its depth, then its namespaces and its
        // attributes at depth + 1, then any trailing whitespace. isEmpty marks an empty-element
        // tag so it can be written back in that form.
        out.storeElement(elementPrefix, resolveName(elementName, true, tagStart), depth, null, isEmpty);
        for (int n = 0; n < namespaces.size(); n++) {
            Object[] namespace = (Object[]) namespaces.get(n);
            out.storeNamespace(
                (CharArrayReference) namespace[0],
                (CharArrayReference) namespace[1],
                depth + 1,
                (AttributeMarkup) namespace[2],
                true);
        }
        for (int n = 0; n < attributes.size(); n++) {
            Object[] attribute = (Object[]) attributes.get(n);
            String attrName = (String) attribute[0];
            colon = attrName.indexOf(':');
            out.storeAttribute(
                (colon > 0) ? new CharString(attrName.substring(0, colon)) : null,
                resolveName(attrName, false, tagStart),
                (CharArrayReference) attribute[1],
                depth + 1,
                null,
                (AttributeMarkup) attribute[2],
                true);
        }
        if (trailingWhiteSpace.length() > 0) {
            out.storeWhiteSpace(trailingWhiteSpace, depth + 1, true);
        }

        // An empty-element tag never goes on the open list, so its bindings are dropped at once;
        // otherwise the name is pushed and the matching end tag unwinds them.
        if (isEmpty) {
            m_scope.unwind(null, depth + 1);
        } else {
            m_openElements.add(elementName);
        }
    }

    /**
     * Resolves a qualified name against the namespaces in scope.
     *
     * @param name the qualified name.
     * @param isElement <code>true</code> if the default namespace applies.
     * @param position the position for error reports.
     */
    private QName resolveName(String name, boolean isElement, int position)
        throws SyntaxError
    {
        // A prefixed name needs a bound prefix or it is an error. An unprefixed element takes the
        // default namespace, and an unprefixed attribute takes none. An empty URI is treated as no
        // namespace. With xmlns="u", element "a" resolves to ("u", "a") but attribute "a" resolves
        // to (null, "a").
        int colon = name.indexOf(':');
        CharArrayReference namespaceURI = null;
        String localName = name;
        if (colon > 0) {
            CharArrayReference prefix = new CharString(name.substring(0, colon));
            namespaceURI = m_scope.get(prefix);
            if (namespaceURI == null) {
                throw new SyntaxError("The prefix \"" + prefix + "\" of \"" + name + "\" is not bound.", position);
            }
            localName = name.substring(colon + 1);
        } else if (isElement) {
            namespaceURI = m_scope.get(null);
        }
        return m_table.get(
            (namespaceURI != null && namespaceURI.length() > 0) ? namespaceURI : null,
            new CharString(localName));
    }

    /**
     * Reads a character or entity reference at the current position and
     * appends its replacement text.
     *
     * @param buffer the buffer the replacement is appended to.
     * @param level the nesting level of entity replacement.
     */
    private void parseReference(StringBuilder buffer, int level)
        throws SyntaxError
    {
        // Looks up to 64 chars past '&' for the ';'. For "&amp;" at offset s, end becomes s + 4,
        // the name is "amp" and m_pos moves to s + 5, past the ';'.
        int start = m_pos;
        int end = start + 1;
        while (end < m_length && m_chars[end] != ';' && end - start < 64) {
            end++;
        }
        if (end >= m_length || m_chars[end] != ';') {
            throw new SyntaxError("The reference must end with the ';' delimiter.", start);
        }
        m_pos = end + 1;
        appendReference(new String(m_chars, start + 1, end - start - 1), buffer, level, start);
    }

    /**
     * Appends the replacement text of a reference (without '&amp;' and ';').
     */
    private void appendReference(String name, StringBuilder buffer, int level, int position)
        throws SyntaxError
    {
        // "#x" is read in base 16 and "#" alone in base 10, so "#x2F" gives 47. A malformed number
        // or an out-of-range code point throws a RuntimeException, which becomes a SyntaxError;
        // "#X" with a capital X fails the decimal parse.
        if (name.startsWith("#")) {
            try {
                int codePoint = name.startsWith("#x")
                    ? Integer.parseInt(name.substring(2), 16)
                    : Integer.parseInt(name.substring(1));
                buffer.appendCodePoint(codePoint);
            } catch (RuntimeException e) {
                throw new SyntaxError("The character reference \"&" + name + ";\" is invalid.", position);
            }
        } else if (name.equals("lt")) {
            buffer.append('<');
        } else if (name.equals("gt")) {
            buffer.append('>');
        } else if (name.equals("amp")) {
            buffer.append('&');
        } else if (name.equals("apos")) {
            buffer.append('\'');
        } else if (name.equals("quot")) {
            buffer.append('"');
        } else {
            // An undeclared name and a nesting level past 16 give the same error, which bounds
            // recursive replacement.
            String replacement = (String) m_entities.get(name);
            if (replacement == null || level > 16) {
                throw new SyntaxError("The entity \"" + name + "\" was referenced, but not declared.", position);
            }
            // the JDK's limit, which counts the document as the first expansion
            if (++m_expansions >= 64000) {
                throw new SyntaxError("JAXP00010001: The parser has encountered more than \"64000\" entity expansions in this document; this is the limit imposed by the JDK.", position);
            }
            // Each '&' with a later ';' in the replacement is expanded recursively at level + 1,
            // and i jumps to that ';'. A '&' with no later ';' stays literal. For the replacement
            // "x&amp;y" the buffer gets "x&y".
            for (int i = 0; i < replacement.length(); i++) {
                char c = replacement.charAt(i);
                int semicolon = replacement.indexOf(';', i);
                if (c == '&' && semicolon > i) {
                    appendReference(replacement.substring(i + 1, semicolon), buffer, level + 1, position);
                    i = semicolon;
                } else {
                    buffer.append(c);
                }
            }
        }
    }

    /**
     * Returns the value of a pseudo-attribute of the XML declaration, or <code>null</code>.
     */
    private static String pseudoAttribute(String declaration, String name)
    {
        // Accepts an occurrence of the name only at index 0 or after whitespace, so a name that
        // appears inside another word is passed over. The value is read from the first char after
        // '=' and optional whitespace, taken as the quote, up to its next occurrence; for
        // encoding='UTF-8' it returns UTF-8. Missing parts give null.
        int i = declaration.indexOf(name);
        while (i > 0 && !isWhiteSpace(declaration.charAt(i - 1))) {
            i = declaration.indexOf(name, i + 1);
        }
        if (i < 0) {
            return null;
        }
        i = declaration.indexOf('=', i);
        if (i < 0) {
            return null;
        }
        i++;
        while (i < declaration.length() && isWhiteSpace(declaration.charAt(i))) {
            i++;
        }
        if (i >= declaration.length()) {
            return null;
        }
        char quote = declaration.charAt(i);
        int end = declaration.indexOf(quote, i + 1);
        return (end < 0) ? null : declaration.substring(i + 1, end);
    }

    /**
     * Returns <code>true</code> if the characters at the current position are <code>s</code>.
     */
    private boolean startsWith(String s)
    {
        return startsWith(m_chars, m_pos, m_length, s);
    }

    /**
     * Returns the index of <code>s</code> from <code>i</code>.
     *
     * @throws SyntaxError if it does not occur.
     */
    private int find(String s, int i)
        throws SyntaxError
    {
        // An index at or past m_length counts as not found. The error points at m_pos, the start
        // of the construct being read, not at i.
        int index = indexOf(m_chars, i, m_length, s);
        if (index >= m_length) {
            throw new SyntaxError("The markup is not terminated by \"" + s + "\".", m_pos);
        }
        return index;
    }

    /**
     * Reads the whole input into <code>m_chars</code>, detecting the
     * encoding of a stream from its byte order mark or XML declaration.
     */
    private void readInput()
        throws IOException
    {
        // A reader is read as is. Stream bytes are decoded by priority: a UTF-8 byte order mark (3
        // bytes skipped), a UTF-16 byte order mark (2 bytes skipped), a 0 byte beside '<' for
        // UTF-16 without a mark, and otherwise the encoding declared in the first 200 bytes, read
        // as ISO-8859-1. UTF-8 is the default.
        Reader reader = m_reader;
        if (reader == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = m_stream.read(buffer); n >= 0; n = m_stream.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            int skip = 0;
            String encoding = "UTF-8";
            if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
                skip = 3;
            } else if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
                skip = 2;
                encoding = "UTF-16BE";
            } else if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
                skip = 2;
                encoding = "UTF-16LE";
            } else if (data.length >= 2 && data[0] == 0 && data[1] == '<') {
                encoding = "UTF-16BE";
            } else if (data.length >= 2 && data[0] == '<' && data[1] == 0) {
                encoding = "UTF-16LE";
            } else {
                String head = new String(data, 0, Math.min(data.length, 200), "ISO-8859-1");
                if (head.startsWith("<?xml")) {
                    int end = head.indexOf("?>");
                    String declared = pseudoAttribute((end > 0) ? head.substring(0, end) : head, "encoding");
                    if (declared != null) {
                        encoding = declared;
                    }
                }
            }
            try {
                m_chars = new String(data, skip, data.length - skip, encoding).toCharArray();
            } catch (UnsupportedEncodingException e) {
                m_chars = new String(data, skip, data.length - skip, "UTF-8").toCharArray();
            }
        } else {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
                text.append(buffer, 0, n);
            }
            m_chars = text.toString().toCharArray();
        }
        // Every bounds check in the parser relies on this length, so it is set for both input
        // paths.
        m_length = m_chars.length;
    }

    /**
     * A well-formedness error found by the tokenizer.
     */
    private static final class SyntaxError
        extends Exception
    {
        /** The position of the error. */
        final int m_position;

        /**
         * position is a char offset into m_chars, or m_length for errors found at end of input,
         * which parse converts to a line and column.
         */
        SyntaxError(String message, int position)
        {
            super(message);
            m_position = position;
        }
    }
}
