package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * xs:float (type id 22): a 32-bit floating-point number.
 */
public class XSFloat extends XSNumeric
{
    /** The lexical form of positive infinity. */
    public static final CharArrayReference POSITIVE_INFINITY = new CharString("INF");

    /** The lexical form of negative infinity. */
    public static final CharArrayReference NEGATIVE_INFINITY = new CharString("-INF");

    /** The lexical form of negative zero. */
    public static final CharArrayReference MINUS_ZERO = new CharString("-0");

    /** The lexical form of positive zero. */
    public static final CharArrayReference PLUS_ZERO = new CharString("0");

    /**
     * This field contains the value, when known.
     */
    private float m_value;

    /**
     * This field tells whether m_value holds the value of the lexical form.
     */
    private boolean m_known;

    /**
     * This constructor creates an empty value.
     */
    public XSFloat()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSFloat(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSFloat(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return XS_FLOAT;
    }

    /**
     * @see XSAnyType#getPrimitiveId()
     */
    protected int getPrimitiveId()
    {
        return XS_FLOAT;
    }

    /**
     * @see XSAnyType#changed()
     */
    protected void changed()
    {
        super.changed();
        // Clearing m_known after super.changed() makes the next getFloatValue reparse the new
        // lexical form instead of returning a stale number.
        m_known = false;
    }

    /**
     * Attaches the value to a number and its lexical form.
     * @param value the value
     * @param lexical the lexical form of the value, or null for the canonical one
     */
    public void attach(float value, CharArrayReference lexical)
    {
        if (lexical == null) {
            // With no lexical form given, the canonical text is built from Float.toString, so 1.0f
            // is formatted from "1.0".
            attach(formatFloating(value, Float.toString(value)));
        }
        else {
            attach(lexical.getArray(), lexical.getOffset(), lexical.getLength());
        }
        // These are set after the lexical attach, so the number stays cached even if attaching
        // resets m_known through changed().
        m_value = value;
        m_known = true;
    }

    /**
     * Attaches the value to a number, in canonical form.
     * @param value the value
     */
    public void attach(float value)
    {
        attach(value, null);
    }

    /**
     * Attaches the value to a Float (generated Java-call code binds object results this way); null
     * makes it empty.
     * @param value the value
     */
    public void attach(Float value)
    {
        if (value == null) {
            makeEmpty();
        }
        else {
            attach(value.floatValue());
        }
    }

    /**
     * Returns the value.
     * @return float
     */
    public float getFloatValue()
    {
        if (!m_known) {
            // Well-formed, non-special forms go through Float.parseFloat, which keeps float
            // precision. Forms that are special or malformed take the superclass double, narrowed
            // to float.
            m_value = isWellFormed() && !isSpecial() ? Float.parseFloat(plain()) : (float) super.toDouble();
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
        return round(getFloatValue());
    }

    /**
     * @see XSNumeric#toDouble()
     */
    public double toDouble()
    {
        return getFloatValue();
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
            // A malformed form has no canonical form, so its text is returned as it stands.
            return toString();
        }
        float value = getFloatValue();
        return formatFloating(value, Float.toString(value));
    }

    /**
     * Converts numbers and booleans by value; strings and untyped values by their lexical form.
     * @see XSAnyType#convert(TypedValue)
     */
    protected boolean convert(TypedValue value)
    {
        // Other numeric types convert by value. A float source is left out here, so it takes the
        // lexical path.
        boolean numeric = value instanceof XSNumeric && !(value instanceof XSFloat);
        if (byNumber(value, numeric)) {
            // The double is narrowed to float and the canonical form is rebuilt, so 0.1d becomes
            // 0.100000001490116119384765625.
            attach((float) doubleOf(value));
            return true;
        }
        // A numeric source that byNumber did not take is refused rather than reparsed from its
        // text.
        return !numeric && super.convert(value);
    }
}
