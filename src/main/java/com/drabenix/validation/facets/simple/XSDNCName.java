package com.drabenix.validation.facets.simple;

import org.apache.xerces.util.XMLChar;

/**
 * Lexical rules of the xs:NCName type (a name without colons).
 */
public final class XSDNCName
{
    /**
     * Returns whether a value is a legal NCName.
     *
     * @param value the value
     * @return whether it is a legal NCName
     */
    public static boolean validate(CharSequence value)
    {
        // A null value is not an NCName.
        return value != null && isLegal(value, 0, value.length());
    }

    /**
     * Returns whether part of a sequence is a legal NCName.
     *
     * @param value the characters
     * @param offset the index of the first character
     * @param length the number of characters
     * @return whether the part is a legal NCName
     */
    static boolean isLegal(CharSequence value, int offset, int length)
    {
        // The length test comes first, so an empty part never reads a character. The first
        // character must meet the stricter start rule, which excludes digits, '-' and '.'.
        if (length <= 0 || !XMLChar.isNCNameStart(value.charAt(offset)))
        {
            return false;
        }
        for (int i = offset + 1; i < offset + length; i++)
        {
            if (!XMLChar.isNCName(value.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    private XSDNCName()
    {
    }
}
