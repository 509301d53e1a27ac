package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * xs:NCName (type id 37): an XML name without colons.
 */
public class XSNCName extends XSName
{
    /**
     * This constructor creates an empty value.
     */
    public XSNCName()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSNCName(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSNCName(String s)
    {
        attach(s);
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param reference the lexical form
     */
    public XSNCName(CharArrayReference reference)
    {
        attach(reference);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 37;
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        // The canonical form is checked, not the raw characters. XSId and XSIdRef inherit this
        // check unchanged.
        return Lexical.isNCName(canonicalString());
    }
}
