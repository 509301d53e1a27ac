package com.drabenix.xml.types;

/**
 * xs:Name (type id 36): an XML name.
 */
public class XSName extends XSToken
{
    /**
     * This constructor creates an empty value.
     */
    public XSName()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSName(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSName(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 36;
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        // The canonical form is checked. XSNCName overrides this with the stricter NCName test.
        return Lexical.isName(canonicalString());
    }
}
