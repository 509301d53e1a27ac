package com.drabenix.xml.types;

/**
 * xs:ID (type id 29).
 */
public class XSId extends XSNCName
{
    /**
     * This constructor creates an empty value.
     */
    public XSId()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSId(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSId(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        // Only the type id is overridden. Validation is the NCName check inherited from XSNCName.
        return 29;
    }
}
