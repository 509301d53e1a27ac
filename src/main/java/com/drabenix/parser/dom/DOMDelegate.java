package com.drabenix.parser.dom;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class <code>DOMDelegate</code> builds a DOM document from
 * {@link OutputSequence} events. Each document node, or each top-level
 * element, starts a new document. Elements are created with their
 * namespace URI and local name (so that they can be found by
 * <code>getElementsByTagName(localName)</code>); attributes keep their
 * prefixes. Namespace declarations, markup whitespace, binary content and
 * atomic values are not represented.
 */
public class DOMDelegate
    extends AbstractOutputSequence
{
    /** The document being built, or <code>null</code>. */
    private Document m_document;

    /** The parent node of the events at each depth; index 0 is the document. */
    private final List m_nodes = new ArrayList();

    /** A value delivered in fragments. */
    private final StringBuilder m_value = new StringBuilder();

    /**
     * Creates a delegate.
     */
    public DOMDelegate()
    {
    }

    /**
     * Returns the last document built, or <code>null</code>.
     */
    public Document getDocument()
    {
        return m_document;
    }

    /**
     * This delegate has no name table.
     */
    public QNameTable getNameTable()
    {
        return null;
    }

    /**
     * Starts a new document.
     */
    public void storeDocument(CharArrayReference documentURI)
        throws TLException
    {
        newDocument();
    }

    /**
     * Appends an element.
     */
    public void storeElement(
        CharArrayReference prefix,
        QName name,
        int depth,
        ElementAnnotation annotation,
        boolean isNil)
        throws TLException
    {
        // A DOM document holds one document element, so a second element at depth 0 starts a fresh
        // document and the one before is no longer returned by getDocument.
        if (m_document == null || (depth == 0 && m_document.getDocumentElement() != null)) {
            newDocument();
        }
        Node parent = parent(depth);
        // An element deeper than the open elements allow has no parent and is dropped, together
        // with its attributes and content.
        if (parent == null) {
            return;
        }
        CharArrayReference uri = name.getNamespaceURI();
        try {
            Element element = m_document.createElementNS(
                (uri != null && uri.length() > 0) ? uri.toString() : null,
                name.getLocalName().toString());
            parent.appendChild(element);
            m_nodes.add(element);
        } catch (DOMException e) {
            throw new TLException(e);
        }
    }

    /**
     * Sets an attribute of the element at the previous depth.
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
        // Fragments are buffered until the last one arrives, and the buffer is cleared before the
        // depth check. That way a dropped attribute never leaks into the next value.
        m_value.append(value);
        if (!isComplete) {
            return;
        }
        String string = m_value.toString();
        m_value.setLength(0);
        // An attribute at depth d belongs to the node at index d, the element opened at depth d -
        // 1. Index 0 is the document, which takes no attributes.
        if (depth < 1 || depth >= m_nodes.size() || !(m_nodes.get(depth) instanceof Element)) {
            return;
        }
        Element element = (Element) m_nodes.get(depth);
        CharArrayReference uri = name.getNamespaceURI();
        String localName = name.getLocalName().toString();
        try {
            element.setAttributeNS(
                (uri != null && uri.length() > 0) ? uri.toString() : null,
                (prefix != null && prefix.length() > 0) ? prefix.toString() + ':' + localName : localName,
                string);
        } catch (DOMException e) {
            throw new TLException(e);
        }
    }

    /**
     * Appends text.
     */
    public void storeText(CharArrayReference text, int depth, boolean isComplete)
        throws TLException
    {
        storeCharacters(text, depth, isComplete, false);
    }

    /**
     * Appends a CDATA section.
     */
    public void storeCData(CharArrayReference data, int depth, boolean isComplete)
        throws TLException
    {
        storeCharacters(data, depth, isComplete, true);
    }

    /**
     * Appends a fragment of text or of a CDATA section; the last fragment
     * makes the node, under an element only.
     */
    private void storeCharacters(CharArrayReference chars, int depth, boolean isComplete, boolean isCData)
    {
        m_value.append(chars);
        if (isComplete) {
            Node parent = parent(depth);
            // Text and CDATA directly under the document are discarded, since a DOM document
            // cannot hold them as children.
            if (parent != null && parent != m_document) {
                String value = m_value.toString();
                parent.appendChild(isCData ? (Node) m_document.createCDATASection(value) : m_document.createTextNode(value));
            }
            m_value.setLength(0);
        }
    }

    /**
     * Appends a comment.
     */
    public void storeComment(CharArrayReference comment, int depth, boolean isComplete)
        throws TLException
    {
        m_value.append(comment);
        if (isComplete) {
            // A comment or processing instruction before the first element starts the document, so
            // prologue nodes are kept.
            if (m_document == null) {
                newDocument();
            }
            Node parent = parent(depth);
            if (parent != null) {
                parent.appendChild(m_document.createComment(m_value.toString()));
            }
            m_value.setLength(0);
        }
    }

    /**
     * Appends a processing instruction.
     */
    public void storePI(
        CharArrayReference target,
        CharArrayReference data,
        int depth,
        CharArrayReference markup,
        boolean isComplete)
        throws TLException
    {
        if (data != null) {
            m_value.append(data);
        }
        if (isComplete) {
            if (m_document == null) {
                newDocument();
            }
            Node parent = parent(depth);
            try {
                if (parent != null) {
                    parent.appendChild(m_document.createProcessingInstruction(target.toString(), m_value.toString()));
                }
            } catch (DOMException e) {
                throw new TLException(e);
            } finally {
                // The buffer is cleared even when the DOM rejects the instruction, so its data
                // does not prefix the next value.
                m_value.setLength(0);
            }
        }
    }

    /**
     * Ends the current document; it stays available through {@link #getDocument()}.
     */
    public void setComplete()
        throws TLException
    {
        // The document is kept, but with no open nodes later events are dropped until a new
        // document is started.
        m_nodes.clear();
        m_value.setLength(0);
    }

    /**
     * Returns the parent node of an event at a depth, closing deeper
     * elements, or <code>null</code> if there is none.
     */
    private Node parent(int depth)
    {
        // With nodes [document, a, b], depth 1 removes b and returns a. Depth 3 returns null
        // without removing anything.
        if (depth + 1 > m_nodes.size()) {
            return null;
        }
        while (m_nodes.size() > depth + 1) {
            m_nodes.remove(m_nodes.size() - 1);
        }
        return (Node) m_nodes.get(depth);
    }

    /**
     * Starts a new document.
     */
    private void newDocument()
        throws TLException
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            m_document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new TLException(e);
        }
        m_nodes.clear();
        m_nodes.add(m_document);
    }
}
