package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:int (type id 32): a 32-bit integer.
 */
public class XSInt extends XSLong
{
    /** The smallest value. */
    private static final BigInteger MINIMUM = new BigInteger("-2147483648");

    /** The largest value. */
    private static final BigInteger MAXIMUM = new BigInteger("2147483647");

    /**
     * This constructor creates an empty value.
     */
    public XSInt()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSInt(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSInt(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 32;
    }

    /**
     * @see XSInteger#getMinimum()
     */
    protected BigInteger getMinimum()
    {
        // This replaces the XSLong bound. XSInteger.isValid compares as BigInteger, so
        // "-2147483649" is well formed but invalid.
        return MINIMUM;
    }

    /**
     * @see XSInteger#getMaximum()
     */
    protected BigInteger getMaximum()
    {
        // "2147483648" parses without overflow but fails this bound.
        return MAXIMUM;
    }
}
