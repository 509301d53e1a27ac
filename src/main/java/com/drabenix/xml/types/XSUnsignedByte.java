package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:unsignedByte (type id 51): an integer from 0 to 255.
 */
public class XSUnsignedByte extends XSUnsignedShort
{
    /** The smallest value. */
    private static final BigInteger MINIMUM = new BigInteger("0");

    /** The largest value. */
    private static final BigInteger MAXIMUM = new BigInteger("255");

    /**
     * This constructor creates an empty value.
     */
    public XSUnsignedByte()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSUnsignedByte(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSUnsignedByte(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 51;
    }

    /**
     * @see XSInteger#getMinimum()
     */
    protected BigInteger getMinimum()
    {
        // The bounds are built once for the class and shared by every instance.
        return MINIMUM;
    }

    /**
     * @see XSInteger#getMaximum()
     */
    protected BigInteger getMaximum()
    {
        // This overrides the 65535 bound of XSUnsignedShort, which this class extends. Without it
        // an unsignedByte would accept values up to 65535.
        return MAXIMUM;
    }
}
