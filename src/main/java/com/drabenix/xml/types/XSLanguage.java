package com.drabenix.xml.types;

/**
 * xs:language (type id 34): a language tag such as en-US.
 */
public class XSLanguage extends XSToken
{
    /**
     * This constructor creates an empty value.
     */
    public XSLanguage()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSLanguage(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSLanguage(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 34;
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        // The tag is checked in its canonical form, not the raw lexical characters. Only the type
        // id and this check differ from XSToken.
        return Lexical.isLanguage(canonicalString());
    }
}
