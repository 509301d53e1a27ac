package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:nonPositiveInteger (type id 42): an integer not above 0.
 */
public class XSNonPositiveInteger extends XSInteger
{
    /** The largest value. */
    private static final BigInteger MAXIMUM = new BigInteger("0");

    /**
     * This constructor creates an empty value.
     */
    public XSNonPositiveInteger()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSNonPositiveInteger(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSNonPositiveInteger(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 42;
    }

    /**
     * @see XSInteger#getMinimum()
     */
    protected BigInteger getMinimum()
    {
        return null;
    }

    /**
     * @see XSInteger#getMaximum()
     */
    protected BigInteger getMaximum()
    {
        // "0" is valid and "1" is not. Subclass XSNegativeInteger lowers this to -1.
        return MAXIMUM;
    }
}
