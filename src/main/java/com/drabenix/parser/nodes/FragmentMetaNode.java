package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>FragmentMetaNode</code> is the part the character
 * events as objects share: a fragment of characters, its depth and whether
 * it is the last fragment.
 */
abstract class FragmentMetaNode
{
    /** The fragment. */
    private final CharArrayReference m_value;

    /** The depth. */
    private final int m_depth;

    /** True if this is the last fragment. */
    private final boolean m_complete;

    /**
     * Creates the node.
     */
    FragmentMetaNode(
        CharArrayReference value,
        int depth,
        boolean complete)
    {
        // The constructor is package-private, so only classes in this package can extend this
        // class. Its final getters give every subclass the same value, depth and complete
        // behaviour. The value reference is stored without a copy.
        m_value = value;
        m_depth = depth;
        m_complete = complete;
    }

    /**
     * Returns the fragment.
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
