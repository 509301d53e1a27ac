package com.drabenix.xml.types;

/**
 * xs:IDREFS (type id 31): a list of IDREFs.
 */
public class XSIdRefs extends XSList
{
    /**
     * This constructor creates an empty value.
     */
    public XSIdRefs()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSIdRefs(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSIdRefs(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 31;
    }

    /**
     * @see XSList#isItemValid(String)
     */
    protected boolean isItemValid(String item)
    {
        // Each item is one whitespace-separated part of the collapsed form. An empty list is
        // rejected in XSList.isValid before any item is checked.
        return Lexical.isNCName(item);
    }
}
