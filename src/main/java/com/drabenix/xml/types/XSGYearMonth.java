package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

import java.util.Calendar;

/**
 * xs:gYearMonth (type id 27): a month of a year.
 */
public class XSGYearMonth extends XSAnyAtomicType implements TimeZoned, Temporal.Holder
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
    public XSGYearMonth()
    {
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public XSGYearMonth(char[] array, int offset, int length)
    {
        attach(array, offset, length);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSGYearMonth(String s)
    {
        attach(s);
    }

    /**
     * This constructor creates a value attached to a lexical form (the characters are shared).
     * @param reference the lexical form
     */
    public XSGYearMonth(CharArrayReference reference)
    {
        attach(reference);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 27;
    }

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        // getFields parses trimmed(), so surrounding whitespace never reaches the parser and a
        // padded form reads like the bare one.
        return Lexical.COLLAPSE;
    }

    /**
     * @see XSAnyType#changed()
     */
    protected void changed()
    {
        // This only drops the cached fields, and the next getFields reparses the current lexical
        // form.
        m_parsed = false;
    }

    /**
     * @see Temporal.Holder#getFields()
     */
    public Temporal getFields()
    {
        if (!m_parsed) {
            m_parsed = true;
            // Parsing is lazy. m_parsed is set even when parsing fails, so a bad form is not
            // parsed again, and an empty value always gives null fields.
            m_fields = m_empty ? null : Temporal.parse(trimmed(), 27);
        }
        return m_fields;
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        // The value is valid exactly when the form parses; empty values are invalid because their
        // fields are null.
        return getFields() != null;
    }

    /**
     * @see XSAnyType#canonicalString()
     */
    protected String canonicalString()
    {
        return Temporal.canonical(this, getFields(), 27);
    }

    /**
     * @see XSAnyType#accepts(int)
     */
    protected boolean accepts(int primitiveId)
    {
        // Besides its own id, this accepts dateTime and date, which carry a year and a month, and
        // ids 48 and 4 as listed.
        return primitiveId == 48 || primitiveId == 4 || primitiveId == XS_DATE_TIME || primitiveId == XS_DATE || primitiveId == 27;
    }

    /**
     * Takes the fields this type has from another date or time value.
     * @see XSAnyType#convert(TypedValue)
     */
    protected boolean convert(TypedValue value)
    {
        // A date or time source converts only through Temporal.convert and is never reparsed as
        // text. Other sources fall back to the lexical conversion.
        return Temporal.convert(this, value, 27) || !(value instanceof Temporal.Holder) && super.convert(value);
    }

    /**
     * Compares the starting instants; a value without timezone is taken in the implicit
     * timezone.
     * @see TypedValue#compare(TypedValue)
     */
    public int compare(TypedValue value) throws TLException
    {
        Integer order = Temporal.compare(getFields(), value);
        // When Temporal.compare gives null, the comparison is left to the superclass.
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
        // The fields are read first, so an empty or invalid value passes null to changeTimezone.
        Temporal.changeTimezone(this, getFields(), 27, true);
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
        Temporal.attach(this, calendar, 27);
    }
}
