package com.drabenix.xml.types;

import com.drabenix.error.TLException;

import java.math.BigDecimal;

/**
 * The common base of the numeric types (decimal and its subtypes, float and double). It has no
 * type id. The lexical form is parsed lazily into the offsets of its sign, integer digits,
 * fraction digits and exponent, which the numeric functions read straight from the characters.
 * All offsets are absolute indexes into getArray(); -1 means the part is absent.
 */
public abstract class XSNumeric extends XSAnyAtomicType
{
    /** The characters of NaN. */
    public static final char[] NAN_LIT = {'N', 'a', 'N'};

    /** The characters of zero. */
    public static final char[] ZERO = {'0'};

    /** The characters of negative zero. */
    static final char[] NEGATIVE_ZERO = {'-', '0'};

    /** No special value. */
    private static final int FINITE = 0;

    /** The special value NaN. */
    private static final int NAN = 1;

    /** The special value INF (with or without sign). */
    private static final int INFINITY = 2;

    /**
     * This field tells whether the lexical form has been parsed.
     */
    private boolean m_parsed;

    /**
     * This field tells whether the lexical form is a well-formed number.
     */
    private boolean m_wellFormed;

    /**
     * This field contains FINITE, NAN or INFINITY.
     */
    private int m_special;

    /**
     * This field contains the offset of the sign, or -1.
     */
    private int m_signOffset;

    /**
     * This field contains the offset of the integer digits, or -1.
     */
    private int m_integerOffset;

    /**
     * This field contains the number of integer digits.
     */
    private int m_integerLength;

    /**
     * This field contains the offset of the fraction digits (after the point), or -1.
     */
    private int m_fractionalOffset;

    /**
     * This field contains the number of fraction digits.
     */
    private int m_fractionalLength;

    /**
     * This field tells whether the lexical form has a decimal point.
     */
    private boolean m_point;

    /**
     * This field contains the offset of the exponent (after the E), or -1.
     */
    private int m_exponentOffset;

    /**
     * This field contains the number of characters of the exponent, its sign included.
     */
    private int m_exponentLength;

    /**
     * This constructor creates an empty value.
     */
    public XSNumeric()
    {
    }

