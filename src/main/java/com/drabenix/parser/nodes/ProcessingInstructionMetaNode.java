package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>ProcessingInstructionMetaNode</code> is a processing instruction event as an object.
 */
public class ProcessingInstructionMetaNode
{
    /** The target. */
    private final CharArrayReference m_target;

    /** The fragment of the data. */
    private final CharArrayReference m_value;

    /** The depth. */
    private final int m_depth;

    /** The whitespace between target and data. */
    private final CharArrayReference m_markup;

    /** True if this is the last fragment. */
    private final boolean m_complete;

    /**
     * Creates the node.
     */
    public ProcessingInstructionMetaNode(
        CharArrayReference target,
        CharArrayReference value,
        int depth,
        CharArrayReference markup,
        boolean complete)
    {
        // The value holds one fragment of the data, and complete marks the last fragment. The
        // markup here is only the whitespace between target and data, unlike
        // XMLDeclarationMetaNode, whose markup is the whole declaration.
        m_target = target;
        m_value = value;
        m_depth = depth;
        m_markup = markup;
        m_complete = complete;
    }

    /**
     * Returns the target.
     */
    public final CharArrayReference getTarget()
    {
        return m_target;
    }

    /**
     * Returns the fragment of the data.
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
     * Returns the whitespace between target and data.
     */
    public final CharArrayReference getMarkup()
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
