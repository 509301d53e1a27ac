package com.drabenix.xml.types;

/**
 * xs:ENTITIES (type id 20): a list of ENTITY names.
 */
public class XSEntities extends XSList
{
    /**
     * This constructor creates an empty value.
     */
    public XSEntities()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSEntities(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSEntities(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        // Id 20 is this list type; its item type, XSEntity, reports 21.
        return 20;
    }

    /**
     * @see XSList#isItemValid(String)
     */
    protected boolean isItemValid(String item)
    {
        // An item is accepted only when it is an NCName. Nothing here checks that the name was
        // declared as an entity.
        return Lexical.isNCName(item);
    }
}
