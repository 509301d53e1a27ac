package com.drabenix.validation.facets.simple;

/**
 * Lexical rules of the xs:QName type: an NCName, optionally preceded by
 * an NCName prefix and a colon.
 */
public final class XSDQName
{
    /**
     * Returns whether a value is a legal lexical QName.
     *
     * @param value the value
     * @return whether it is a legal QName
     */
    public static boolean isLegalQName(CharSequence value)
    {
        return value != null && isLegalQName(value, 0, value.length());
    }

    /**
     * Returns whether part of a sequence is a legal lexical QName.
     *
     * @param value the characters
     * @param offset the index of the first character
     * @param length the number of characters
     * @return whether the part is a legal QName
     */
    public static boolean isLegalQName(CharSequence value, int offset, int length)
    {
        assert value != null : "XSDQName::isLegalQName(): value is null.";
        int colon = -1;
        // Only the first colon splits the name. A later colon falls in the local part and fails
        // there, because a colon is not an NCName character.
        for (int i = offset; i < offset + length; i++)
        {
            if (value.charAt(i) == ':')
            {
                colon = i;
                break;
            }
        }
        if (colon < 0)
        {
            return XSDNCName.isLegal(value, offset, length);
        }
        // Both sides must be non-empty NCNames, so ":a" and "a:" fail. For "xs:int" the colon is
        // at 2: the prefix is [0,2), and the local part starts at 3 with length 0+6-2-1 = 3.
        return XSDNCName.isLegal(value, offset, colon - offset) &&
            XSDNCName.isLegal(value, colon + 1, offset + length - colon - 1);
    }

    /**
     * Returns whether a value is a legal NCName.
     *
     * @param value the value
     * @return whether it is a legal NCName
     */
    public static boolean isLegalNCName(CharSequence value)
    {
        return XSDNCName.validate(value);
    }

    private XSDQName()
    {
    }
}
