package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * xs:double (type id 18): a 64-bit floating-point number.
 */
public class XSDouble extends XSNumeric
{
    /** The lexical form of positive infinity. */
    public static final CharArrayReference POSITIVE_INFINITY = new CharString("INF");

    /** The lexical form of negative infinity. */
    public static final CharArrayReference NEGATIVE_INFINITY = new CharString("-INF");

    /** The lexical form of negative zero. */
    public static final CharArrayReference MINUS_ZERO = new CharString("-0");

    /** The lexical form of positive zero. */
    public static final CharArrayReference PLUS_ZERO = new CharString("0");

    /** The characters of 0.0E0. */
    public static final char[] ZERO_POINT_ZERO_E_ZERO = {'0', '.', '0', 'E', '0'};

    /** A shared NaN value; it must not be changed. */
    public static final XSDouble NAN = new XSDouble("NaN");

    /**
     * This field contains the value, when known.
     */
    private double m_value;

    /**
     * This field tells whether m_value holds the value of the lexical form.
     */
    private boolean m_known;

    /**
     * This constructor creates an empty value.
     */
    public XSDouble()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSDouble(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSDouble(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return XS_DOUBLE;
    }

    /**
     * @see XSAnyType#getPrimitiveId()
     */
    protected int getPrimitiveId()
    {
        return XS_DOUBLE;
    }

    /**
     * @see XSAnyType#changed()
     */
    protected void changed()
    {
        super.changed();
        m_known = false;
    }

    /**
     * Attaches the value to a number and its lexical form.
     * @param value the value
     * @param lexical the lexical form of the value, or null for the canonical one
     */
    public void attach(double value, CharArrayReference lexical)
    {
        if (lexical == null) {
            attach(formatFloating(value, Double.toString(value)));
        }
        else {
            attach(lexical.getArray(), lexical.getOffset(), lexical.getLength());
        }
        // m_value is set after attaching, so getDoubleValue returns the number given rather than
        // one parsed from the lexical form. A given lexical form is not checked against the
        // number.
        m_value = value;
        m_known = true;
    }

    /**
     * Attaches the value to a number, in canonical form.
     * @param value the value
     */
    public void attach(double value)
    {
        attach(value, null);
    }

    /**
     * Attaches the value to a Double (generated Java-call code binds object results this way); null
     * makes it empty.
     * @param value the value
     */
    public void attach(Double value)
    {
        if (value == null) {
            makeEmpty();
        }
        else {
            attach(value.doubleValue());
        }
    }

    /**
     * Returns the value.
     * @return double
     */
    public double getDoubleValue()
    {
        if (!m_known) {
            m_value = isNaN() ? Double.NaN : (isInfinity() ? (isNegative() ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY) : super.toDouble());
            m_known = true;
        }
        return m_value;
    }

    /**
     * Returns the value rounded to the nearest int (halves upward), as fn:round does.
     * @return int
     */
    public int getRoundedValue()
    {
        return round(getDoubleValue());
    }

    /**
     * @see XSNumeric#toDouble()
     */
    public double toDouble()
    {
        return getDoubleValue();
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        return isWellFormed();
    }

    /**
     * @see XSAnyType#canonicalString()
     */
    protected String canonicalString()
    {
        if (!isWellFormed()) {
            // A malformed lexical form is returned unchanged, since it has no number to format.
            return toString();
        }
        double value = getDoubleValue();
        return formatFloating(value, Double.toString(value));
    }

    /**
     * Converts numbers and booleans by value; strings and untyped values by their lexical form.
     * @see XSAnyType#convert(TypedValue)
     */
    protected boolean convert(TypedValue value)
    {
        // numeric is true only for numbers of other types. When byNumber refuses one of them, the
        // result is false, not a conversion of its lexical form.
        boolean numeric = value instanceof XSNumeric && !(value instanceof XSDouble);
        if (byNumber(value, numeric)) {
            attach(doubleOf(value));
            return true;
        }
        return !numeric && super.convert(value);
    }
}
