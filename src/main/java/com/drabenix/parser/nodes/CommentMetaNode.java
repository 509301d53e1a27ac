package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>CommentMetaNode</code> is a comment event as an object.
 */
public class CommentMetaNode
    extends FragmentMetaNode
{
    /**
     * Creates the node.
     */
    public CommentMetaNode(
        CharArrayReference value,
        int depth,
        boolean complete)
    {
        // A comment may arrive in several fragments. Only the last fragment reports isComplete()
        // as true.
        super(value, depth, complete);
    }
}
