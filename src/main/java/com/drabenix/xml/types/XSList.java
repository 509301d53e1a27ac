package com.drabenix.xml.types;

/**
 * The common base of the built-in list types (IDREFS, NMTOKENS, ENTITIES). Its items are
 * separated by white space; it has no type id of its own.
 */
public abstract class XSList extends XSAnySimpleType
{
    /**
     * This constructor creates an empty value.
     */
    public XSList()
    {
    }

    /**
     * Tells whether one item is valid for the list type.
     * @param item the item
     * @return boolean
     */
    protected abstract boolean isItemValid(String item);

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        return Lexical.COLLAPSE;
    }

    /**
     * @see XSAnyType#getPrimitiveId()
     */
    protected int getPrimitiveId()
    {
        // Every list type reports 48 as its primitive id, whatever its item type.
        return 48;
    }

    /**
     * Lists are cast from strings and untyped values only.
     * @see XSAnyType#accepts(int)
     */
    protected boolean accepts(int primitiveId)
    {
        return primitiveId == 48 || primitiveId == 4;
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        String[] items = getItems();
        // A list needs at least one item, so an empty or all-blank form is invalid.
        if (items.length == 0) {
            return false;
        }
        for (int i = 0; i < items.length; i++) {
            if (!isItemValid(items[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the items of the list.
     * @return String[]
     */
    public String[] getItems()
    {
        String collapsed = canonicalString();
        // Splitting on single spaces relies on the collapsed canonical form. An empty form is
        // tested first because splitting "" would give one empty item.
        return collapsed.length() == 0 ? new String[0] : collapsed.split(" ");
    }

    /**
     * Attaches the value to the items given, separated by spaces; null makes it empty.
     * @param items the items
     */
    public void attach(String[] items)
    {
        if (items == null) {
            makeEmpty();
            return;
        }
        // An item that contains a space becomes several items when read back. An empty array
        // attaches "", which isValid rejects.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                buffer.append(' ');
            }
            buffer.append(items[i]);
        }
        attach(buffer.toString());
    }
}
