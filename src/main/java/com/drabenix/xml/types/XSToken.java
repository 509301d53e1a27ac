package com.drabenix.xml.types;

/**
 * xs:token (type id 50): a string with collapsed white space.
 */
public class XSToken extends XSNormalizedString
{
    /**
     * This constructor creates an empty value.
     */
    public XSToken()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSToken(char[] array, int offset, int length)
    {
        // The characters are not copied, so whoever owns the array must leave this range unchanged
        // for as long as the value is used.
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSToken(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 50;
    }

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        // Collapse, as defined by XML Schema, turns each white space character into a space, joins
        // runs of spaces into one and trims both ends.
        return Lexical.COLLAPSE;
    }
}
