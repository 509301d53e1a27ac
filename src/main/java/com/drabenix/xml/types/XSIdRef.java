package com.drabenix.xml.types;

/**
 * xs:IDREF (type id 30).
 */
public class XSIdRef extends XSNCName
{
    /**
     * This constructor creates an empty value.
     */
    public XSIdRef()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSIdRef(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSIdRef(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        // Only the type id is overridden. Validation is the NCName check inherited from XSNCName.
        return 30;
    }
}
