package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>CDataMetaNode</code> is a CDATA section event as an object.
 */
public class CDataMetaNode
{
    /** The fragment of the section. */
    private final CharArrayReference m_value;

    /** The depth. */
    private final int m_depth;

    /** True if this is the last fragment. */
    private final boolean m_complete;

    /**
     * Creates the node.
     */
    public CDataMetaNode(
        CharArrayReference value,
        int depth,
        boolean complete)
    {
        m_value = value;
        m_depth = depth;
        m_complete = complete;
    }

    /**
     * Returns the fragment of the section.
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
        return m_depth;
    }

    /**
     * Returns true if this is the last fragment.
     */
    public final boolean isComplete()
    {
        return m_complete;
    }
}