    /**
     * @see XSAnyType#changed()
     */
    protected void changed()
    {
        // Any new lexical form makes the cached offsets stale, so the next accessor parses again.
        m_parsed = false;
    }

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        return Lexical.COLLAPSE;
    }

    /**
     * Numbers are cast from strings, untyped values, booleans and other numbers.
     * @see XSAnyType#accepts(int)
     */
    protected boolean accepts(int primitiveId)
    {
        // 48 is the id XSString reports; XS_DECIMAL, XS_DOUBLE and XS_FLOAT let numbers cast
        // between the numeric types.
        return primitiveId == 48 || primitiveId == 4 || primitiveId == 12 || primitiveId == XS_DECIMAL
            || primitiveId == XS_DOUBLE || primitiveId == XS_FLOAT;
    }

    /**
     * Parses the lexical form into its parts.
     */
    private void parse()
    {
        if (m_parsed) {
            return;
        }
        // The flag is set and every field reset before any early return, so an empty or malformed
        // form leaves offsets at -1 and lengths at 0, never values left over from an earlier form.
        m_parsed = true;
        m_special = FINITE;
        m_signOffset = -1;
        m_integerOffset = -1;
        m_integerLength = 0;
        m_fractionalOffset = -1;
        m_fractionalLength = 0;
        m_exponentOffset = -1;
        m_exponentLength = 0;
        m_point = false;
        m_wellFormed = false;
        if (m_empty) {
            return;
        }
        char[] a = m_array;
        int i = m_offset;
        int end = m_offset + m_length;
        // White space is skipped in place rather than trimmed into a copy, because the offsets
        // must stay absolute indexes into the shared array: "  12" gives integer offset 2.
        while (i < end && Lexical.isWhitespace(a[i])) {
            i++;
        }
        while (end > i && Lexical.isWhitespace(a[end - 1])) {
            end--;
        }
        // NaN is matched before any sign, so "-NaN" and "+NaN" are malformed, while "-INF" and
        // "+INF" are accepted below.
        if (end - i == 3 && a[i] == 'N' && a[i + 1] == 'a' && a[i + 2] == 'N') {
            m_special = NAN;
            m_wellFormed = true;
            return;
        }
        if (i < end && (a[i] == '-' || a[i] == '+')) {
            m_signOffset = i++;
        }
        if (end - i == 3 && a[i] == 'I' && a[i + 1] == 'N' && a[i + 2] == 'F') {
            m_special = INFINITY;
            m_wellFormed = true;
            return;
        }
        int start = i;
        while (i < end && a[i] >= '0' && a[i] <= '9') {
            i++;
        }
        if (i > start) {
            m_integerOffset = start;
            m_integerLength = i - start;
        }
        // A point with no digits after it ("5.") still sets m_point but leaves the fraction offset
        // at -1.
        if (i < end && a[i] == '.') {
            start = ++i;
            while (i < end && a[i] >= '0' && a[i] <= '9') {
                i++;
            }
            if (i > start) {
                m_fractionalOffset = start;
                m_fractionalLength = i - start;
            }
            m_point = true;
        }
        // At least one digit is needed on one side of the point, so ".", "-" and "e5" are
        // malformed.
        if (m_integerOffset < 0 && m_fractionalLength == 0) {
            return;
        }
        // The exponent offset points just after the E and covers its sign: "1E-3" gives offset 2
        // and length 2.
        if (i < end && (a[i] == 'e' || a[i] == 'E')) {
            start = ++i;
            if (i < end && (a[i] == '-' || a[i] == '+')) {
                i++;
            }
            int digits = i;
            while (i < end && a[i] >= '0' && a[i] <= '9') {
                i++;
            }
            // An E without digits ("1e", "1e+") leaves the form malformed.
            if (i == digits) {
                return;
            }
            m_exponentOffset = start;
            m_exponentLength = i - start;
        }
        // Any character left before the end makes the form malformed, although the parts found so
        // far stay recorded.
        m_wellFormed = i == end;
    }

    /**
     * Tells whether the lexical form is a well-formed number of any numeric type.
     * @return boolean
     */
    protected boolean isWellFormed()
    {
        parse();
        return m_wellFormed;
    }

    /**
     * Tells whether the lexical form has a decimal point.
     * @return boolean
     */
    protected boolean hasPoint()
    {
        parse();
        return m_point;
    }

    /**
     * Tells whether the lexical form has an exponent.
     * @return boolean
     */
    protected boolean hasExponent()
    {
        parse();
        return m_exponentOffset >= 0;
    }

    /**
     * Tells whether the lexical form is NaN or an infinity.
     * @return boolean
     */
    protected boolean isSpecial()
    {
        parse();
        return m_special != FINITE;
    }

    /**
     * Returns the lexical form without white space and without a leading '+'.
     * @return String
     */
    protected String plain()
    {
        String s = trimmed();
        return s.startsWith("+") ? s.substring(1) : s;
    }

    /**
     * Tells whether the value is NaN.
     * @return boolean
     */
    public boolean isNaN()
    {
        parse();
        return m_special == NAN;
    }

    /**
     * Tells whether the value is an infinity.
     * @return boolean
     */
    public boolean isInfinity()
    {
        parse();
        return m_special == INFINITY;
    }

    /**
     * Tells whether the value is positive infinity.
     * @return boolean
     */
    public boolean isPositiveInfinity()
    {
        return isInfinity() && !hasMinus();
    }

    /**
     * Tells whether the value is negative infinity.
     * @return boolean
     */
    public boolean isNegativeInfinity()
    {
        return isInfinity() && hasMinus();
    }

    /**
     * Tells whether the lexical form has a '-' sign.
     */
    private boolean hasMinus()
    {
        parse();
        // A '+' sign counts as no minus.
        return m_signOffset >= 0 && m_array[m_signOffset] == '-';
    }

    /**
     * Tells whether the value is zero (of either sign).
     * @return boolean
     */
    public boolean isZero()
    {
        parse();
        // The exponent is ignored: any form whose digits are all '0' is zero, such as "0.00E5",
        // ".0" and "-0".
        if (m_special != FINITE || m_empty) {
            return false;
        }
        for (int i = 0; i < m_integerLength; i++) {
            if (m_array[m_integerOffset + i] != '0') {
                return false;
            }
        }
        for (int i = 0; i < m_fractionalLength; i++) {
            if (m_array[m_fractionalOffset + i] != '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether the value carries a '-' sign (negative zero and -INF included).
     * @return boolean
     */
    public boolean isNegative()
    {
        // NaN is never negative; "-0" and "-INF" are.
        return !isNaN() && hasMinus();
    }

    /**
     * Returns true when the value is not negative.
     * @return boolean
     */
    public boolean getSign()
    {
        return !isNegative();
    }

    /**
     * Returns the effective boolean value: false for zero and NaN.
     * @return boolean
     */
    public boolean booleanValue()
    {
        return !m_empty && !isNaN() && !isZero();
    }

    /**
     * @see TypedValue#effectiveBooleanValue()
     */
    public boolean effectiveBooleanValue()
    {
        return booleanValue();
    }

    /**
     * Returns the offset of the sign, or -1.
     * @return int
     */
    public int getSignOffset()
    {
        parse();
        return m_signOffset;
    }

    /**
     * Returns the offset of the first integer digit, or -1.
     * @return int
     */
    public int getIntegerOffset()
    {
        parse();
        return m_integerOffset;
    }

    /**
     * Returns the number of integer digits.
     * @return int
     */
    public int getIntegerLength()
    {
        parse();
        return m_integerLength;
    }

    /**
     * Returns the offset of the first fraction digit, or -1 when there are no fraction digits.
     * @return int
     */
    public int getFractionalOffset()
    {
        parse();
        return m_fractionalOffset;
    }

    /**
     * Returns the number of fraction digits.
     * @return int
     */
    public int getFractionalLength()
    {
        parse();
        return m_fractionalLength;
    }

    /**
     * Returns the offset of the exponent (just after the E), or -1.
     * @return int
     */
    public int getExponentOffset()
    {
        parse();
        return m_exponentOffset;
    }

    /**
     * Returns the number of characters of the exponent, its sign included.
     * @return int
     */
    public int getExponentLength()
    {
        parse();
        return m_exponentLength;
    }

    /**
     * Returns the value of the exponent, 0 when there is none.
     * @return int
     */
    public int getExponent()
    {
        parse();
        if (m_exponentOffset < 0) {
            return 0;
        }
        int i = m_exponentOffset;
        int end = i + m_exponentLength;
        boolean negative = false;
        if (m_array[i] == '-' || m_array[i] == '+') {
            negative = m_array[i++] == '-';
        }
        // The digits build up in a long and stop at Integer.MAX_VALUE, so "E99999999999" cannot
        // overflow; a negative exponent stops at -Integer.MAX_VALUE.
        long value = 0;
        while (i < end) {
            value = value * 10 + (m_array[i++] - '0');
            if (value > Integer.MAX_VALUE) {
                value = Integer.MAX_VALUE;
            }
        }
        return (int) (negative ? -value : value);
    }

    /**
     * Makes the value zero.
     */
    public void assumeZero()
    {
        attach(ZERO, 0, ZERO.length);
    }

    /**
     * Makes the value negative zero (zero for decimals and integers).
     */
    public void assumeNegativeZero()
    {
        attach(NEGATIVE_ZERO, 0, NEGATIVE_ZERO.length);
    }

    /**
     * Returns the value as a double.
     * @return double
     */
    public double toDouble()
    {
        parse();
        // An empty value counts as NaN.
        if (m_special == NAN || m_empty) {
            return Double.NaN;
        }
        if (m_special == INFINITY) {
            return hasMinus() ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        try {
            // A malformed form makes parseDouble throw, and that gives NaN rather than an
            // exception.
            return Double.parseDouble(trimmed());
        }
        catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Returns a hash of the value, so that equal numbers of other types or lexical forms (2, 2.0,
     * 2e0, -0) hash alike.
     * @see Object#hashCode()
     */
    public int hashCode()
    {
        // Adding 0.0 turns -0.0 into 0.0, so "-0" and "0" hash alike, as compare finds them equal.
        long bits = Double.doubleToLongBits(toDouble() + 0.0);
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * Returns the value as a BigDecimal, or null for NaN, infinities and malformed forms.
     * @return BigDecimal
     */
    public BigDecimal toBigDecimal()
    {
        // The BigDecimal constructor would throw on "NaN" or "INF", hence the null.
        if (!isWellFormed() || isSpecial()) {
            return null;
        }
        return new BigDecimal(plain());
    }

    /**
     * Compares numerically with another numeric value. NaN is unequal to everything: the result
     * is then 1 when this value is NaN and -1 otherwise, never 0.
     * @see TypedValue#compare(TypedValue)
     */
    public int compare(TypedValue value) throws TLException
    {
        if (!(value instanceof XSNumeric)) {
            return super.compare(value);
        }
        XSNumeric other = (XSNumeric) value;
        if (isNaN() || other.isNaN()) {
            // NaN never yields 0; two NaNs also give 1.
            return isNaN() ? 1 : -1;
        }
        // Only two finite decimals are compared exactly; a float, a double or a special value goes
        // through double, where -0 and 0 compare equal.
        if (isSpecial() || other.isSpecial() || getPrimitiveId() != XS_DECIMAL || other.getPrimitiveId() != XS_DECIMAL) {
            double a = toDouble();
            double b = other.toDouble();
            return a < b ? -1 : (a > b ? 1 : 0);
        }
        // BigDecimal avoids the rounding of doubles: 0.1 and 0.10000000000000001 are the same
        // double but differ here. compareTo ignores scale, so 2.0 equals 2.
        BigDecimal a = toBigDecimal();
        BigDecimal b = other.toBigDecimal();
        // A malformed decimal sorts below a well-formed one; two malformed ones are equal.
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    /**
     * Formats a double in the canonical XQuery form: decimal notation for magnitudes from 1E-6
     * up to 1E6, otherwise mantissa and exponent; INF, -INF, NaN, 0 and -0 are special.
     * @param d the value
     * @param digits the shortest decimal text of the value (from Double or Float toString)
     * @return String
     */
    static String formatFloating(double d, String digits)
    {
        if (Double.isNaN(d)) {
            return "NaN";
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? "INF" : "-INF";
        }
        if (d == 0) {
            // 1 / d tells the zeros apart: 1 / -0.0 is negative infinity.
            return 1 / d < 0 ? "-0" : "0";
        }
        // The shortest decimal text, not d itself, keeps binary noise out: 0.1 stays 0.1 instead
        // of its long binary expansion.
        BigDecimal value = new BigDecimal(digits);
        double magnitude = Math.abs(d);
        if (magnitude >= 1e-6 && magnitude < 1e6) {
            return XSDecimal.format(value);
        }
        // Example: digits "1.2345E-7" give unscaled 12345 and scale 11, so the exponent is 5 - 1 -
        // 11 = -7 and the result is "1.2345E-7".
        value = value.stripTrailingZeros();
        String unscaled = value.unscaledValue().abs().toString();
        int exponent = unscaled.length() - 1 - value.scale();
        StringBuffer buffer = new StringBuffer();
        if (value.signum() < 0) {
            buffer.append('-');
        }
        buffer.append(unscaled.charAt(0)).append('.');
        // A single significant digit still shows one fraction digit: 1.0E7 gives unscaled "1",
        // exponent 7 and "1.0E7".
        buffer.append(unscaled.length() > 1 ? unscaled.substring(1) : "0");
        buffer.append('E').append(exponent);
        return buffer.toString();
    }

    /**
     * Tells whether a cast to float or double takes a value by number: a well-formed value of
     * another numeric type, or a boolean.
     * @param value the value
     * @param numeric whether the value is of another numeric type
     */
    static boolean byNumber(TypedValue value, boolean numeric)
    {
        return numeric ? ((XSNumeric) value).isWellFormed() : value instanceof XSBoolean;
    }

    /**
     * Rounds a value to the nearest int (halves upward), as fn:round does; NaN gives 0.
     */
    static int round(double value)
    {
        // value != value holds only for NaN.
        if (value != value) {
            return 0;
        }
        // Math.round rounds halves toward positive infinity: 2.5 gives 3 and -2.5 gives -2. Longs
        // outside the int range, infinities included, are clamped.
        long rounded = Math.round(value);
        return rounded > Integer.MAX_VALUE ? Integer.MAX_VALUE
            : (rounded < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) rounded);
    }

    /**
     * Converts a numeric or boolean value to a double (used by the casts to float and double).
     */
    static double doubleOf(TypedValue value)
    {
        if (value instanceof XSNumeric) {
            return ((XSNumeric) value).toDouble();
        }
        if (value instanceof XSBoolean) {
            // true counts as 1 and false as 0; any other type gives NaN.
            return ((XSBoolean) value).getBooleanValue() ? 1 : 0;
        }
        return Double.NaN;
    }
}
