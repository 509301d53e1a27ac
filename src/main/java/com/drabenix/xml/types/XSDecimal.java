package com.drabenix.xml.types;

import com.drabenix.error.TLException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * xs:decimal (type id 17): a decimal number of any precision, without exponent.
 */
public class XSDecimal extends XSNumeric
{
    /** The characters of zero. */
    public static final char[] ZERO = {'0'};

    /** The characters of zero with one fraction digit. */
    public static final char[] ZERO_POINT_ZERO = {'0', '.', '0'};

    /** The smallest long as a BigDecimal. */
    private static final BigDecimal MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);

    /** The largest long as a BigDecimal. */
    private static final BigDecimal MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);

    /**
     * This constructor creates an empty value.
     */
    public XSDecimal()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSDecimal(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSDecimal(String s)
    {
        attach(s);
    }

    /**
     * This constructor creates a value holding a decimal.
     * @param value the value
     */
    public XSDecimal(BigDecimal value)
    {
        attach(value);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return XS_DECIMAL;
    }

    /**
     * @see XSAnyType#getPrimitiveId()
     */
    protected int getPrimitiveId()
    {
        return XS_DECIMAL;
    }

    /**
     * Attaches the value to a decimal; null makes it empty.
     * @param value the value
     */
    public void attach(BigDecimal value)
    {
        if (value == null) {
            makeEmpty();
        }
        else {
            attach(format(value));
        }
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        return isWellFormed() && !isSpecial() && !hasExponent();
    }

    /**
     * @see XSAnyType#canonicalString()
     */
    protected String canonicalString()
    {
        // When toBigDecimal gives null, the lexical form is returned as it stands.
        BigDecimal value = toBigDecimal();
        return value == null ? toString() : format(value);
    }

    /**
     * Formats a decimal in canonical form: no exponent, no trailing fraction zeros, no point for
     * whole numbers.
     * @param value the value
     * @return String
     */
    static String format(BigDecimal value)
    {
        if (value.signum() == 0) {
            // A zero of any scale, such as 0.000, always gives "0".
            return "0";
        }
        // toPlainString avoids an exponent. A double converted as 1.0E20 comes out as
        // 100000000000000000000.
        String s = value.toPlainString();
        // Trailing zeros are stripped only after a point, so 100 keeps its zeros. The point stops
        // the loop, so it cannot run past the start.
        if (s.indexOf('.') >= 0) {
            int end = s.length();
            while (s.charAt(end - 1) == '0') {
                end--;
            }
            // A point left with no fraction digits goes too. For example, 12.500 gives 12.5 and
            // 3.00 gives 3.
            if (s.charAt(end - 1) == '.') {
                end--;
            }
            s = s.substring(0, end);
        }
        return s;
    }

    /**
     * Converts numbers exactly (float and double by their shortest decimal text) and booleans to
     * 1 or 0.
     * @see XSAnyType#convert(TypedValue)
     */
    protected boolean convert(TypedValue value)
    {
        BigDecimal decimal = decimalOf(value);
        if (decimal == null) {
            return super.convert(value);
        }
        attach(format(decimal));
        // The formatted text is checked again, so the result reports whether the attached form is
        // a valid decimal.
        return isValid();
    }

    /**
     * Returns the decimal value of a number or boolean, or null for strings and untyped values.
     * NaN and infinities give a value that fails validation.
     */
    static BigDecimal decimalOf(TypedValue value)
    {
        if (value instanceof XSBoolean) {
            return ((XSBoolean) value).getBooleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof XSDouble || value instanceof XSFloat) {
            XSNumeric numeric = (XSNumeric) value;
            // NaN, infinities and malformed floating values throw NumberFormatException. castFrom
            // turns this into an invalid-cast error.
            if (numeric.isNaN() || numeric.isInfinity() || !numeric.isWellFormed()) {
                throw new NumberFormatException();
            }
            // The shortest decimal text is used instead of the exact binary value, so the double
            // 0.1 becomes exactly 0.1.
            return value instanceof XSFloat
                ? new BigDecimal(Float.toString(((XSFloat) value).getFloatValue()))
                : new BigDecimal(Double.toString(((XSDouble) value).getDoubleValue()));
        }
        if (value instanceof XSDecimal) {
            return ((XSDecimal) value).toBigDecimal();
        }
        // Null tells convert to fall back to the superclass for strings and untyped values.
        return null;
    }

    /**
     * @see XSAnyType#castFrom(TypedValue)
     */
    public void castFrom(TypedValue value) throws TLException
    {
        try {
            super.castFrom(value);
        }
        catch (NumberFormatException e) {
            // The value is emptied before throwing, so a failed cast leaves no partial result
            // behind.
            makeEmpty();
            throw Lexical.invalidCast(value.toString(), getTypeName());
        }
    }

    /**
     * Returns the value as a BigDecimal.
     * @return BigDecimal
     */
    public BigDecimal getDecimal()
    {
        return toBigDecimal();
    }

    /**
     * Returns the value truncated to an int.
     * @return int
     */
    public int getIntegerValue()
    {
        BigDecimal value = toBigDecimal();
        // The fraction is dropped toward zero, and an empty or invalid value gives 0.
        return value == null ? 0 : value.intValue();
    }

    /**
     * Returns the value as a long.
     * @return long
     * @throws OverflowException when the value is not a whole number that fits a long
     */
    public long getLongValue()
    {
        BigDecimal value = toBigDecimal();
        // A null, a value outside the long range and any value with a nonzero fraction all throw.
        // For example, 2.00 gives 2 but 2.50 throws. Zero is exempt from the fraction test.
        if (value == null || value.compareTo(MIN_LONG) < 0 || value.compareTo(MAX_LONG) > 0
            || value.signum() != 0 && value.stripTrailingZeros().scale() > 0) {
            throw new OverflowException("XSDecimal::getLongValue(): " + this + " is not a long.");
        }
        return value.longValue();
    }

    /**
     * Returns the value truncated to a BigInteger.
     * @return BigInteger
     */
    public BigInteger getInteger()
    {
        BigDecimal value = toBigDecimal();
        // An empty or invalid value gives zero rather than throwing. The fraction is dropped
        // toward zero.
        return value == null ? BigInteger.ZERO : value.toBigInteger();
    }
}
