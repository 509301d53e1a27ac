package com.drabenix.xml.types;

/**
 * xs:NMTOKENS (type id 40): a list of name tokens.
 */
public class XSNMTokens extends XSList
{
    /**
     * This constructor creates an empty value.
     */
    public XSNMTokens()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSNMTokens(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSNMTokens(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 40;
    }

    /**
     * @see XSList#isItemValid(String)
     */
    protected boolean isItemValid(String item)
    {
        // Each item is checked on its own. An empty list is rejected in XSList.isValid first.
        return Lexical.isNMToken(item);
    }
}
