package com.drabenix.validation.facets.simple;

/**
 * Lexical rules of the xs:int type: an optional sign followed by decimal
 * digits, within the 32-bit range.
 */
public final class XSDInt
{
    /**
     * Parses a whole lexical form, ignoring surrounding white space.
     *
     * @param value the lexical form
     * @return the integer value
     * @throws NumberFormatException if the value is not a legal xs:int
     */
    public static int parseInt(CharSequence value)
    {
        assert value != null : "XSDInt::parseInt(): value is null.";
        int start = 0;
        int end = value.length();
        while (start < end && XSDBoolean.isWhiteSpace(value.charAt(start)))
        {
            start++;
        }
        while (end > start && XSDBoolean.isWhiteSpace(value.charAt(end - 1)))
        {
            end--;
        }
        // An all-white-space value reaches the part parser with length 0 and is rejected there.
        return parseInt(value, start, end - start);
    }

    /**
     * Parses part of a character sequence.
     *
     * @param value the characters
     * @param offset the index of the first character
     * @param length the number of characters
     * @return the integer value
     * @throws NumberFormatException if the part is not a legal xs:int
     */
    public static int parseInt(CharSequence value, int offset, int length)
    {
        assert value != null : "XSDInt::parseInt(): value is null.";
        // Bounds are checked before any charAt, and an empty part is not a number.
        if (length <= 0 || offset < 0 || offset + length > value.length())
        {
            throw new NumberFormatException(String.valueOf(value));
        }
        int i = offset;
        int end = offset + length;
        boolean isNegative = false;
        char c = value.charAt(i);
        if (c == '-' || c == '+')
        {
            isNegative = (c == '-');
            i++;
            // A lone sign, "-" or "+", is rejected.
            if (i == end)
            {
                throw new NumberFormatException(value.subSequence(offset, end).toString());
            }
        }
        // A long is used so that a value just past the int range is still computed exactly before
        // it is rejected.
        long result = 0;
        // Leading zeros are accepted: "007" is 7.
        for (; i < end; i++)
        {
            c = value.charAt(i);
            if (c < '0' || c > '9')
            {
                throw new NumberFormatException(value.subSequence(offset, end).toString());
            }
            result = result * 10 + (c - '0');
            // The limit is the magnitude of Integer.MIN_VALUE, so "-2147483648" passes. Checking
            // after each digit keeps very long inputs from overflowing the long.
            if (result > 2147483648L)
            {
                throw new NumberFormatException(value.subSequence(offset, end).toString());
            }
        }
        if (isNegative)
        {
            result = -result;
        }
        // Only a positive 2147483648 can reach this point, so "+2147483648" fails here while its
        // negative is accepted.
        if (result > Integer.MAX_VALUE)
        {
            throw new NumberFormatException(value.subSequence(offset, end).toString());
        }
        return (int) result;
    }

    private XSDInt()
    {
    }
}
