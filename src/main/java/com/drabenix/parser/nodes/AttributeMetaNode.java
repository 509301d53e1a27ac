package com.drabenix.parser.nodes;

import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 * The class <code>AttributeMetaNode</code> is an attribute or namespace event as an object.
 */
public class AttributeMetaNode
{
    /** The prefix, or null. */
    private final CharArrayReference m_prefix;

    /** The name (null for a namespace). */
    private final QName m_name;

    /** The fragment of the value. */
    private final CharArrayReference m_value;

    /** The depth. */
    private final int m_depth;

    /** The type annotation, or null. */
    private final TypeAnnotation m_typeAnnotation;

    /** The markup, or null. */
    private final AttributeMarkup m_markup;

    /** True if this is the last fragment. */
    private final boolean m_complete;

    /**
     * Creates the node.
     */
    public AttributeMetaNode(
        CharArrayReference prefix,
        QName name,
        CharArrayReference value,
        int depth,
        TypeAnnotation typeAnnotation,
        AttributeMarkup markup,
        boolean complete)
    {
        // No argument is checked here. A null name marks a namespace declaration, and prefix, type
        // annotation and markup may each be null. The value is one fragment; a consumer appends
        // fragments until isComplete() is true, as SemtexParser.storeAttribute does.
        m_prefix = prefix;
        m_name = name;
        m_value = value;
        m_depth = depth;
        m_typeAnnotation = typeAnnotation;
        m_markup = markup;
        m_complete = complete;
    }

    /**
     * Returns the prefix, or null.
     */
    public final CharArrayReference getPrefix()
    {
        return m_prefix;
    }

    /**
     * Returns the name (null for a namespace).
     */
    public final QName getQName()
    {
        return m_name;
    }

    /**
     * Returns the fragment of the value.
     */
    public final CharArrayReference getValue()
    {
        return m_value;
    }

    /**
     * Returns the depth.
     */
    public final int getDepth()
    {
        // SemtexParser accepts an attribute only when this depth is one more than the depth of its
        // pending element.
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
     * Returns the markup, or null.
     */
    public final AttributeMarkup getMarkup()
    {
        return m_markup;
    }

    /**
     * Returns true if this is the last fragment.
     */
    public final boolean isComplete()
    {
        return m_complete;
    }
}
