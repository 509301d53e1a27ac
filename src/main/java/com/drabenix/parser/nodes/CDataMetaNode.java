package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>CDataMetaNode</code> is a CDATA section event as an object.
 */
public class CDataMetaNode
    extends FragmentMetaNode
{
    /**
     * Creates the node.
     */
    public CDataMetaNode(
        CharArrayReference value,
        int depth,
        boolean complete)
    {
        // Same shape as text. SemtexParser sends CDATA to the same text action as plain text.
        super(value, depth, complete);
    }
}
