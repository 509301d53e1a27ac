package com.drabenix.xml.types;

import java.math.BigDecimal;

/**
 * xs:dayTimeDuration (type id 16): a duration of days, hours, minutes and seconds only, ordered
 * by its total number of seconds. It also expresses timezones.
 */
public class XSDayTimeDuration extends XSDuration
{
    /** The smallest long as a BigDecimal. */
    private static final BigDecimal MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);

    /** The largest long as a BigDecimal. */
    private static final BigDecimal MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);

    /**
     * This constructor creates an empty value.
     */
    public XSDayTimeDuration()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSDayTimeDuration(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSDayTimeDuration(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return XDT_DAY_TIME_DURATION;
    }

    /**
     * @see XSDuration#hasMonthPart()
     */
    protected boolean hasMonthPart()
    {
        // This makes parse reject year and date month parts, and makes attach(months, seconds)
        // drop the months.
        return false;
    }

    /**
     * Makes the value the zero duration.
     */
    public void assumeZero()
    {
        // The constant characters are shared by every value attached this way, so they must not be
        // modified through this value.
        attach(ZULU_DAY_TIME_DURATION, 0, ZULU_DAY_TIME_DURATION.length);
    }

    /**
     * Returns the total number of seconds (signed).
     * @return long
     * @throws OverflowException when it has a fraction or does not fit a long
     */
    public long getTotalSeconds()
    {
        BigDecimal seconds = getTotalSecondsValue();
        // Only whole seconds that fit a long pass. PT90S gives 90 and P1D gives 86400, but PT1.5S
        // throws. Zero is exempt from the fraction test.
        if (seconds.compareTo(MIN_LONG) < 0 || seconds.compareTo(MAX_LONG) > 0
            || seconds.signum() != 0 && seconds.stripTrailingZeros().scale() > 0) {
            throw new OverflowException("XSDayTimeDuration::getTotalSeconds(): " + seconds);
        }
        return seconds.longValue();
    }

    /**
     * Returns the total number of seconds (signed).
     * @return BigDecimal
     */
    public BigDecimal getTotalSecondsDecimal()
    {
        return getTotalSecondsValue();
    }
}
