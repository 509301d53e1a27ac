package com.drabenix.xml.types;

import com.drabenix.error.TLException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * xs:duration (type id 19): a signed number of months and a signed number of seconds, written
 * PnYnMnDTnHnMnS. Its subtypes yearMonthDuration and dayTimeDuration keep only one of the two.
 */
public class XSDuration extends XSAnyAtomicType
{
    /** The characters of the zero dayTimeDuration, the UTC timezone. */
    public static final char[] ZULU_DAY_TIME_DURATION = {'P', 'T', '0', 'S'};

    /** Twelve. */
    static final BigInteger TWELVE = BigInteger.valueOf(12);

    /** Seconds per day. */
    static final BigDecimal DAY = BigDecimal.valueOf(86400);

    /** Seconds per hour. */
    static final BigDecimal HOUR = BigDecimal.valueOf(3600);

    /** Seconds per minute. */
    static final BigDecimal MINUTE = BigDecimal.valueOf(60);

    /**
     * This field tells whether the lexical form has been parsed.
     */
    private boolean m_parsed;

    /**
     * This field tells whether the lexical form is valid.
     */
    private boolean m_valid;

    /**
     * This field contains the signed number of months.
     */
    private BigInteger m_months;

    /**
     * This field contains the signed number of seconds.
     */
    private BigDecimal m_seconds;

    /**
     * This constructor creates an empty value.
     */
    public XSDuration()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSDuration(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSDuration(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 19;
    }

    /**
     * @see XSAnyType#getPrimitiveId()
     */
    protected int getPrimitiveId()
    {
        return 19;
    }

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        return Lexical.COLLAPSE;
    }

    /**
     * Tells whether the lexical form may have year and month parts.
     * @return boolean
     */
    protected boolean hasMonthPart()
    {
        return true;
    }

    /**
     * Tells whether the lexical form may have day and time parts.
     * @return boolean
     */
    protected boolean hasSecondPart()
    {
        return true;
    }

    /**
     * @see XSAnyType#changed()
     */
    protected void changed()
    {
        m_parsed = false;
    }

    /**
     * Parses the lexical form into months and seconds.
     */
    private void parse()
    {
        if (m_parsed) {
            return;
        }
        // The flag is set and the fields are reset first, so every early return below leaves a
        // cached invalid zero duration until changed().
        m_parsed = true;
        m_valid = false;
        m_months = BigInteger.ZERO;
        m_seconds = BigDecimal.ZERO;
        // An empty value is invalid, with zero months and seconds.
        if (m_empty) {
            return;
        }
        String s = trimmed();
        int i = 0;
        int n = s.length();
        boolean negative = false;
        // Only a leading minus sign is accepted, and it must come before P.
        if (i < n && s.charAt(i) == '-') {
            negative = true;
            i++;
        }
        if (i >= n || s.charAt(i++) != 'P') {
            return;
        }
        // position is the index in order of the next designator allowed. Searching from index 4
        // after T makes M mean minutes (index 5) rather than months (index 1). For example, P1M is
        // one month and PT1M is one minute.
        String order = "YMDTHMS";
        int position = 0;
        int parts = 0;
        boolean time = false;
        boolean timeParts = false;
        boolean monthParts = false;
        boolean secondParts = false;
        BigInteger months = BigInteger.ZERO;
        BigDecimal seconds = BigDecimal.ZERO;
        while (i < n) {
            if (s.charAt(i) == 'T') {
                // A second T is rejected.
                if (time || position > 3) {
                    return;
                }
                time = true;
                position = 4;
                i++;
                continue;
            }
            int start = i;
            // Only ASCII digits and points are taken. Character.isDigit alone would also accept
            // digits of other scripts.
            while (i < n && (Character.isDigit(s.charAt(i)) && s.charAt(i) < 128 || s.charAt(i) == '.')) {
                i++;
            }
            // A designator with no number before it, as in PY, fails, and so does a number at the
            // end of the string, as in P1.
            if (i == start || i >= n) {
                return;
            }
            String number = s.substring(start, i);
            char designator = s.charAt(i++);
            int index = order.indexOf(designator, time ? 4 : 0);
            // Outside the time part only Y, M and D are allowed. A designator that is unknown,
            // repeated or out of order gives an index below position and fails, as in P1D1Y or
            // PT1S1H.
            if (!time && index > 2 || index < position) {
                return;
            }
            position = index + 1;
            // A fraction is allowed only on seconds, with digits on both sides of a single point.
            // PT1.5S passes, but PT.5S, PT1.S and P1.5D fail.
            if (number.indexOf('.') >= 0 && (designator != 'S' || number.startsWith(".")
                                             || number.endsWith(".") || number.indexOf('.') != number.lastIndexOf('.'))) {
                return;
            }
            BigDecimal value = new BigDecimal(number);
            switch (designator) {
            case 'Y':
                // Years count as twelve months each, so P2Y adds 24. No fraction can reach this
                // point.
                months = months.add(value.toBigInteger().multiply(TWELVE));
                break;
            case 'M':
                if (time) {
                    seconds = seconds.add(value.multiply(MINUTE));
                }
                else {
                    months = months.add(value.toBigInteger());
                }
                break;
            case 'D':
                // Days are taken as exactly 86400 seconds, so P1DT1H gives 90000 seconds.
                seconds = seconds.add(value.multiply(DAY));
                break;
            case 'H':
                seconds = seconds.add(value.multiply(HOUR));
                break;
            // Only S reaches this point, since every other designator was handled above or
            // rejected.
            default:
                seconds = seconds.add(value);
                break;
            }
            parts++;
            timeParts = timeParts || time;
            monthParts = monthParts || designator == 'Y' || designator == 'M' && !time;
            secondParts = secondParts || designator == 'D';
        }
        // A bare P is invalid, and so is a T with nothing after it, as in P1DT.
        if (parts == 0 || time && !timeParts) {
            return;
        }
        // The subtypes narrow the grammar. Without a month part, Y and date M are rejected.
        // Without a second part, D and T are rejected.
        if (!hasMonthPart() && monthParts || !hasSecondPart() && (time || secondParts)) {
            return;
        }
        // The sign applies to both totals. For example, -P1Y2D gives -12 months and -172800
        // seconds.
        m_months = negative ? months.negate() : months;
        m_seconds = negative ? seconds.negate() : seconds;
        m_valid = true;
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        parse();
        return m_valid;
    }

