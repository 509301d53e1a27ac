package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

import java.util.Calendar;

/**
 * xs:time (type id 49): a time of day with an optional timezone.
 */
public class XSTime extends XSAnyAtomicType implements TimeZoned, Temporal.Holder
{
    /**
     * This field contains the parsed fields, or null.
     */
    private Temporal m_fields;

    /**
     * This field tells whether m_fields matches the lexical form.
     */
    private boolean m_parsed;

    /**
     * This constructor creates an empty value.
     */
    public XSTime()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSTime(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSTime(String s)
    {
        attach(s);
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param reference the lexical form
     */
    public XSTime(CharArrayReference reference)
    {
        attach(reference);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return XS_TIME;
    }

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        return Lexical.COLLAPSE;
    }

    /**
     * @see XSAnyType#changed()
     */
    protected void changed()
    {
        // A new lexical form makes the cached fields stale; the next getFields parses again.
        m_parsed = false;
    }

    /**
     * @see Temporal.Holder#getFields()
     */
    public Temporal getFields()
    {
        if (!m_parsed) {
            // Empty and unparsable forms both cache null, which isValid reads as invalid and the
            // Temporal helpers receive as is.
            m_parsed = true;
            m_fields = m_empty ? null : Temporal.parse(trimmed(), XS_TIME);
        }
        return m_fields;
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        return getFields() != null;
    }

    /**
     * @see XSAnyType#canonicalString()
     */
    protected String canonicalString()
    {
        return Temporal.canonical(this, getFields(), XS_TIME);
    }

    /**
     * @see XSAnyType#accepts(int)
     */
    protected boolean accepts(int primitiveId)
    {
        // Only string sources, id 4, dateTime and time cast to time.
        return primitiveId == 48 || primitiveId == 4 || primitiveId == XS_DATE_TIME || primitiveId == XS_TIME;
    }

    /**
     * Takes the fields this type has from another date or time value.
     * @see XSAnyType#convert(TypedValue)
     */
    protected boolean convert(TypedValue value)
    {
        // A date or time value that Temporal.convert rejects is not handed to the generic
        // conversion; only non-temporal values fall through.
        return Temporal.convert(this, value, XS_TIME) || !(value instanceof Temporal.Holder) && super.convert(value);
    }

    /**
     * Compares the starting instants; a value without timezone is taken in the implicit
     * timezone.
     * @see TypedValue#compare(TypedValue)
     */
    public int compare(TypedValue value) throws TLException
    {
        Integer order = Temporal.compare(getFields(), value);
        // When Temporal gives no order (null), the base comparison decides.
        return order == null ? super.compare(value) : order.intValue();
    }

    /**
     * Tells whether the value has a timezone.
     * @return boolean
     */
    public boolean hasExplicitTimeZone()
    {
        return Temporal.hasTimezone(getFields());
    }

    /**
     * @see TimeZoned#inferTimezone()
     */
    public void inferTimezone()
    {
        Temporal.changeTimezone(this, getFields(), XS_TIME, true);
    }

    /**
     * Returns the value as a Calendar.
     * @return Calendar the calendar, or null when the value is empty or invalid
     */
    public Calendar getCalendar()
    {
        return Temporal.calendarOf(getFields());
    }

    /**
     * Attaches the value to the fields of a Calendar; null makes it empty.
     * @param calendar the calendar
     */
    public void attach(Calendar calendar)
    {
        Temporal.attach(this, calendar, XS_TIME);
    }

    /**
     * Removes the timezone, keeping the local date and time.
     */
    public void removeExplicitTimeZone()
    {
        Temporal.changeTimezone(this, getFields(), XS_TIME, false);
    }

    /**
     * Deposits the timezone as a dayTimeDuration; no timezone empties it.
     * @param result the value to fill
     */
    public void getTimezone(XSDayTimeDuration result)
    {
        Temporal.timezone(getFields(), result);
    }

    /**
     * Deposits the hour.
     * @param result the value to fill
     */
    public void getHour(XSInteger result)
    {
        Temporal.field(getFields(), 3, result);
    }

    /**
     * Deposits the minute.
     * @param result the value to fill
     */
    public void getMinute(XSInteger result)
    {
        Temporal.field(getFields(), 4, result);
    }

    /**
     * Deposits the seconds, with fraction.
     * @param result the value to fill
     */
    public void getSecond(XSDecimal result)
    {
        Temporal.second(getFields(), result);
    }
}
