package com.drabenix.xml.types;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * xs:yearMonthDuration (type id 55): a duration of years and months only, ordered by its total
 * number of months.
 */
public class XSYearMonthDuration extends XSDuration
{
    /**
     * This constructor creates an empty value.
     */
    public XSYearMonthDuration()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSYearMonthDuration(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSYearMonthDuration(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return XDT_YEAR_MONTH_DURATION;
    }

    /**
     * @see XSDuration#hasSecondPart()
     */
    protected boolean hasSecondPart()
    {
        // Returning false means no day, hour, minute or second part belongs to this type.
        return false;
    }

    /**
     * Makes the value the zero duration.
     */
    public void assumeZero()
    {
        // P0M is a lexical zero with only a month part, which matches this type having no day or
        // time part.
        attach("P0M");
    }

    /**
     * Returns the normalized number of years (signed).
     * @return long
     * @throws OverflowException when it does not fit a long
     */
    public long getYears()
    {
        // BigInteger division truncates toward zero, so 30 months gives 2 years and -30 months
        // gives -2 years.
        BigInteger years = getTotalMonths().divide(TWELVE);
        // A bit length above 63 means the signed result does not fit a long.
        if (years.bitLength() > 63) {
            throw new OverflowException("XSYearMonthDuration::getYears(): " + years);
        }
        return years.longValue();
    }

    /**
     * Returns the normalized number of months (signed, -11 to 11).
     * @return int
     */
    public int getMonths()
    {
        // The remainder takes the sign of the total, so -30 months gives -6. Its size is always
        // below 12, so intValue never loses digits.
        return getTotalMonths().remainder(TWELVE).intValue();
    }

    /**
     * Returns the normalized number of years (signed).
     * @return BigDecimal
     */
    public BigDecimal getYearsDecimal()
    {
        return new BigDecimal(getTotalMonths().divide(TWELVE));
    }

    /**
     * Returns the normalized number of months (signed).
     * @return BigDecimal
     */
    public BigDecimal getMonthsDecimal()
    {
        return new BigDecimal(getTotalMonths().remainder(TWELVE));
    }
}
