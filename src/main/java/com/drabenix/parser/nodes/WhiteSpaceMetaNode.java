package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>WhiteSpaceMetaNode</code> is a markup whitespace event as an object.
 */
public class WhiteSpaceMetaNode
    extends FragmentMetaNode
{
    /**
     * Creates the node.
     */
    public WhiteSpaceMetaNode(
        CharArrayReference value,
        int depth,
        boolean complete)
    {
        super(value, depth, complete);
    }
}
