/*
 * Rebuilds XML text from output events so that a schema loader can read it. Open elements sit on a
 * stack of depth and qualified-name pairs, with a parallel stack of prefix-to-URI scopes. A start
 * tag stays open while namespace and attribute events append to it, and is ended by text, a child
 * element or closing. Comments, processing instructions, binary data and declarations write
 * nothing. takeDocument closes what is open, returns the text and resets the buffer for the next
 * document.
 */
package com.drabenix.validation.compiler.schema;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *      Writes the events of a schema document as XML text, so that the
 *      schema loader can read it. Namespace declarations missing from the
 *      events are added where element and attribute names need them.
 */
class SchemaWriter implements OutputSequence
{
    /**
     *      Constructs a writer.
     *
     *      @param outerBindings prefixes bound outside the document (prefix to
     *             URI), declared on its root element unless it declares them
     *             itself; may be null
     */
    SchemaWriter(Map outerBindings)
    {
        // Only read in finishStartTag, and only while the root element is the one open scope.
        m_outerBindings = outerBindings;
    }

    /**
     *      Returns whether an element at a depth starts a new document,
     *      because the previous root element has ended.
     *
     *      @param depth the depth of the element
     *      @return whether a document is complete
     */
    boolean startsNewDocument(int depth)
    {
        // Example: the root is at depth 1, so m_rootDepth is 1. A later element at depth 1 starts
        // a new document, whether or not the root was closed first. Before any element is stored
        // this is false.
        return m_hasContent && (m_open.isEmpty() || depth <= m_rootDepth);
    }

    /**
     *      Returns the text written, and starts a new document.
     *
     *      @return the document text, null if nothing was written
     */
    String takeDocument() throws TLException
    {
        // Every element depth is at least -1, so this closes all open elements and ends any start
        // tag still open.
        closeTo(-1);
        // Only storeElement sets m_hasContent, so text stored before any element is discarded
        // here.
        String text = m_hasContent ? m_buffer.toString() : null;
        m_buffer.setLength(0);
        m_hasContent = false;
        m_scopes.clear();
        return text;
    }

    /**
     *      @see OutputSequence#getNameTable()
     */
    public QNameTable getNameTable()
    {
        return null;
    }

    /**
     *      @see OutputSequence#storeDocument(CharArrayReference)
     */
    public void storeDocument(CharArrayReference documentURI) throws TLException
    {
        // The stack is emptied, but the buffer is kept until takeDocument.
        closeTo(-1);
    }

    /**
     *      @see OutputSequence#storeElement(CharArrayReference, QName, int, ElementAnnotation, boolean)
     */
    public void storeElement(CharArrayReference prefix, QName name, int depth,
        ElementAnnotation annotation, boolean isNil) throws TLException
    {
        // Closes open elements at this depth or deeper. With open depths 1, 2 and 3, an element at
        // depth 2 closes 3 and 2 and becomes a child of 1.
        closeTo(depth);
        if (!m_hasContent)
        {
            // Recorded only for the first element since the last takeDocument.
            m_rootDepth = depth;
        }
        m_hasContent = true;
        String qualified = qualify(prefix, name);
        m_buffer.append('<').append(qualified);
        // The qualified name is stored so the end tag matches the start tag exactly.
        m_open.add(new Object[] { new Integer(depth), qualified });
        // Receives declarations made by this element's namespace and attribute events. It is
        // popped together with the element.
        m_scopes.add(new HashMap());
        m_isStartOpen = true;
        m_elementPrefix = prefix == null ? "" : prefix.toString();
        m_elementNamespace = name.getNamespaceURI() == null ? "" : name.getNamespaceURI().toString();
        // Makes finishStartTag check the element's prefix binding unless a namespace event
        // declares that prefix first.
        m_needsDeclaration = true;
    }

    /**
     *      @see OutputSequence#storeNamespace(CharArrayReference, CharArrayReference, int, AttributeMarkup, boolean)
     */
    public void storeNamespace(CharArrayReference prefix, CharArrayReference uri, int depth,
        AttributeMarkup markup, boolean isComplete) throws TLException
    {
        // A null prefix means the default namespace. A null URI becomes "", which undeclares it.
        String p = prefix == null ? "" : prefix.toString();
        String u = uri == null ? "" : uri.toString();
        // Written straight into the open start tag, so namespace events must arrive before the
        // element's text or children.
        declare(p, u);
        if (p.equals(m_elementPrefix))
        {
            m_needsDeclaration = false;
        }
    }

