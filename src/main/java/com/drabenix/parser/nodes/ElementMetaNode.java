package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 * The class <code>ElementMetaNode</code> is an element event as an object.
 */
public class ElementMetaNode
{
    /** The prefix, or null. */
    private final CharArrayReference m_prefix;

    /** The name. */
    private final QName m_name;

    /** The depth. */
    private final int m_depth;

    /** The type annotation, or null. */
    private final TypeAnnotation m_typeAnnotation;

    /** True if the element is written as an empty element. */
    private final boolean m_nill;

    /**
     * Creates the node.
     */
    public ElementMetaNode(
        CharArrayReference prefix,
        QName name,
        int depth,
        TypeAnnotation typeAnnotation,
        boolean nill)
    {
        // There is no complete flag because an element is a single event. Its attributes come as
        // separate events at depth + 1, and the prefix and type annotation may be null.
        m_prefix = prefix;
        m_name = name;
        m_depth = depth;
        m_typeAnnotation = typeAnnotation;
        m_nill = nill;
    }

    /**
     * Returns the prefix, or null.
     */
    public final CharArrayReference getPrefix()
    {
        return m_prefix;
    }

    /**
     * Returns the name.
     */
    public final QName getQName()
    {
        return m_name;
    }

    /**
     * Returns the depth.
     */
    public final int getDepth()
    {
        return m_depth;
    }

    /**
     * Returns the type annotation, or null.
     */
    public final TypeAnnotation getTypeAnnotation()
    {
        return m_typeAnnotation;
    }

    /**
     * Returns true if the element is written as an empty element.
     */
    public final boolean isNill()
    {
        return m_nill;
    }
}
