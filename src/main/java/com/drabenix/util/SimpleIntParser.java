package com.drabenix.util;

/**
 * Parses decimal ints from character sequences without creating strings.
 */
public final class SimpleIntParser
{
    /**
     * Disallow construction of utility class.
     */
    private SimpleIntParser()
    {
    }

    /**
     * Parses the whole sequence as a decimal int with an optional sign.
     * @param cs the characters
     * @return int
     * @throws NumberFormatException if the characters are not a decimal int
     */
    public static int parseInt(CharSequence cs)
    {
        return parseInt(cs, 0, cs.length());
    }

    /**
     * Parses part of the sequence as a decimal int with an optional sign.
     * @param cs the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     * @return int
     * @throws NumberFormatException if the characters are not a decimal int
     */
    public static int parseInt(CharSequence cs, int offset, int length)
    {
        int end = offset + length;
        // An empty range, or one reaching outside the sequence, is rejected before any character
        // is read.
        if (offset < 0 || length <= 0 || end > cs.length()) {
            throw new NumberFormatException("No int in \"" + cs + "\" at " + offset + ", length " + length + ".");
        }
        int i = offset;
        boolean negative = false;
        char c = cs.charAt(i);
        if (c == '-' || c == '+') {
            negative = (c == '-');
            // A sign with nothing after it has no digits to parse.
            if (++i == end) {
                throw new NumberFormatException("No digits in \"" + cs + "\".");
            }
        }
        // Accumulated negatively so that Integer.MIN_VALUE can be parsed.
        long result = 0;
        for (; i < end; i++) {
            c = cs.charAt(i);
            if (c < '0' || c > '9') {
                throw new NumberFormatException("Not a digit in \"" + cs + "\": '" + c + "'.");
            }
            result = result * 10 - (c - '0');
            // The check after every digit keeps the long far from its own limits.
            if (result < Integer.MIN_VALUE) {
                throw new NumberFormatException("Int overflow in \"" + cs + "\".");
            }
        }
        // Example: "2147483648" reaches -2147483648 in the loop, then negates to 2147483648 >
        // MAX_VALUE and throws. "-2147483648" returns MIN_VALUE, and "-0" gives 0.
        if (!negative) {
            result = -result;
            if (result > Integer.MAX_VALUE) {
                throw new NumberFormatException("Int overflow in \"" + cs + "\".");
            }
        }
        return (int) result;
    }
}
