package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:byte (type id 13): an 8-bit integer.
 */
public class XSByte extends XSShort
{
    /** The smallest value. */
    private static final BigInteger MINIMUM = new BigInteger("-128");

    /** The largest value. */
    private static final BigInteger MAXIMUM = new BigInteger("127");

    /**
     * This constructor creates an empty value.
     */
    public XSByte()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSByte(char[] array, int offset, int length)
    {
        // The characters are shared, not copied, so changing the array later changes this value.
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSByte(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 13;
    }

    /**
     * @see XSInteger#getMinimum()
     */
    protected BigInteger getMinimum()
    {
        // The bounds are those of a Java byte, so any value within them keeps its number through
        // the narrowing cast in getByte.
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
     * Returns the value as a byte.
     * @return byte
     */
    public byte getByte()
    {
        // The cast keeps the number only when it lies between MINIMUM and MAXIMUM.
        return (byte) getIntegerValue();
    }
}
