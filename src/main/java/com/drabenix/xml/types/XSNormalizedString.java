package com.drabenix.xml.types;

/**
 * xs:normalizedString (type id 43): a string without tabs, line feeds or carriage returns.
 */
public class XSNormalizedString extends XSString
{
    /**
     * This constructor creates an empty value.
     */
    public XSNormalizedString()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSNormalizedString(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSNormalizedString(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 43;
    }

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        // Each tab, line feed and carriage return becomes a space. Unlike COLLAPSE, runs of spaces
        // and leading or trailing spaces stay.
        return Lexical.REPLACE;
    }
}
