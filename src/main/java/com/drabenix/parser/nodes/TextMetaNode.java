package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>TextMetaNode</code> is a text event as an object.
 */
public class TextMetaNode
    extends FragmentMetaNode
{
    /**
     * Creates the node.
     */
    public TextMetaNode(
        CharArrayReference value,
        int depth,
        boolean complete)
    {
        super(value, depth, complete);
    }
}
