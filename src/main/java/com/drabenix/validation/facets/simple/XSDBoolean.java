package com.drabenix.validation.facets.simple;

/**
 * Lexical rules of the xs:boolean type: "true", "1", "false" and "0", with
 * leading and trailing white space collapsed away.
 */
public final class XSDBoolean
{
    /**
     * Parses a boolean lexical form.
     *
     * @param value the lexical form; null stands for an absent value
     * @param defaultValue the result for an absent value
     * @return the boolean, the default for null, or null when the value is
     *         not a legal boolean
     */
    public static Boolean parse(CharSequence value, boolean defaultValue)
    {
        // An absent value yields the default and is not an error. An illegal value yields null, so
        // callers can tell the two cases apart.
        if (value == null)
        {
            return defaultValue ? Boolean.TRUE : Boolean.FALSE;
        }
        int start = 0;
        int end = value.length();
        while (start < end && isWhiteSpace(value.charAt(start)))
        {
            start++;
        }
        // The loop stops at start, so an empty or all-white-space value ends with length 0 and
        // gives null.
        while (end > start && isWhiteSpace(value.charAt(end - 1)))
        {
            end--;
        }
        Boolean result = null;
        int length = end - start;
        // Only the exact lowercase forms pass: "  true " gives TRUE, while "True" and "yes" give
        // null.
        if (length == 1)
        {
            char c = value.charAt(start);
            result = (c == '1') ? Boolean.TRUE : (c == '0') ? Boolean.FALSE : null;
        }
        else if (length == 4 && matches(value, start, "true"))
        {
            result = Boolean.TRUE;
        }
        else if (length == 5 && matches(value, start, "false"))
        {
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Returns whether a character is XML white space.
     *
     * @param c the character
     * @return whether it is a space, tab, carriage return or line feed
     */
    static boolean isWhiteSpace(char c)
    {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /**
     * The caller has already checked that the trimmed part is as long as the literal, so no index
     * here runs past the end.
     */
    private static boolean matches(CharSequence value, int start, String literal)
    {
        for (int i = 0; i < literal.length(); i++)
        {
            if (value.charAt(start + i) != literal.charAt(i))
            {
                return false;
            }
        }
        return true;
    }

    private XSDBoolean()
    {
    }
}
