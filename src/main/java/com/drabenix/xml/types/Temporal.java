package com.drabenix.xml.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The fields of a date, time or Gregorian value (dateTime 15, date 14, time 49, gYearMonth 27,
 * gYear 26, gMonthDay 25, gDay 23, gMonth 24), with parsing, canonical formatting and the
 * instant used for ordering. The date and time types delegate to it.
 */
final class Temporal
{
    /**
     * Implemented by the date and time types, so that they can read each other's fields.
     */
    static interface Holder
    {
        /**
         * Returns the parsed fields, or null when the value is empty or invalid.
         * @return Temporal
         */
        Temporal getFields();
    }

    /** The timezone of a value without one. */
    static final int NO_TIMEZONE = Integer.MIN_VALUE;

    /** The year. */
    int m_year = 1972;

    /** The month, 1 to 12. */
    int m_month = 12;

    /** The day, 1 to 31. */
    int m_day = 31;

    /** The hour, 0 to 23. */
    int m_hour;

    /** The minute, 0 to 59. */
    int m_minute;

    /** The seconds with fraction, below 60. */
    BigDecimal m_second = BigDecimal.ZERO;

    /** The timezone in minutes east of UTC, or NO_TIMEZONE. */
    int m_timezone = NO_TIMEZONE;

    /**
     * This constructor creates the reference date 1972-12-31T00:00:00 without timezone.
     */
    Temporal()
    {
    }

    //-- parsing ------------------------------------------------------------------------------

