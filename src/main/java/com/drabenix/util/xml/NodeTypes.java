package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The names of the node types, indexed by node type id. Ids 1 to 12 are the W3C DOM node
 * types, 13 is the namespace node, 15 any item, 16 an atomic value, 17 any node and 18 a
 * binary node.
 */
public final class NodeTypes
{
    /**
     * The names of the node types by id; null where an id has no node type.
     */
    public static final CharArrayReference[] NAMES = {
        /*  0 */ null,
        /*  1 */ new CharString("element"),
        /*  2 */ new CharString("attribute"),
        /*  3 */ new CharString("text"),
        /*  4 */ new CharString("cdata"),
        /*  5 */ new CharString("entity-reference"),
        /*  6 */ new CharString("entity"),
        /*  7 */ new CharString("processing-instruction"),
        /*  8 */ new CharString("comment"),
        /*  9 */ new CharString("document-node"),
        /* 10 */ new CharString("document-type"),
        /* 11 */ new CharString("document-fragment"),
        /* 12 */ new CharString("notation"),
        /* 13 */ new CharString("namespace"),
        /* 14 */ null,
        /* 15 */ new CharString("item"),
        /* 16 */ new CharString("atomic-value"),
        /* 17 */ new CharString("node"),
        /* 18 */ new CharString("binary")
    };

    /**
     * Disallow construction of constant class.
     */
    private NodeTypes()
    {
    }

    /**
     * Returns the name of the node type.
     * @param id the node type id
     * @return CharArrayReference the name, or null for an unknown id
     */
    public static CharArrayReference getNameById(int id)
    {
        // The bounds check makes negative and too-large ids return null, the same as the unused
        // ids 0 and 14. Callers need only a null test and never see an
        // ArrayIndexOutOfBoundsException.
        return (id >= 0 && id < NAMES.length) ? NAMES[id] : null;
    }
}
