package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:positiveInteger (type id 45): an integer above 0.
 */
public class XSPositiveInteger extends XSNonNegativeInteger
{
    /** The smallest value. */
    private static final BigInteger MINIMUM = new BigInteger("1");

    /**
     * This constructor creates an empty value.
     */
    public XSPositiveInteger()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSPositiveInteger(char[] array, int offset, int length)
    {
        // Only 0 is excluded compared with xs:nonNegativeInteger; the smallest value is 1.
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSPositiveInteger(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 45;
    }

    /**
     * @see XSInteger#getMinimum()
     */
    protected BigInteger getMinimum()
    {
        return MINIMUM;
    }

    /**
     * @see XSInteger#getMaximum()
     */
    protected BigInteger getMaximum()
    {
        // No upper bound: a positive integer may be arbitrarily large.
        return null;
    }
}
