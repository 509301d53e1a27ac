package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:short (type id 47): a 16-bit integer.
 */
public class XSShort extends XSInt
{
    /** The smallest value. */
    private static final BigInteger MINIMUM = new BigInteger("-32768");

    /** The largest value. */
    private static final BigInteger MAXIMUM = new BigInteger("32767");

    /**
     * This constructor creates an empty value.
     */
    public XSShort()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSShort(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSShort(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 47;
    }

    /**
     * @see XSInteger#getMinimum()
     */
    protected BigInteger getMinimum()
    {
        // These bounds equal Short.MIN_VALUE and Short.MAX_VALUE.
        return MINIMUM;
    }

    /**
     * @see XSInteger#getMaximum()
     */
    protected BigInteger getMaximum()
    {
        return MAXIMUM;
    }

    /**
     * Returns the value as a short.
     * @return short
     */
    public short getShortValue()
    {
        // The narrowing cast is exact only within -32768..32767; outside, it keeps the low 16
        // bits, so 32768 would become -32768.
        return (short) getIntegerValue();
    }
}
