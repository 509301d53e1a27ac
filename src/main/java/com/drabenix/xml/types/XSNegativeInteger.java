package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:negativeInteger (type id 38): an integer below 0.
 */
public class XSNegativeInteger extends XSNonPositiveInteger
{
    /** The largest value. */
    private static final BigInteger MAXIMUM = new BigInteger("-1");

    /**
     * This constructor creates an empty value.
     */
    public XSNegativeInteger()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSNegativeInteger(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSNegativeInteger(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 38;
    }

    /**
     * @see XSInteger#getMinimum()
     */
    protected BigInteger getMinimum()
    {
        // This keeps the parent's open lower bound.
        return null;
    }

    /**
     * @see XSInteger#getMaximum()
     */
    protected BigInteger getMaximum()
    {
        // This replaces the parent's maximum of 0, so "0" is valid for XSNonPositiveInteger but
        // invalid here.
        return MAXIMUM;
    }
}
