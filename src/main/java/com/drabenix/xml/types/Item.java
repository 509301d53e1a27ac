package com.drabenix.xml.types;

import com.drabenix.error.TLException;

/**
 * An item of the XQuery data model: an atomic value or a node. Typed values answer with
 * themselves; sequences answer with their current item.
 */
public interface Item
{
    /**
     * Returns the typed value of this item.
     * @return TypedValue
     * @throws TLException when the value cannot be produced
     */
    public TypedValue getTypedValue() throws TLException;

    /**
     * Returns the node identity of this item, or null for an atomic value.
     * @return UniqueId
     * @throws TLException when the identity cannot be produced
     */
    public UniqueId getUniqueId() throws TLException;
}
