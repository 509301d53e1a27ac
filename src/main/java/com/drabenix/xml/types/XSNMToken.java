package com.drabenix.xml.types;

/**
 * xs:NMTOKEN (type id 39): a name token.
 */
public class XSNMToken extends XSToken
{
    /**
     * This constructor creates an empty value.
     */
    public XSNMToken()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSNMToken(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSNMToken(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 39;
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        // The canonical form is checked, not the raw characters. Only the type id and this check
        // differ from XSToken.
        return Lexical.isNMToken(canonicalString());
    }
}
