package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:unsignedLong (type id 53): an integer from 0 to 2^64-1.
 */
public class XSUnsignedLong extends XSNonNegativeInteger
{
    /** The smallest value. */
    private static final BigInteger MINIMUM = new BigInteger("0");

    /** The largest value. */
    private static final BigInteger MAXIMUM = new BigInteger("18446744073709551615");

    /**
     * This constructor creates an empty value.
     */
    public XSUnsignedLong()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSUnsignedLong(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSUnsignedLong(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 53;
    }

    /**
     * @see XSInteger#getMinimum()
     */
    protected BigInteger getMinimum()
    {
        // The classes that extend this one (unsignedInt, unsignedShort, unsignedByte) each
        // override both bounds with their own narrower values.
        return MINIMUM;
    }

    /**
     * @see XSInteger#getMaximum()
     */
    protected BigInteger getMaximum()
    {
        // 18446744073709551615 is 2^64-1. It is above Long.MAX_VALUE (9223372036854775807), so
        // only a BigInteger holds the full range.
        return MAXIMUM;
    }
}