    /**
     * Returns the signed number of months.
     * @return BigInteger
     */
    BigInteger getTotalMonths()
    {
        parse();
        return m_months;
    }

    /**
     * Returns the signed number of seconds.
     * @return BigDecimal
     */
    BigDecimal getTotalSecondsValue()
    {
        parse();
        return m_seconds;
    }

    /**
     * Attaches the value to months and seconds in canonical form for this type.
     * @param months the signed number of months
     * @param seconds the signed number of seconds
     */
    void attach(BigInteger months, BigDecimal seconds)
    {
        // The part this type lacks is dropped, not kept, so converting P1Y2D to a dayTimeDuration
        // keeps only 172800 seconds.
        attach(format(hasMonthPart() ? months : BigInteger.ZERO,
                      hasSecondPart() ? seconds : BigDecimal.ZERO, getTypeId()));
    }

    /**
     * Formats a duration canonically.
     * @param months the signed number of months
     * @param seconds the signed number of seconds
     * @param typeId 19, 55 (yearMonth) or 16 (dayTime)
     * @return String
     */
    static String format(BigInteger months, BigDecimal seconds, int typeId)
    {
        // The two parts are taken to share one sign, which is written once before P.
        boolean negative = months.signum() < 0 || seconds.signum() < 0;
        months = months.abs();
        seconds = seconds.abs();
        if (months.signum() == 0 && seconds.signum() == 0) {
            // A zero yearMonthDuration is written P0M, and every other zero duration is written
            // PT0S.
            return typeId == XDT_YEAR_MONTH_DURATION ? "P0M" : "PT0S";
        }
        StringBuffer buffer = new StringBuffer();
        if (negative) {
            buffer.append('-');
        }
        buffer.append('P');
        // For example, 14 months and 93784.5 seconds give P1Y2M1DT2H3M4.5S.
        BigInteger[] yearsMonths = months.divideAndRemainder(TWELVE);
        if (yearsMonths[0].signum() != 0) {
            buffer.append(yearsMonths[0]).append('Y');
        }
        if (yearsMonths[1].signum() != 0) {
            buffer.append(yearsMonths[1]).append('M');
        }
        BigDecimal days = seconds.divide(DAY, 0, BigDecimal.ROUND_DOWN);
        seconds = seconds.subtract(days.multiply(DAY));
        BigDecimal hours = seconds.divide(HOUR, 0, BigDecimal.ROUND_DOWN);
        seconds = seconds.subtract(hours.multiply(HOUR));
        BigDecimal minutes = seconds.divide(MINUTE, 0, BigDecimal.ROUND_DOWN);
        seconds = seconds.subtract(minutes.multiply(MINUTE));
        if (days.signum() != 0) {
            buffer.append(days.toBigInteger()).append('D');
        }
        // T is written only when some time field is nonzero, so 86400 seconds give P1D.
        if (hours.signum() != 0 || minutes.signum() != 0 || seconds.signum() != 0) {
            buffer.append('T');
            if (hours.signum() != 0) {
                buffer.append(hours.toBigInteger()).append('H');
            }
            if (minutes.signum() != 0) {
                buffer.append(minutes.toBigInteger()).append('M');
            }
            if (seconds.signum() != 0) {
                buffer.append(XSDecimal.format(seconds)).append('S');
            }
        }
        return buffer.toString();
    }

