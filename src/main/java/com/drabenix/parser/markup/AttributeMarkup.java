package com.drabenix.parser.markup;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>AttributeMarkup</code> holds the markup of an attribute
 * (or namespace declaration) as it was written: the quote character and
 * the whitespace before the name and around the equals sign.
 */
public class AttributeMarkup
{
    /** The quote character, <code>'"'</code> or <code>'\''</code>. */
    private final char m_quoteType;

    /** The whitespace before the attribute name. */
    private final CharArrayReference m_whiteSpaceBeforeName;

    /** The whitespace before the equals sign. */
    private final CharArrayReference m_whiteSpaceBeforeEquals;

    /** The whitespace after the equals sign. */
    private final CharArrayReference m_whiteSpaceAfterEquals;

    /**
     * Creates the markup of one attribute.
     *
     * @param quoteType the quote character.
     * @param whiteSpaceBeforeName the whitespace before the name.
     * @param whiteSpaceBeforeEquals the whitespace before the equals sign.
     * @param whiteSpaceAfterEquals the whitespace after the equals sign.
     */
    public AttributeMarkup(
        char quoteType,
        CharArrayReference whiteSpaceBeforeName,
        CharArrayReference whiteSpaceBeforeEquals,
        CharArrayReference whiteSpaceAfterEquals)
    {
        // The asserts run only with assertions enabled. Without them a null is stored and later
        // returned by the getters, so callers pass an empty reference when there is no whitespace.
        assert whiteSpaceBeforeName != null : "AttributeMarkup(): whiteSpaceBeforeName is null.";
        assert whiteSpaceBeforeEquals != null : "AttributeMarkup(): whiteSpaceBeforeEquals is null.";
        assert whiteSpaceAfterEquals != null : "AttributeMarkup(): whiteSpaceAfterEquals is null.";

        // The references are kept as given and no copy is made here. A caller that reuses the
        // referenced characters also changes what this markup reports.
        m_quoteType = quoteType;
        m_whiteSpaceBeforeName = whiteSpaceBeforeName;
        m_whiteSpaceBeforeEquals = whiteSpaceBeforeEquals;
        m_whiteSpaceAfterEquals = whiteSpaceAfterEquals;
    }

    /**
     * Returns the quote character.
     */
    public final char getQuoteType()
    {
        // The quote character is not checked here. Any char given to the constructor is returned
        // unchanged.
        return m_quoteType;
    }

    /**
     * Returns the whitespace before the attribute name.
     */
    public final CharArrayReference getWhiteSpaceBeforeName()
    {
        return m_whiteSpaceBeforeName;
    }

    /**
     * Returns the whitespace before the equals sign.
     */
    public final CharArrayReference getWhiteSpaceBeforeEquals()
    {
        return m_whiteSpaceBeforeEquals;
    }

    /**
     * Returns the whitespace after the equals sign.
     */
    public final CharArrayReference getWhiteSpaceAfterEquals()
    {
        return m_whiteSpaceAfterEquals;
    }
}
