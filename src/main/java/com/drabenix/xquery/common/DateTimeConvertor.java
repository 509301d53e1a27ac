package com.drabenix.xquery.common;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A proleptic Gregorian UTC calendar built from date and time fields, used to turn normalised date/time values into
 * epoch milliseconds.
 */
public class DateTimeConvertor extends GregorianCalendar {

	/**
	 * The time zone every value is interpreted in.
	 */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * Creates a <code>DateTimeConvertor</code> for the given UTC date and time.
	 *
	 * @param year The year.
	 * @param month The month, zero-based.
	 * @param day The day of the month.
	 * @param hour The hour of the day.
	 * @param minute The minute.
	 * @param second The second.
	 */
	public DateTimeConvertor(final int year, final int month, final int day, final int hour, final int minute, final int second) {
		// Every field is read in UTC, so daylight saving and local offsets never shift the
		// resulting epoch milliseconds.
		super(UTC);
		// XML Schema dates are proleptic Gregorian, also before 1582.
		setGregorianChange(new Date(Long.MIN_VALUE));
		// The calendar starts at the current time and set() leaves milliseconds alone. Without
		// clear(), the current millisecond would end up in the result.
		clear();
		set(year, month, day, hour, minute, second);
	}
}