    /**
     * @see XSAnyType#canonicalString()
     */
    protected String canonicalString()
    {
        // isValid has parsed, so the totals belong to the current lexical form.
        return isValid() ? format(m_months, m_seconds, getTypeId()) : toString();
    }

    /**
     * Durations are cast from strings, untyped values and durations.
     * @see XSAnyType#accepts(int)
     */
    protected boolean accepts(int primitiveId)
    {
        return primitiveId == 48 || primitiveId == 4 || primitiveId == 19;
    }

    /**
     * Durations keep the parts this type has.
     * @see XSAnyType#convert(TypedValue)
     */
    protected boolean convert(TypedValue value)
    {
        if (value instanceof XSDuration) {
            XSDuration duration = (XSDuration) value;
            // An invalid source duration makes the conversion fail instead of taking its zero
            // totals.
            if (!duration.isValid()) {
                return false;
            }
            attach(duration.getTotalMonths(), duration.getTotalSecondsValue());
            return true;
        }
        return super.convert(value);
    }

    /**
     * Orders durations whose months (or seconds) are equal by the other part; other pairs are
     * only equal or unequal (1).
     * @see TypedValue#compare(TypedValue)
     */
    public int compare(TypedValue value) throws TLException
    {
        if (!(value instanceof XSDuration)) {
            return super.compare(value);
        }
        XSDuration other = (XSDuration) value;
        // P1M against P30D compares months as greater and seconds as less. Mixed results like this
        // return 1, meaning only "unequal".
        int months = getTotalMonths().compareTo(other.getTotalMonths());
        int seconds = getTotalSecondsValue().compareTo(other.getTotalSecondsValue());
        if (months == 0) {
            return seconds;
        }
        if (seconds == 0) {
            return months;
        }
        return months == seconds ? months : 1;
    }

    /**
     * Returns a component into an integer value; an empty duration empties it.
     */
    private void component(XSInteger result, BigInteger value)
    {
        // An empty duration empties the result. A non-empty invalid one gives zero, since parse
        // leaves zero totals.
        if (m_empty) {
            result.makeEmpty();
        }
        else {
            result.attach(value);
        }
    }

    /**
     * Returns the normalized, signed seconds split into days, hours, minutes and seconds.
     */
    private BigDecimal[] split()
    {
        BigDecimal seconds = getTotalSecondsValue();
        boolean negative = seconds.signum() < 0;
        seconds = seconds.abs();
        // The split is done on the magnitude and the sign is put back on every part. For example,
        // -P1DT2H gives -1 day, -2 hours, 0 minutes and 0 seconds.
        BigDecimal days = seconds.divide(DAY, 0, BigDecimal.ROUND_DOWN);
        seconds = seconds.subtract(days.multiply(DAY));
        BigDecimal hours = seconds.divide(HOUR, 0, BigDecimal.ROUND_DOWN);
        seconds = seconds.subtract(hours.multiply(HOUR));
        BigDecimal minutes = seconds.divide(MINUTE, 0, BigDecimal.ROUND_DOWN);
        seconds = seconds.subtract(minutes.multiply(MINUTE));
        BigDecimal[] parts = {days, hours, minutes, seconds};
        if (negative) {
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].negate();
            }
        }
        return parts;
    }

    /**
     * Deposits the normalized number of years (signed).
     * @param result the value to fill
     */
    public void getYears(XSInteger result)
    {
        component(result, getTotalMonths().divide(TWELVE));
    }

    /**
     * Deposits the normalized number of months (signed, -11 to 11).
     * @param result the value to fill
     */
    public void getMonths(XSInteger result)
    {
        // BigInteger.remainder takes the sign of the dividend, so -14 months give -1 year and -2
        // months.
        component(result, getTotalMonths().remainder(TWELVE));
    }

    /**
     * Deposits the normalized number of days (signed).
     * @param result the value to fill
     */
    public void getDays(XSInteger result)
    {
        component(result, split()[0].toBigInteger());
    }

    /**
     * Deposits the normalized number of hours (signed, -23 to 23).
     * @param result the value to fill
     */
    public void getHours(XSInteger result)
    {
        component(result, split()[1].toBigInteger());
    }

    /**
     * Deposits the normalized number of minutes (signed, -59 to 59).
     * @param result the value to fill
     */
    public void getMinutes(XSInteger result)
    {
        component(result, split()[2].toBigInteger());
    }

    /**
     * Deposits the normalized number of seconds (signed, with fraction).
     * @param result the value to fill
     */
    public void getSeconds(XSDecimal result)
    {
        if (m_empty) {
            result.makeEmpty();
        }
        else {
            result.attach(split()[3]);
        }
    }
}
