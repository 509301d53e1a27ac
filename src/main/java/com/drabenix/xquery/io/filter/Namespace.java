/*
 * Represents one namespace binding as a filter node, holding prefix and URI references plus a
 * depth relative to the context node. store writes the binding at the caller's depth plus that
 * offset, and attach and getName expose the prefix and URI through typed-value holders. The node
 * is always complete, and its mutators throw instead of changing it. release gives back both
 * references, so it has to come after every store, attach or getName call that reads them.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SimpleNode;

/**
 * A namespace node with its prefix, URI and depth.
 */
public class Namespace extends Node
{
    /**
     * Null when the binding has no prefix; getName then yields an empty name, attach with a QName
     * holder makes it empty, and toString prints xmlns in its place.
     */
    private CharArrayReference m_prefix;

    private CharArrayReference m_uri;

    /**
     * Added to the depth passed to store, so the binding lands relative to wherever the context
     * node is written.
     */
    private int m_depth;

    /**
     * Constructor.
     * @param parent parent node.
     * @param nodeId index.
     * @param prefix prefix.
     * @param uri uri.
     * @param depth depth relative to context node.
     */
    public Namespace(final Node parent,
                     final int nodeId,
                     final CharArrayReference prefix,
                     final CharArrayReference uri,
                     final int depth)
    {
        super(parent, nodeId);
        
        m_prefix = prefix;
        m_uri = uri;
        m_depth = depth;
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeType()
     */
    public final int getNodeType()
    {
        // The same kind code that getNodeKind passes to NodeKind.attach, so both views of the node
        // agree.
        return 13;
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#store(com.drabenix.xml.io.OutputSequence,
     *      int)
     */
    public final void store(final OutputSequence outputSequence,
                            final int depth)
        throws TLException
    {
        // For example, storing at depth 2 a namespace built with depth 1 writes it at depth 3.
        outputSequence.storeNamespace(m_prefix,
                                      m_uri,
                                      depth + m_depth,
                                      null,
                                      true);
    }

    public TypedValue attach(TypedValue typedValue) throws TLException
    {
        assert typedValue != null : "Namespace::attach(): typedValue is null.";
        // A holder with type id 46 is treated as an XSQName: it takes the prefix as its value, or
        // becomes empty without one, and the URI as its namespace. Any other holder receives only
        // the URI.
        if (typedValue.getTypeId() == 46) {
            if (m_prefix != null) {
                typedValue.attach(m_prefix);
            } else {
                typedValue.makeEmpty();
            }
            ((XSQName) typedValue).setNamespaceURI(m_uri);
        } else {
            typedValue.attach(m_uri);
        }

        return typedValue;
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#getName(com.drabenix.xml.types.XSQName)
     */
    public void getName(XSQName xsQName) throws TLException
    {
    	assert xsQName != null : "Namespace::getName(): xsQName is null.";
    	
        if (m_prefix == null) {
            xsQName.makeEmpty();
        } else {
        	xsQName.attach(m_prefix);
        	// The prefix is reported as a bare local name, with both prefix and namespace URI
        	// cleared, so a name left over in the holder from an earlier node does not carry into
        	// this one.
        	xsQName.setPrefix(null);
        	xsQName.setNamespaceURI((CharArrayReference) null);
        }
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeKind(com.drabenix.xml.types.XSString)
     */
    public void getNodeKind(final XSString xsString)
    {
        assert xsString != null : "Namespace::getNodeKind(): xsString is null.";
        
        NodeKind.attach(13, xsString);
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#isComplete()
     */
    public final boolean isComplete()
    {
        return true;
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#merge(com.drabenix.xquery.io.filter.Node)
     */
    public final void merge(Node node)
    {
        // isComplete always returns true, so the filtered sequence's completion loop, which merges
        // only while a node is incomplete, never calls this.
        throw new UnsupportedOperationException("Namespace::merge");
    }

    /*
     * Returns the depth of this namespace node.
     */
    public final int getDepth()
    {
        return m_depth;
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#getItemType()
     */
    public final ItemType getItemType()
    {
        return SimpleNode.NAMESPACE;
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#getAtomizedType()
     */
    public final SchemaComponent
        getAtomizedType()
    {
        return null;
    }

    /*
     * (non-Jsdoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof Namespace) {
            Namespace namespace = (Namespace) object;
            // Depths must match first; for two prefixed nodes the prefix and URI must also both be
            // equal.
            result =
                    m_depth == namespace.m_depth
                    && (m_prefix == null ? namespace.m_prefix == null : namespace.m_prefix != null
                                                                        && m_prefix.equals(namespace.m_prefix)
                                                                        && m_uri.equals(namespace.m_uri));
        }

        return result;
    }

    /*
     * (non-Jsdoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The output is for display only and reads like an attribute binding, for example "p =
        // uri", with xmlns when there is no prefix.
        return new StringBuffer().append(m_prefix != null ? m_prefix.toString()
                                                        : "xmlns").append(" = ").append((Object) m_uri).toString();
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#setIsComplete(boolean)
     */
    public final void setIsComplete(boolean isComplete)
    {
        throw new UnsupportedOperationException("Namespace::setIsComplete()");
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#setName(com.drabenix.util.xml.QName)
     */
    public final void setName(QName qName)
    {
        throw new UnsupportedOperationException("Namespace::setName()");
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#setValue(com.drabenix.xml.types.TypedValue)
     */
    public final void setValue(TypedValue typedValue)
    {
        throw new UnsupportedOperationException("Namespace::setValue");
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.filter.Node#release()
     */
    public void release()
    {
        // Both references are released and cleared, so the node must not be stored, attached or
        // named afterwards, and a second release fails this assertion when assertions are on.
        assert m_uri != null : "Namespace::release(): m_value is null.";

        if (m_prefix != null) {
            m_prefix.release();
            m_prefix = null;
        }
        m_uri.release();
        m_uri = null;
    }

}