    /**
     * Parses a lexical form of the given kind; returns null when it is invalid.
     */
    static Temporal parse(String s, int kind)
    {
        // Kinds without a year keep the default year 1972 in the fields; it is a leap year, so a
        // --02-29 value still gives a real date for instant().
        Temporal t = new Temporal();
        // The cursor is a one-element array so that the helpers can advance it for the caller.
        int[] position = {0};
        try {
            switch (kind) {
            case TypedValue.XS_DATE_TIME:
                t.parseDate(s, position, true, true, true);
                expect(s, position, 'T');
                t.parseTime(s, position);
                break;
            case TypedValue.XS_DATE:
                t.parseDate(s, position, true, true, true);
                break;
            case TypedValue.XS_TIME:
                t.parseTime(s, position);
                break;
            // A gYearMonth has no day, so parseDate sets the day to 1.
            case 27:
                t.parseDate(s, position, true, true, false);
                break;
            case 26:
                t.parseDate(s, position, true, false, false);
                break;
            case 25:
                // A gMonthDay reads as "--mm-dd", with no year.
                expect(s, position, '-');
                expect(s, position, '-');
                t.m_month = digits(s, position, 2);
                expect(s, position, '-');
                t.m_day = digits(s, position, 2);
                break;
            case 23:
                // A gDay reads as "---dd". The month stays 12, so any day from 1 to 31 passes the
                // check below.
                expect(s, position, '-');
                expect(s, position, '-');
                expect(s, position, '-');
                t.m_day = digits(s, position, 2);
                break;
            case 24:
                expect(s, position, '-');
                expect(s, position, '-');
                t.m_month = digits(s, position, 2);
                // The day must be 1, because the default 31 would fail the day check for months
                // like --04.
                t.m_day = 1;
                break;
            default:
                return null;
            }
            // Every kind may end with an optional timezone.
            t.parseTimezone(s, position);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
        // Characters left over make the value invalid. Kinds without a year check the day against
        // the leap year 2000, so --02-29 is accepted.
        if (position[0] != s.length() || t.m_month < 1 || t.m_month > 12 || t.m_day < 1
            || t.m_day > daysInMonth(kind == 25 || kind == 23 || kind == 24 ? 2000 : t.m_year, t.m_month)) {
            return null;
        }
        // 24:00:00 is the end of a day. A dateTime moves to 00:00:00 of the next day
        // (1999-12-31T24:00:00 becomes 2000-01-01T00:00:00); a time just becomes 00:00:00.
        if (t.m_hour == 24) {
            t.m_hour = 0;
            if (kind == TypedValue.XS_DATE_TIME) {
                t.addDay();
            }
        }
        return t;
    }

    /**
     * Parses [-]yyyy[-mm[-dd]].
     */
    private void parseDate(String s, int[] position, boolean year, boolean month, boolean day)
    {
        boolean negative = position[0] < s.length() && s.charAt(position[0]) == '-';
        if (negative) {
            position[0]++;
        }
        int start = position[0];
        while (position[0] < s.length() && isDigit(s.charAt(position[0]))) {
            position[0]++;
        }
        int length = position[0] - start;
        // A year needs at least four digits and may have a leading zero only at exactly four
        // ("0123" is accepted, "00123" is not). At most nine digits keep parseInt from overflowing
        // an int.
        if (length < 4 || length > 4 && s.charAt(start) == '0' || length > 9) {
            throw new IllegalArgumentException();
        }
        m_year = Integer.parseInt(s.substring(start, position[0]));
        if (negative) {
            m_year = -m_year;
        }
        if (month) {
            expect(s, position, '-');
            m_month = digits(s, position, 2);
        }
        else {
            // A missing month or day becomes 1.
            m_month = 1;
        }
        if (day) {
            expect(s, position, '-');
            m_day = digits(s, position, 2);
        }
        else {
            m_day = 1;
        }
    }

    /**
     * Parses hh:mm:ss[.s+].
     */
    private void parseTime(String s, int[] position)
    {
        m_hour = digits(s, position, 2);
        expect(s, position, ':');
        m_minute = digits(s, position, 2);
        expect(s, position, ':');
        // The start is kept so that the substring holds both the integer and the fraction digits
        // of the seconds.
        int start = position[0];
        digits(s, position, 2);
        if (position[0] < s.length() && s.charAt(position[0]) == '.') {
            position[0]++;
            int fraction = position[0];
            while (position[0] < s.length() && isDigit(s.charAt(position[0]))) {
                position[0]++;
            }
            // A dot must be followed by at least one digit.
            if (position[0] == fraction) {
                throw new IllegalArgumentException();
            }
        }
        // BigDecimal keeps the written scale, so "05.500" stays 5.500.
        m_second = new BigDecimal(s.substring(start, position[0]));
        // Seconds must stay below XSDuration.MINUTE. Hour 24 is allowed only as exactly 24:00:00;
        // a fraction such as 24:00:00.5 is rejected.
        if (m_hour > 24 || m_minute > 59 || m_second.compareTo(XSDuration.MINUTE) >= 0
            || m_hour == 24 && (m_minute != 0 || m_second.signum() != 0)) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Parses an optional timezone: Z or +hh:mm or -hh:mm.
     */
    private void parseTimezone(String s, int[] position)
    {
        // Nothing after the time or date means there is no timezone.
        if (position[0] >= s.length()) {
            return;
        }
        char c = s.charAt(position[0]++);
        if (c == 'Z') {
            m_timezone = 0;
            return;
        }
        if (c != '+' && c != '-') {
            throw new IllegalArgumentException();
        }
        int hours = digits(s, position, 2);
        expect(s, position, ':');
        int minutes = digits(s, position, 2);
        // An offset must lie within 14 hours, and 14 is allowed only with 00 minutes.
        if (hours > 14 || minutes > 59 || hours == 14 && minutes != 0) {
            throw new IllegalArgumentException();
        }
        // For example, "-05:30" gives -(5*60+30) = -330 minutes.
        m_timezone = (c == '-' ? -1 : 1) * (hours * 60 + minutes);
    }

    /**
     * Reads exactly count digits.
     */
    private static int digits(String s, int[] position, int count)
    {
        int value = 0;
        for (int i = 0; i < count; i++) {
            if (position[0] >= s.length() || !isDigit(s.charAt(position[0]))) {
                throw new IllegalArgumentException();
            }
            value = value * 10 + (s.charAt(position[0]++) - '0');
        }
        return value;
    }

    /**
     * Reads one expected character.
     */
    private static void expect(String s, int[] position, char c)
    {
        if (position[0] >= s.length() || s.charAt(position[0]) != c) {
            throw new IllegalArgumentException();
        }
        position[0]++;
    }

    /**
     * Tells whether a character is an ASCII digit.
     */
    private static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }

    /**
     * Returns the number of days of a month.
     */
    static int daysInMonth(int year, int month)
    {
        switch (month) {
        case 2:
            // This is the Gregorian leap rule: 1900 has 28 days in February, 2000 has 29. A
            // negative year still works because, for example, -4 % 4 is 0.
            return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 29 : 28;
        case 4:
        case 6:
        case 9:
        case 11:
            return 30;
        default:
            return 31;
        }
    }

    /**
     * Moves the date one day forward.
     */
    private void addDay()
    {
        // The day rolls into the next month and year: 1999-12-31 becomes 2000-01-01.
        if (++m_day > daysInMonth(m_year, m_month)) {
            m_day = 1;
            if (++m_month > 12) {
                m_month = 1;
                m_year++;
            }
        }
    }

    //-- formatting ---------------------------------------------------------------------------

    /**
     * Formats the fields canonically for the given kind.
     */
    String format(int kind, boolean withTimezone)
    {
        StringBuffer b = new StringBuffer(32);
        switch (kind) {
        case TypedValue.XS_DATE_TIME:
            year(b);
            b.append('-');
            pad(b, m_month);
            b.append('-');
            pad(b, m_day);
            b.append('T');
            time(b);
            break;
        case TypedValue.XS_DATE:
            year(b);
            b.append('-');
            pad(b, m_month);
            b.append('-');
            pad(b, m_day);
            break;
        case TypedValue.XS_TIME:
            time(b);
            break;
        case 27:
            year(b);
            b.append('-');
            pad(b, m_month);
            break;
        case 26:
            year(b);
            break;
        case 25:
            b.append("--");
            pad(b, m_month);
            b.append('-');
            pad(b, m_day);
            break;
        case 23:
            b.append("---");
            pad(b, m_day);
            break;
        // gMonth, and any other kind, formats as "--mm".
        default:
            b.append("--");
            pad(b, m_month);
            break;
        }
        // A value without a timezone never gets one here; withTimezone false drops an existing
        // one.
        if (withTimezone && m_timezone != NO_TIMEZONE) {
            formatTimezone(b, m_timezone);
        }
        return b.toString();
    }

    /**
     * Appends a timezone: Z or +hh:mm or -hh:mm.
     */
    static void formatTimezone(StringBuffer b, int timezone)
    {
        if (timezone == 0) {
            b.append('Z');
            return;
        }
        // For example, -330 gives "-" then 330/60 = 5 and 330%60 = 30, so "-05:30".
        b.append(timezone < 0 ? '-' : '+');
        int minutes = Math.abs(timezone);
        pad(b, minutes / 60);
        b.append(':');
        pad(b, minutes % 60);
    }

    /**
     * Appends the year with at least four digits.
     */
    private void year(StringBuffer b)
    {
        // The sign comes before the zero padding, so year -45 gives "-0045".
        if (m_year < 0) {
            b.append('-');
        }
        String digits = Integer.toString(Math.abs(m_year));
        for (int i = digits.length(); i < 4; i++) {
            b.append('0');
        }
        b.append(digits);
    }

    /**
     * Appends hh:mm:ss[.fraction].
     */
    private void time(StringBuffer b)
    {
        pad(b, m_hour);
        b.append(':');
        pad(b, m_minute);
        b.append(':');
        // Seconds below ten get a leading zero so that the integer part has two digits.
        if (m_second.compareTo(BigDecimal.TEN) < 0) {
            b.append('0');
        }
        b.append(XSDecimal.format(m_second));
    }

    /**
     * Appends a number with two digits.
     */
    private static void pad(StringBuffer b, int value)
    {
        // The values passed are months, days, hours, minutes and offset parts, so all are below
        // 100.
        if (value < 10) {
            b.append('0');
        }
        b.append(value);
    }

    //-- ordering -----------------------------------------------------------------------------

    /**
     * Returns the days since 1970-01-01 of a date in the proleptic Gregorian calendar.
     */
    static long daysFromCivil(long year, int month, int day)
    {
        // The year is counted from March, so the leap day falls at the end of it. Check:
        // 1970-01-01 gives 0, and 2000-03-01 gives 11017.
        year -= month <= 2 ? 1 : 0;
        // This floors the division for negative years, so year -1 falls in era -1 rather than 0.
        long era = (year >= 0 ? year : year - 399) / 400;
        long yearOfEra = year - era * 400;
        long dayOfYear = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        long dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear;
        return era * 146097 + dayOfEra - 719468;
    }

    /**
     * Returns the instant (seconds since 1970-01-01T00:00:00Z) the value starts at; a value
     * without timezone is taken in the implicit timezone.
     */
    BigDecimal instant()
    {
        // A value without a timezone takes the implicit timezone at the time of the call, so its
        // order can change with the context or the JVM zone.
        int timezone = m_timezone == NO_TIMEZONE ? implicitTimezone() : m_timezone;
        // Subtracting the offset turns local time into UTC: 1970-01-01T01:00:00+01:00 gives 3600 -
        // 3600 = 0.
        long seconds = daysFromCivil(m_year, m_month, m_day) * 86400L + m_hour * 3600L
            + m_minute * 60L - timezone * 60L;
        // Fractional seconds are added exactly, with no rounding.
        return BigDecimal.valueOf(seconds).add(m_second);
    }

    /**
     * Returns the implicit timezone, in minutes, from the type context, or else from the JVM.
     */
    static int implicitTimezone()
    {
        TypeContext context = Context.getContext();
        if (context != null) {
            try {
                XSDayTimeDuration duration = context.getCurrentTimezone(new XSDayTimeDuration());
                if (duration != null && duration.isValid()) {
                    // Total seconds become minutes; intValue drops any fraction.
                    return duration.getTotalSecondsValue().intValue() / 60;
                }
            }
            catch (UnsupportedOperationException e) {
                // a static context has no current time; the JVM timezone stands in
            }
        }
        // The JVM offset in effect now, including daylight saving, is converted from milliseconds
        // to minutes.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    //-- Calendar -----------------------------------------------------------------------------

    /**
     * Returns the fields as a Calendar (the JVM timezone when there is none).
     */
    Calendar toCalendar()
    {
        TimeZone zone = m_timezone == NO_TIMEZONE ? TimeZone.getDefault()
            : new SimpleTimeZone(m_timezone * 60000, m_timezone == 0 ? "UTC" : "GMT");
        GregorianCalendar calendar = new GregorianCalendar(zone);
        // Clearing stops fields of the current time from leaking into the result.
        calendar.clear();
        // Moving the Gregorian change to the earliest instant makes the calendar proleptic
        // Gregorian, which matches daysFromCivil. Otherwise dates before the default changeover
        // would use Julian rules.
        calendar.setGregorianChange(new java.util.Date(Long.MIN_VALUE));
        // Year 0 is 1 BC and year -1 is 2 BC.
        if (m_year <= 0) {
            calendar.set(Calendar.ERA, GregorianCalendar.BC);
            calendar.set(Calendar.YEAR, 1 - m_year);
        }
        else {
            calendar.set(Calendar.YEAR, m_year);
        }
        calendar.set(Calendar.MONTH, m_month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, m_day);
        calendar.set(Calendar.HOUR_OF_DAY, m_hour);
        calendar.set(Calendar.MINUTE, m_minute);
        // Seconds and milliseconds are truncated: 5.1239 gives second 5 and millisecond 123.
        calendar.set(Calendar.SECOND, m_second.intValue());
        calendar.set(Calendar.MILLISECOND,
                     m_second.subtract(new BigDecimal(m_second.toBigInteger())).movePointRight(3).intValue());
        return calendar;
    }

    /**
     * Returns the fields of a Calendar, with its zone offset as timezone.
     */
    static Temporal fromCalendar(Calendar calendar)
    {
        Temporal t = new Temporal();
        int year = calendar.get(Calendar.YEAR);
        // This is the inverse of the BC mapping in toCalendar: 1 BC gives year 0.
        t.m_year = calendar.get(Calendar.ERA) == GregorianCalendar.BC ? 1 - year : year;
        t.m_month = calendar.get(Calendar.MONTH) + 1;
        t.m_day = calendar.get(Calendar.DAY_OF_MONTH);
        t.m_hour = calendar.get(Calendar.HOUR_OF_DAY);
        t.m_minute = calendar.get(Calendar.MINUTE);
        // For example, second 5 and millisecond 120 give 5120 at scale 3, so 5.120.
        t.m_second = BigDecimal.valueOf(calendar.get(Calendar.SECOND) * 1000L
                                        + calendar.get(Calendar.MILLISECOND), 3);
        // Zone offset plus daylight-saving offset is the offset in effect on that date, converted
        // from milliseconds to minutes.
        t.m_timezone = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
        return t;
    }

    /**
     * Returns the fields of a date or time value, or null.
     */
    static Temporal fieldsOf(TypedValue value)
    {
        // Values that are not dates or times give null, like invalid ones.
        return value instanceof Holder ? ((Holder) value).getFields() : null;
    }

    //-- the members the date and time types share --------------------------------------------

    /**
     * Returns the canonical form of a value of the given kind: its fields formatted, or its
     * lexical form when it is invalid.
     */
    static String canonical(XSAnyType value, Temporal fields, int kind)
    {
        return fields == null ? value.toString() : fields.format(kind, true);
    }

    /**
     * Attaches the target to the fields of another date or time value, formatted for the given
     * kind; tells whether the other value had fields.
     */
    static boolean convert(XSAnyType target, TypedValue value, int kind)
    {
        Temporal fields = fieldsOf(value);
        if (fields != null) {
            target.attach(fields.format(kind, true));
        }
        return fields != null;
    }

    /**
     * Compares the starting instants of a value's fields and another value's.
     * @return Integer the order, or null when either has no fields
     */
    static Integer compare(Temporal left, TypedValue value)
    {
        Temporal right = fieldsOf(value);
        return left == null || right == null ? null : new Integer(left.instant().compareTo(right.instant()));
    }

    /**
     * Tells whether the fields have a timezone.
     */
    static boolean hasTimezone(Temporal fields)
    {
        return fields != null && fields.m_timezone != NO_TIMEZONE;
    }

    /**
     * Gives fields without timezone the implicit timezone (infer), or takes the timezone away
     * (not infer), and attaches the target to the result formatted for the given kind.
     */
    static void changeTimezone(XSAnyType target, Temporal fields, int kind, boolean infer)
    {
        // This acts only when there is something to change: inferring on a value without a
        // timezone, or removing an existing one. Otherwise the target is left alone. The fields
        // are changed in place.
        if (fields != null && (fields.m_timezone == NO_TIMEZONE) == infer) {
            fields.m_timezone = infer ? implicitTimezone() : NO_TIMEZONE;
            target.attach(fields.format(kind, infer));
        }
    }

    /**
     * Returns the fields as a Calendar, or null when there are none.
     */
    static Calendar calendarOf(Temporal fields)
    {
        return fields == null ? null : fields.toCalendar();
    }

    /**
     * Attaches the target to the fields of a Calendar formatted for the given kind; null makes it
     * empty.
     */
    static void attach(XSAnyType target, Calendar calendar, int kind)
    {
        if (calendar == null) {
            target.makeEmpty();
        }
        else {
            target.attach(fromCalendar(calendar).format(kind, true));
        }
    }

    /**
     * Deposits the timezone as a dayTimeDuration; no fields or no timezone empties it.
     */
    static void timezone(Temporal fields, XSDayTimeDuration result)
    {
        if (fields == null || fields.m_timezone == NO_TIMEZONE) {
            result.makeEmpty();
        }
        else {
            // Minutes become seconds: -330 gives -19800.
            result.attach(BigInteger.ZERO, BigDecimal.valueOf(fields.m_timezone * 60L));
        }
    }

    /**
     * Deposits a field (0 year, 1 month, 2 day, 3 hour, 4 minute) into an integer value; no
     * fields empties it.
     */
    static void field(Temporal fields, int index, XSInteger result)
    {
        if (fields == null) {
            result.makeEmpty();
        }
        else {
            // The index must be 0 to 4; any other index throws ArrayIndexOutOfBoundsException.
            int[] values = {fields.m_year, fields.m_month, fields.m_day, fields.m_hour, fields.m_minute};
            result.attach((long) values[index]);
        }
    }

    /**
     * Deposits the seconds, with fraction; no fields empties it.
     */
    static void second(Temporal fields, XSDecimal result)
    {
        if (fields == null) {
            result.makeEmpty();
        }
        else {
            result.attach(fields.m_second);
        }
    }
}
