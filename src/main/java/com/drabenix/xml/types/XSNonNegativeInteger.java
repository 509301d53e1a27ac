package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:nonNegativeInteger (type id 41): an integer not below 0.
 */
public class XSNonNegativeInteger extends XSInteger
{
    /** The smallest value. */
    private static final BigInteger MINIMUM = new BigInteger("0");

    /**
     * This constructor creates an empty value.
     */
    public XSNonNegativeInteger()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSNonNegativeInteger(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSNonNegativeInteger(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 41;
    }

    /**
     * @see XSInteger#getMinimum()
     */
    protected BigInteger getMinimum()
    {
        // "0" is valid and "-1" is not. With no maximum, any number of digits above zero passes.
        return MINIMUM;
    }

    /**
     * @see XSInteger#getMaximum()
     */
    protected BigInteger getMaximum()
    {
        // No upper bound. Only the minimum is checked.
        return null;
    }
}
