package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:long (type id 35): a 64-bit integer.
 */
public class XSLong extends XSInteger
{
    /** The smallest value. */
    private static final BigInteger MINIMUM = new BigInteger("-9223372036854775808");

    /** The largest value. */
    private static final BigInteger MAXIMUM = new BigInteger("9223372036854775807");

    /**
     * This constructor creates an empty value.
     */
    public XSLong()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSLong(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSLong(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 35;
    }

    /**
     * @see XSInteger#getMinimum()
     */
    protected BigInteger getMinimum()
    {
        // These are Long.MIN_VALUE and Long.MAX_VALUE. XSInt extends this class and overrides
        // both, so these apply only to xs:long itself.
        return MINIMUM;
    }

    /**
     * @see XSInteger#getMaximum()
     */
    protected BigInteger getMaximum()
    {
        // "9223372036854775808" is well formed but exceeds this bound, so it is invalid.
        return MAXIMUM;
    }
}