    /**
     *      @see OutputSequence#storeAttribute(CharArrayReference, QName, CharArrayReference, int, TypeAnnotation, AttributeMarkup, boolean)
     */
    public void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference value,
        int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete)
        throws TLException
    {
        String p = prefix == null ? "" : prefix.toString();
        CharArrayReference ns = name.getNamespaceURI();
        // A namespaced attribute needs a non-empty prefix bound to its own namespace, because
        // unprefixed attributes never take the default namespace.
        if (ns != null && ns.length() > 0 && (p.length() == 0 || !ns.toString().equals(lookup(p))))
        {
            // Example: {urn:a}x with no prefix becomes ns0:x with xmlns:ns0="urn:a". A prefix
            // already bound to another URI is also replaced. An unbound prefix is declared as
            // given.
            if (p.length() == 0 || lookup(p) != null)
            {
                p = "ns" + (m_generated++);
            }
            declare(p, ns.toString());
        }
        m_buffer.append(' ');
        // A prefix on an attribute with no namespace is dropped.
        if (p.length() > 0 && ns != null && ns.length() > 0)
        {
            m_buffer.append(p).append(':');
        }
        m_buffer.append(name.getLocalName().toString()).append("=\"");
        // Attribute values do not end the start tag; see finishStartTagIfText.
        escape(value, true);
        m_buffer.append('"');
    }

    /**
     *      @see OutputSequence#storeText(CharArrayReference, int, boolean)
     */
    public void storeText(CharArrayReference text, int depth, boolean isComplete)
        throws TLException
    {
        // Text at depth 2 keeps its parent at depth 1 open but closes any element at depth 2 or
        // deeper.
        closeTo(depth);
        escape(text, false);
    }

    /**
     *      @see OutputSequence#storeCData(CharArrayReference, int, boolean)
     */
    public void storeCData(CharArrayReference data, int depth, boolean isComplete)
        throws TLException
    {
        // Written as escaped text rather than as a CDATA section.
        storeText(data, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storeComment(CharArrayReference, int, boolean)
     */
    public void storeComment(CharArrayReference comment, int depth, boolean isComplete)
        throws TLException
    {
        // Writes nothing, but closing still happens so that later content nests at the right
        // depth.
        closeTo(depth);
    }

    /**
     *      @see OutputSequence#storePI(CharArrayReference, CharArrayReference, int, CharArrayReference, boolean)
     */
    public void storePI(CharArrayReference target, CharArrayReference data, int depth,
        CharArrayReference markup, boolean isComplete) throws TLException
    {
        closeTo(depth);
    }

    /**
     *      @see OutputSequence#storeWhiteSpace(CharArrayReference, int, boolean)
     */
    public void storeWhiteSpace(CharArrayReference whiteSpace, int depth, boolean isComplete)
        throws TLException
    {
        storeText(whiteSpace, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storeBinary(CharArrayReference, byte[], int, int, int, boolean)
     */
    public void storeBinary(CharArrayReference contentType, byte[] data, int offset, int length,
        int depth, boolean isComplete) throws TLException
    {
        closeTo(depth);
    }

    /**
     *      @see OutputSequence#storeXMLDeclaration(CharArrayReference, CharArrayReference, CharArrayReference, CharArrayReference)
     */
    public void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding,
        CharArrayReference standalone, CharArrayReference literalMarkup) throws TLException
    {
    }

    /**
     *      @see OutputSequence#storeDocTypeDeclaration(CharArrayReference, CharArrayReference, CharArrayReference, DocTypeMarkup, boolean)
     */
    public void storeDocTypeDeclaration(CharArrayReference name, CharArrayReference externalId,
        CharArrayReference internalSubset, DocTypeMarkup markup, boolean isComplete)
        throws TLException
    {
    }

    /**
     *      @see OutputSequence#storeTypedValue(TypedValue)
     */
    public void storeTypedValue(TypedValue value) throws TLException
    {
        // A typed value carries no depth, so it takes one more than the innermost open element,
        // which closeTo then leaves open. It takes 0 when nothing is open.
        int depth = m_open.isEmpty() ? 0
            : ((Integer) ((Object[]) m_open.get(m_open.size() - 1))[0]).intValue() + 1;
        storeText(value, depth, true);
    }

    /**
     *      @see OutputSequence#setComplete()
     */
    public void setComplete() throws TLException
    {
        closeTo(-1);
    }

    /**
     *      @see OutputSequence#notify(Priority, TLException)
     */
    public void notify(Priority priority, TLException e) throws TLException
    {
    }

    private String qualify(CharArrayReference prefix, QName name)
    {
        String local = name.getLocalName().toString();
        return (prefix == null || prefix.length() == 0) ? local : prefix + ":" + local;
    }

    /**
     * Binds the prefix in the innermost scope and writes the declaration. This needs an open start
     * tag and at least one scope.
     */
    private void declare(String prefix, String uri)
    {
        ((Map) m_scopes.get(m_scopes.size() - 1)).put(prefix, uri);
        m_buffer.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"");
        escape(uri, true);
        m_buffer.append('"');
    }

    /**
     * Searches from the innermost scope outwards. The xml prefix is always bound, and null means
     * unbound.
     */
    private String lookup(String prefix)
    {
        for (int i = m_scopes.size() - 1; i >= 0; i--)
        {
            String uri = (String) ((Map) m_scopes.get(i)).get(prefix);
            if (uri != null)
            {
                return uri;
            }
        }
        return prefix.equals("xml") ? "http://www.w3.org/XML/1998/namespace" : null;
    }

    private void finishStartTag()
    {
        if (m_isStartOpen)
        {
            // A single scope means this is the root's start tag. Enclosing bindings that the root
            // did not declare itself are added, so prefixes bound outside the document still
            // resolve in the text.
            if (m_scopes.size() == 1 && m_outerBindings != null)
            {
                Map declared = (Map) m_scopes.get(0);
                java.util.Iterator i = m_outerBindings.entrySet().iterator();
                while (i.hasNext())
                {
                    Map.Entry binding = (Map.Entry) i.next();
                    if (!declared.containsKey(binding.getKey()))
                    {
                        declare((String) binding.getKey(), (String) binding.getValue());
                    }
                }
            }
            if (m_needsDeclaration)
            {
                // An unbound prefix counts as "". An unprefixed element in no namespace gets no
                // declaration, while one in urn:a gets xmlns="urn:a".
                String uri = lookup(m_elementPrefix);
                if (!m_elementNamespace.equals(uri == null ? "" : uri))
                {
                    declare(m_elementPrefix, m_elementNamespace);
                }
                m_needsDeclaration = false;
            }
            m_buffer.append('>');
            m_isStartOpen = false;
        }
    }

    /**
     * Stops at the first shallower element. Popping the scope with the element takes its prefix
     * bindings out of view.
     */
    private void closeTo(int depth)
    {
        finishStartTag();
        while (!m_open.isEmpty())
        {
            Object[] open = (Object[]) m_open.get(m_open.size() - 1);
            if (((Integer) open[0]).intValue() < depth)
            {
                break;
            }
            m_open.remove(m_open.size() - 1);
            m_scopes.remove(m_scopes.size() - 1);
            m_buffer.append("</").append((String) open[1]).append('>');
        }
    }

    /**
     * Quotes are escaped only inside attributes, where values are delimited by double quotes.
     */
    private void escape(CharSequence text, boolean isAttribute)
    {
        finishStartTagIfText(isAttribute);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<':
                    m_buffer.append("&lt;");
                    break;
                case '&':
                    m_buffer.append("&amp;");
                    break;
                case '>':
                    m_buffer.append("&gt;");
                    break;
                case '"':
                    m_buffer.append(isAttribute ? "&quot;" : "\"");
                    break;
                default:
                    m_buffer.append(c);
            }
        }
    }

    /**
     * Attribute and namespace text belongs inside the start tag, so only content text closes it.
     */
    private void finishStartTagIfText(boolean isAttribute)
    {
        if (!isAttribute)
        {
            finishStartTag();
        }
    }

    /**
     * Holds the current document until takeDocument.
     */
    private final StringBuffer m_buffer = new StringBuffer();
    /**
     * Each entry is an Object array holding the Integer depth and the qualified name.
     */
    private final List m_open = new ArrayList();
    /**
     * Holds one map for each entry in m_open, in the same order.
     */
    private final List m_scopes = new ArrayList();
    /**
     * True while the last start tag still accepts attributes and declarations.
     */
    private boolean m_isStartOpen;
    /**
     * Set by the first element and cleared by takeDocument.
     */
    private boolean m_hasContent;
    private boolean m_needsDeclaration;
    private String m_elementPrefix;
    private String m_elementNamespace;
    /**
     * Counter for generated attribute prefixes. It is never reset, so prefixes generated by one
     * writer do not repeat.
     */
    private int m_generated;
    /**
     * Depth of the first element since the last takeDocument, used by startsNewDocument.
     */
    private int m_rootDepth;
    private final Map m_outerBindings;
}
