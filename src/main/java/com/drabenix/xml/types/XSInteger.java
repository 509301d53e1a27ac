package com.drabenix.xml.types;

import com.drabenix.error.TLException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * xs:integer (type id 33): a whole number of any size. Its subtypes restrict the range.
 */
public class XSInteger extends XSDecimal
{
    /**
     * This constructor creates an empty value.
     */
    public XSInteger()
    {
    }

    /**
     * This constructor creates a value holding an int.
     * @param value the value
     * @throws TLException never; declared for the callers
     */
    public XSInteger(int value) throws TLException
    {
        attachInteger(value);
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSInteger(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSInteger(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return XS_INTEGER;
    }

    /**
     * Returns the smallest value of the type, or null when unbounded.
     * @return BigInteger
     */
    protected BigInteger getMinimum()
    {
        return null;
    }

    /**
     * Returns the largest value of the type, or null when unbounded.
     * @return BigInteger
     */
    protected BigInteger getMaximum()
    {
        return null;
    }

    /**
     * Attaches the value to an int.
     * @param value the value
     * @throws TLException never; declared for the callers
     */
    public void attachInteger(int value) throws TLException
    {
        // This gives the same decimal text as attach(int), which goes through a long.
        attach(Integer.toString(value));
    }

    /**
     * Attaches the value to a long.
     * @param value the value
     * @throws TLException never; declared for the callers
     */
    public void attachInteger(long value) throws TLException
    {
        // This resolves to attach(long), not back to attachInteger(long).
        attach(value);
    }

    /**
     * Attaches the value to a long.
     * @param value the value
     */
    public void attach(long value)
    {
        attach(Long.toString(value));
    }

    /**
     * Attaches the value to an int (generated Java-call code binds xs:int results this way).
     * @param value the value
     */
    public void attach(int value)
    {
        // The cast selects attach(long). Without it this call would resolve to attach(int) itself
        // and recurse.
        attach((long)value);
    }

    /**
     * Attaches the value to a short (generated Java-call code binds xs:short results this way).
     * @param value the value
     */
    public void attach(short value)
    {
        // The cast is needed for the same reason: without it this would call attach(short) again.
        attach((long)value);
    }

    /**
     * Attaches the value to a byte (generated Java-call code binds xs:byte results this way).
     * @param value the value
     */
    public void attach(byte value)
    {
        // The cast is needed for the same reason: without it this would call attach(byte) again.
        attach((long)value);
    }

    /**
     * Attaches the value to a Long (generated Java-call code binds object results this way); null
     * makes it empty.
     * @param value the value
     */
    public void attach(Long value)
    {
        if (value == null) {
            makeEmpty();
        }
        else {
            attach(value.longValue());
        }
    }

    /**
     * Attaches the value to a Integer (generated Java-call code binds object results this way); null
     * makes it empty.
     * @param value the value
     */
    public void attach(Integer value)
    {
        if (value == null) {
            makeEmpty();
        }
        else {
            // intValue() selects the primitive overload, not attach(Integer).
            attach(value.intValue());
        }
    }

    /**
     * Attaches the value to a Short (generated Java-call code binds object results this way); null
     * makes it empty.
     * @param value the value
     */
    public void attach(Short value)
    {
        if (value == null) {
            makeEmpty();
        }
        else {
            attach(value.shortValue());
        }
    }

    /**
     * Attaches the value to a Byte (generated Java-call code binds object results this way); null
     * makes it empty.
     * @param value the value
     */
    public void attach(Byte value)
    {
        if (value == null) {
            makeEmpty();
        }
        else {
            attach(value.byteValue());
        }
    }

    /**
     * Attaches the value to a BigInteger; null makes it empty.
     * @param value the value
     */
    public void attach(BigInteger value)
    {
        if (value == null) {
            makeEmpty();
        }
        else {
            attach(value.toString());
        }
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        // A numeric form with a point or exponent is not an integer here, so "1.0" and "1E0" are
        // both invalid.
        if (!isWellFormed() || isSpecial() || hasExponent() || hasPoint()) {
            return false;
        }
        BigInteger min = getMinimum();
        BigInteger max = getMaximum();
        // Unbounded types skip getInteger(), so any well-formed integer of any length is valid.
        if (min == null && max == null) {
            return true;
        }
        BigInteger value = getInteger();
        // A null bound leaves that side open. For example, with minimum 0 and no maximum, "-1"
        // fails and any positive number passes.
        return (min == null || value.compareTo(min) >= 0) && (max == null || value.compareTo(max) <= 0);
    }

    /**
     * @see XSAnyType#canonicalString()
     */
    protected String canonicalString()
    {
        BigDecimal value = toBigDecimal();
        // The text is rebuilt from the number, so a value read as 7 prints as "7" whatever zeros
        // or sign it was written with.
        return value == null ? toString() : value.toBigInteger().toString();
    }

    /**
     * Converts numbers by truncation toward zero and booleans to 1 or 0.
     * @see XSAnyType#convert(TypedValue)
     */
    protected boolean convert(TypedValue value)
    {
        BigDecimal decimal = decimalOf(value);
        if (decimal == null) {
            return super.convert(value);
        }
        // toBigInteger drops the fraction toward zero: 2.7 gives 2 and -2.7 gives -2. The
        // subtype's range is then checked, so 3000000000.5 cast to XSInt returns false.
        attach(decimal.toBigInteger().toString());
        return isValid();
    }

    /**
     * Returns the value as an int (wrapping when it does not fit).
     * @see XSDecimal#getIntegerValue()
     */
    public int getIntegerValue()
    {
        // At most nine digits always fit an int (999999999), so this loop cannot overflow. Ten or
        // more digits go to the superclass.
        if (isWellFormed() && !hasPoint() && !hasExponent() && getIntegerLength() > 0
            && getIntegerLength() < 10) {
            char[] a = getArray();
            int offset = getIntegerOffset();
            int result = 0;
            for (int i = 0; i < getIntegerLength(); i++) {
                // Each character of the integer part is taken as a digit '0' to '9'.
                result = result * 10 + (a[offset + i] - '0');
            }
            // For example, "-123" accumulates 123 and returns -123.
            return isNegative() ? -result : result;
        }
        return super.getIntegerValue();
    }

    /**
     * Adds one to the value.
     */
    public void increment()
    {
        // The sum is a BigInteger, so it never wraps. 9223372036854775807 becomes
        // 9223372036854775808, which an XSLong then reports invalid.
        attach(getInteger().add(BigInteger.ONE));
    }
}
