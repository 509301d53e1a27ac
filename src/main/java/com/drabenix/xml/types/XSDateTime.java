package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

/**
 * xs:dateTime (type id 15): a date and time of day with an optional timezone.
 */
public class XSDateTime extends XSAnyAtomicType implements TimeZoned, Temporal.Holder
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
    public XSDateTime()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSDateTime(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSDateTime(String s)
    {
        attach(s);
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param reference the lexical form
     */
    public XSDateTime(CharArrayReference reference)
    {
        attach(reference);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 15;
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
        m_parsed = false;
    }

    /**
     * @see Temporal.Holder#getFields()
     */
    public Temporal getFields()
    {
        if (!m_parsed) {
            m_parsed = true;
            m_fields = m_empty ? null : Temporal.parse(trimmed(), 15);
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
        Temporal fields = getFields();
        return fields == null ? toString() : fields.format(15, true);
    }

    /**
     * @see XSAnyType#accepts(int)
     */
    protected boolean accepts(int primitiveId)
    {
        return primitiveId == 48 || primitiveId == 4 || primitiveId == 15 || primitiveId == 14;
    }

    /**
     * Takes the fields this type has from another date or time value.
     * @see XSAnyType#convert(TypedValue)
     */
    protected boolean convert(TypedValue value)
    {
        Temporal fields = Temporal.fieldsOf(value);
        if (fields != null) {
            attach(fields.format(15, true));
            return true;
        }
        return !(value instanceof Temporal.Holder) && super.convert(value);
    }

    /**
     * Compares the starting instants; a value without timezone is taken in the implicit
     * timezone.
     * @see TypedValue#compare(TypedValue)
     */
    public int compare(TypedValue value) throws TLException
    {
        Temporal left = getFields();
        Temporal right = Temporal.fieldsOf(value);
        if (left == null || right == null) {
            return super.compare(value);
        }
        return left.instant().compareTo(right.instant());
    }

    /**
     * Tells whether the value has a timezone.
     * @return boolean
     */
    public boolean hasExplicitTimeZone()
    {
        Temporal fields = getFields();
        return fields != null && fields.m_timezone != Temporal.NO_TIMEZONE;
    }

    /**
     * @see TimeZoned#inferTimezone()
     */
    public void inferTimezone()
    {
        Temporal fields = getFields();
        if (fields != null && fields.m_timezone == Temporal.NO_TIMEZONE) {
            fields.m_timezone = Temporal.implicitTimezone();
            attach(fields.format(15, true));
        }
    }

    /**
     * Returns the value as a Calendar.
     * @return Calendar the calendar, or null when the value is empty or invalid
     */
    public Calendar getCalendar()
    {
        Temporal fields = getFields();
        return fields == null ? null : fields.toCalendar();
    }

    /**
     * Attaches the value to the fields of a Calendar; null makes it empty.
     * @param calendar the calendar
     */
    public void attach(Calendar calendar)
    {
        if (calendar == null) {
            makeEmpty();
        }
        else {
            attach(Temporal.fromCalendar(calendar).format(15, true));
        }
    }

    /**
     * Removes the timezone, keeping the local date and time.
     */
    public void removeExplicitTimeZone()
    {
        Temporal fields = getFields();
        if (fields != null && fields.m_timezone != Temporal.NO_TIMEZONE) {
            fields.m_timezone = Temporal.NO_TIMEZONE;
            attach(fields.format(15, false));
        }
    }

    /**
     * Deposits the timezone as a dayTimeDuration; no timezone empties it.
     * @param result the value to fill
     */
    public void getTimezone(XSDayTimeDuration result)
    {
        Temporal fields = getFields();
        if (fields == null || fields.m_timezone == Temporal.NO_TIMEZONE) {
            result.makeEmpty();
        }
        else {
            result.attach(BigInteger.ZERO, BigDecimal.valueOf(fields.m_timezone * 60L));
        }
    }

    /**
     * Deposits a field into an integer value; an empty or invalid value empties it.
     */
    private void field(XSInteger result, int index)
    {
        Temporal fields = getFields();
        if (fields == null) {
            result.makeEmpty();
        }
        else {
            int[] values = {fields.m_year, fields.m_month, fields.m_day, fields.m_hour, fields.m_minute};
            result.attach((long) values[index]);
        }
    }

    /**
     * Deposits the year.
     * @param result the value to fill
     */
    public void getYear(XSInteger result)
    {
        field(result, 0);
    }

    /**
     * Deposits the month.
     * @param result the value to fill
     */
    public void getMonth(XSInteger result)
    {
        field(result, 1);
    }

    /**
     * Deposits the day.
     * @param result the value to fill
     */
    public void getDay(XSInteger result)
    {
        field(result, 2);
    }

    /**
     * Deposits the hour.
     * @param result the value to fill
     */
    public void getHour(XSInteger result)
    {
        field(result, 3);
    }

    /**
     * Deposits the minute.
     * @param result the value to fill
     */
    public void getMinute(XSInteger result)
    {
        field(result, 4);
    }

    /**
     * Deposits the seconds, with fraction.
     * @param result the value to fill
     */
    public void getSecond(XSDecimal result)
    {
        Temporal fields = getFields();
        if (fields == null) {
            result.makeEmpty();
        }
        else {
            result.attach(fields.m_second);
        }
    }
}
