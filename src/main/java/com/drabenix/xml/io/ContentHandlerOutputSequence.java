package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The class <code>ContentHandlerOutputSequence</code> turns
 * {@link OutputSequence} events into SAX events for a
 * <code>ContentHandler</code>. Comments and CDATA sections are reported
 * too if the handler is also a <code>LexicalHandler</code>.
 */
public class ContentHandlerOutputSequence
    extends AbstractOutputSequence
{
    /** The receiver of the SAX events. */
    private final ContentHandler m_contentHandler;

    /** The handler as a lexical handler, or <code>null</code>. */
    private final LexicalHandler m_lexicalHandler;

    /** The open elements, innermost last. */
    private final List m_elements = new ArrayList();

    /** The element whose start tag waits for its attributes, or <code>null</code>. */
    private Element m_pending;

    /** The attributes of the pending element. */
    private final AttributesImpl m_attributes = new AttributesImpl();

    /** A value delivered in fragments. */
    private final StringBuilder m_value = new StringBuilder();

    /** <code>true</code> while a CDATA section is open. */
    private boolean m_isCData;

    /** <code>true</code> once <code>startDocument</code> has been sent. */
    private boolean m_isStarted;

    /**
     * Creates a sequence that reports to a content handler.
     *
     * @param contentHandler the content handler.
     */
    public ContentHandlerOutputSequence(ContentHandler contentHandler)
    {
        // Checked only with assertions enabled; otherwise a null handler fails on the first event,
        // when close() calls startDocument.
        assert contentHandler != null : "ContentHandlerOutputSequence(): contentHandler is null.";

        m_contentHandler = contentHandler;
        // Resolved once: without a lexical handler, comments are dropped and CDATA content arrives
        // as plain characters with no section boundaries.
        m_lexicalHandler = (contentHandler instanceof LexicalHandler) ? (LexicalHandler) contentHandler : null;
    }

    /**
     * This sequence has no name table.
     */
    public QNameTable getNameTable()
    {
        return null;
    }

    /**
     * Starts the SAX document.
     */
    public void storeDocument(CharArrayReference documentURI)
        throws TLException
    {
        // Sends startDocument if it has not been sent and ends every open element; a second call
        // before setComplete does not start another SAX document.
        close(0);
    }

    /**
     * Holds an element until its attributes have been received.
     */
    public void storeElement(
        CharArrayReference prefix,
        QName name,
        int depth,
        ElementAnnotation annotation,
        boolean isNil)
        throws TLException
    {
        // The held start tag must go out before a new element is held, and open elements at this
        // depth or deeper end here, so a sibling closes its predecessor.
        close(depth);
        Element element = new Element();
        CharArrayReference uri = name.getNamespaceURI();
        // SAX expects an empty string, not null, for a name without a namespace.
        element.m_uri = (uri != null) ? uri.toString() : "";
        element.m_localName = name.getLocalName().toString();
        // With prefix "x" and local name "a" the qualified name is "x:a"; a null or empty prefix
        // leaves the local name alone.
        element.m_qName = (prefix != null && prefix.length() > 0)
            ? prefix.toString() + ':' + element.m_localName
            : element.m_localName;
        element.m_depth = depth;
        m_pending = element;
        m_attributes.clear();
    }

    /**
     * Starts a prefix mapping of the pending element.
     */
    public void storeNamespace(
        CharArrayReference prefix,
        CharArrayReference uri,
        int depth,
        AttributeMarkup markup,
        boolean isComplete)
        throws TLException
    {
        // URI fragments collect in m_value until the last one; a null fragment adds nothing, so a
        // null URI maps the prefix to "".
        if (uri != null) {
            m_value.append(uri);
        }
        if (!isComplete || m_pending == null) {
            return;
        }
        String prefixString = (prefix != null) ? prefix.toString() : "";
        try {
            // Prefix mappings must come before startElement, which is why the element is still
            // held at this point.
            m_contentHandler.startPrefixMapping(prefixString, m_value.toString());
        } catch (SAXException e) {
            throw new TLException(e);
        } finally {
            // Cleared even when the handler throws, so the next value does not start with this
            // one's characters.
            m_value.setLength(0);
        }
        // Kept so close() can end the mapping after the element's endElement.
        m_pending.m_prefixes.add(prefixString);
    }

    /**
     * Adds an attribute to the pending element.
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
        m_value.append(value);
        if (!isComplete) {
            return;
        }
        // An attribute with no held element is dropped, but its buffer is still cleared below.
        if (m_pending != null) {
            CharArrayReference uri = name.getNamespaceURI();
            String localName = name.getLocalName().toString();
            // Every attribute is typed "CDATA"; the type annotation is not passed on.
            m_attributes.addAttribute(
                (uri != null) ? uri.toString() : "",
                localName,
                (prefix != null && prefix.length() > 0) ? prefix.toString() + ':' + localName : localName,
                "CDATA",
                m_value.toString());
        }
        m_value.setLength(0);
    }

    /**
     * Reports character content.
     */
    public void storeText(CharArrayReference text, int depth, boolean isComplete)
        throws TLException
    {
        close(depth);
        try {
            // Each fragment becomes its own characters call, which SAX allows, so isComplete is
            // not needed here.
            m_contentHandler.characters(text.getArray(), text.getOffset(), text.getLength());
        } catch (SAXException e) {
            throw new TLException(e);
        }
    }

    /**
     * Reports a CDATA section.
     */
    public void storeCData(CharArrayReference data, int depth, boolean isComplete)
        throws TLException
    {
        close(depth);
        try {
            // startCDATA goes out only with the first fragment; m_isCData keeps the section open
            // across fragments.
            if (m_lexicalHandler != null && !m_isCData) {
                m_lexicalHandler.startCDATA();
            }
            m_isCData = true;
            m_contentHandler.characters(data.getArray(), data.getOffset(), data.getLength());
            if (isComplete) {
                m_isCData = false;
                if (m_lexicalHandler != null) {
                    m_lexicalHandler.endCDATA();
                }
            }
        } catch (SAXException e) {
            throw new TLException(e);
        }
    }

    /**
     * Reports a comment to a lexical handler.
     */
    public void storeComment(CharArrayReference comment, int depth, boolean isComplete)
        throws TLException
    {
        close(depth);
        // LexicalHandler.comment takes the whole comment in one call, so fragments are joined
        // first.
        m_value.append(comment);
        if (!isComplete) {
            return;
        }
        try {
            if (m_lexicalHandler != null) {
                char[] chars = m_value.toString().toCharArray();
                m_lexicalHandler.comment(chars, 0, chars.length);
            }
        } catch (SAXException e) {
            throw new TLException(e);
        } finally {
            m_value.setLength(0);
        }
    }

    /**
     * Reports a processing instruction.
     */
    public void storePI(
        CharArrayReference target,
        CharArrayReference data,
        int depth,
        CharArrayReference markup,
        boolean isComplete)
        throws TLException
    {
        close(depth);
        // Data is joined across fragments and sent with the target of the last call; with no data
        // at all the PI data is "".
        if (data != null) {
            m_value.append(data);
        }
        if (!isComplete) {
            return;
        }
        try {
            m_contentHandler.processingInstruction(target.toString(), m_value.toString());
        } catch (SAXException e) {
            throw new TLException(e);
        } finally {
            m_value.setLength(0);
        }
    }

    /**
     * Ignores binary content, which SAX cannot carry.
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
        // SAX has no binary event, but the depth still ends deeper elements, as for any other
        // event.
        close(depth);
    }

    /**
     * Reports an atomic value as character content.
     */
    public void storeTypedValue(TypedValue value)
        throws TLException
    {
        // Reported as complete text at depth 0, which first ends every open element.
        storeText(value, 0, true);
    }

    /**
     * Ends every open element and the SAX document.
     */
    public void setComplete()
        throws TLException
    {
        // Also starts the document if nothing came before, so an empty sequence still gives a
        // startDocument and endDocument pair.
        close(0);
        try {
            m_contentHandler.endDocument();
        } catch (SAXException e) {
            throw new TLException(e);
        }
        m_isStarted = false;
    }

    /**
     * Starts the document if needed, sends the start tag of the pending
     * element, and ends the open elements at the given depth or deeper.
     */
    private void close(int depth)
        throws TLException
    {
        try {
            if (!m_isStarted) {
                m_isStarted = true;
                m_contentHandler.startDocument();
            }
            if (m_pending != null) {
                Element element = m_pending;
                m_pending = null;
                m_contentHandler.startElement(element.m_uri, element.m_localName, element.m_qName, m_attributes);
                // SAX attributes are only valid during startElement, so the same list can be
                // reused for the next element.
                m_attributes.clear();
                // The element is opened even when the event is at its own depth; the loop below
                // then ends it at once, giving an empty element.
                m_elements.add(element);
            }
            while (!m_elements.isEmpty()) {
                Element element = (Element) m_elements.get(m_elements.size() - 1);
                // Shallower elements are ancestors of the event and stay open. With elements open
                // at depths 0, 1 and 2, an event at depth 1 ends 2, then 1.
                if (element.m_depth < depth) {
                    break;
                }
                m_elements.remove(m_elements.size() - 1);
                m_contentHandler.endElement(element.m_uri, element.m_localName, element.m_qName);
                // Mappings end after endElement, in reverse order of declaration.
                for (int i = element.m_prefixes.size() - 1; i >= 0; i--) {
                    m_contentHandler.endPrefixMapping((String) element.m_prefixes.get(i));
                }
            }
        } catch (SAXException e) {
            throw new TLException(e);
        }
    }

    /**
     * An open element.
     */
    private static final class Element
    {
        String m_uri;
        String m_localName;
        String m_qName;
        int m_depth;
        final List m_prefixes = new ArrayList();
    }
}
