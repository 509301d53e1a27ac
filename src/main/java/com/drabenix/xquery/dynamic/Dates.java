/*
 * Implements XML Schema date, time and duration operators as static methods: ordering and
 * equality, adding a duration to a date or time, differences between dates or times, sums,
 * products and quotients of durations, and timezone adjustment. Each arithmetic method fills a
 * caller-supplied result object and returns it. The result is filled by attaching a lexical
 * character buffer built by the make* helpers. Duration arithmetic tries a long or double fast
 * path and falls back to BigDecimal when that path flags overflow; division always uses
 * BigDecimal. Date arithmetic carries between fields with floor-based quotient and modulo helpers,
 * and the implicit timezone comes from DynamicContext.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.Arithmetic;
import com.drabenix.xml.types.OverflowException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSAnyAtomicType;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSDuration;
import com.drabenix.xml.types.XSGDay;
import com.drabenix.xml.types.XSGMonth;
import com.drabenix.xml.types.XSGMonthDay;
import com.drabenix.xml.types.XSGYear;
import com.drabenix.xml.types.XSGYearMonth;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.DateTimeConvertor;

import java.math.BigDecimal;

public class Dates {
  /**
   * Value that compare is expected to return for equal operands; the equals methods map every
   * other value to false.
   */
  private static final int EQUAL = 0;

  /**
   * One-based month numbers. JANUARY and DECEMBER + 1 bound the half-open range [1, 13) that month
   * arithmetic wraps into, and the named months select the day count in maximumDayInMonthFor.
   */
  private static final int JANUARY = 1;
  private static final int FEBRUARY = 2;
  private static final int MARCH = 3;
  private static final int APRIL = 4;
  private static final int MAY = 5;
  private static final int JUNE = 6;
  private static final int JULY = 7;
  private static final int AUGUST = 8;
  private static final int SEPTEMBER = 9;
  private static final int OCTOBER = 10;
  private static final int NOVEMBER = 11;
  private static final int DECEMBER = 12;

  /**
   * Codes telling addDurationToDateTime which fields to read from the start value and which
   * formatter builds the result text.
   */
  private static final int DATE = 0;
  private static final int TIME = 1;
  private static final int DATE_TIME = 2;

  /**
   * Codes telling addDurationToDateTime which components to read from the duration; any component
   * not read for the chosen code stays zero.
   */
  private static final int DURATION = 0;
  private static final int DAY_TIME_DURATION = 1;
  private static final int YEAR_MONTH_DURATION = 2;
  private static final int MONTH_DAY_DURATION = 3;

  /**
   * Separators written between the fields of rebuilt date and time text, as in "2000-02-09" and
   * "10:05:30".
   */
  private static final char DATE_SEPARATOR = '-';
  private static final char TIME_SEPARATOR = ':';
  private static final char DATE_TIME_PADDING = '0';

  /**
   * Characters of the duration lexical form, as in "-P1DT2H3M4.5S". MONTH_INDICATOR and
   * MINUTE_INDICATOR are both 'M'; an 'M' after the 'T' marks minutes and one before it marks
   * months. POSITIVE_INDICATOR opens a timezone such as "+05:00".
   */
  private static final char NEGATIVE_INDICATOR = '-';
  private static final char POSITIVE_INDICATOR = '+';
  private static final char DURATION_INDICATOR = 'P';
  private static final char TIME_INDICATOR = 'T';
  private static final char YEAR_INDICATOR = 'Y';
  private static final char MONTH_INDICATOR = 'M';
  private static final char DAY_INDICATOR = 'D';
  private static final char HOUR_INDICATOR = 'H';
  private static final char MINUTE_INDICATOR = 'M';
  private static final char SECOND_INDICATOR = 'S';

  /**
   * Divisors for splitting a count of seconds into seconds, minutes, hours and days. Example:
   * 90061 s gives 1 s, then 1501 min leaves 1 min, then 25 h leaves 1 h and 1 day.
   */
  private static final int HOURS_UPPER_BOUND = 24;
  private static final int MINUTES_UPPER_BOUND = 60;
  private static final int SECONDS_UPPER_BOUND = 60;

  /**
   * BigDecimal constants for the fallback paths: _0_ for sign and zero tests, _60_ and _24_ to
   * split seconds into larger units, and _12_ to turn years into months and back.
   */
  protected static final BigDecimal _0_ = new BigDecimal(0);
  protected static final BigDecimal _1_ = new BigDecimal(1);
  protected static final BigDecimal _60_ = new BigDecimal(60);
  protected static final BigDecimal _12_ = new BigDecimal(12);
  protected static final BigDecimal _24_ = new BigDecimal(24);

  /**
   * Describes this class for com.drabenix.xquery.codegen. Together with the MethodInfo fields
   * below, it lets other code refer to the static operator overloads by class, name and signature.
   */
  public static final ClassInfo CLASS;

  /**
   * Each MethodInfo names one overload of add, subtract, multiply or divide by its parameter
   * classes and return class, and in every entry the first parameter class is the result object's
   * type. ADD_DATE_DTD stands for add(XSDate result, XSDate left, XSDayTimeDuration right)
   * returning XSDate.
   */
  public static final MethodInfo ADD_DATE_DTD;
  public static final MethodInfo ADD_DATE_YMD;
  public static final MethodInfo ADD_DATETIME_DTD;
  public static final MethodInfo ADD_DATETIME_YMD;
  public static final MethodInfo ADD_TIME_DTD;

  /**
   * SUBTRACT_TIMES and the SUBTRACT_DATES_* and SUBTRACT_DATETIMES_* entries take two date or time
   * values and return a duration; the suffix names the duration type of the result.
   */
  public static final MethodInfo SUBTRACT_DATE_YMD;
  public static final MethodInfo SUBTRACT_DATE_DTD;
  public static final MethodInfo SUBTRACT_DATETIME_YMD;
  public static final MethodInfo SUBTRACT_DATETIME_DTD;
  public static final MethodInfo SUBTRACT_TIME_DTD;
  public static final MethodInfo SUBTRACT_TIMES;
  public static final MethodInfo SUBTRACT_DATES_YMD;
  public static final MethodInfo SUBTRACT_DATES_DTD;
  public static final MethodInfo SUBTRACT_DATETIMES_YMD;
  public static final MethodInfo SUBTRACT_DATETIMES_DTD;

  public static final MethodInfo SUBTRACT_DTDS;
  public static final MethodInfo SUBTRACT_YMDS;

  public static final MethodInfo ADD_DTDS;
  public static final MethodInfo ADD_YMDS;

  /**
   * DOUBLE entries take an XSDouble multiplier and DECIMAL entries an XSDecimal. The DIVIDE
   * entries describe only decimal divisors and carry an extra int for the scale.
   */
  public static final MethodInfo MULTIPLY_DTD_DECIMAL;
  public static final MethodInfo MULTIPLY_YMD_DECIMAL;
  public static final MethodInfo MULTIPLY_DTD_DOUBLE;
  public static final MethodInfo MULTIPLY_YMD_DOUBLE;

  public static final MethodInfo DIVIDE_DTD;
  public static final MethodInfo DIVIDE_YMD;

  /**
   * Class objects loaded by name in the first static block. The second block needs them for its
   * parameter arrays, and static initializers run in the order written, so the loading block must
   * stay first.
   */
  private static Class xsDateClass;
  private static Class xsDayTimeDurationClass;
  private static Class xsYearMonthDurationClass;
  private static Class xsDateTimeClass;
  private static Class xsTimeClass;
  private static Class xsDecimalClass;
  private static Class xsDoubleClass;

  static {
    // classForName turns ClassNotFoundException into NoClassDefFoundError. A missing value type
    // therefore makes initialization of Dates fail instead of leaving a null field.
    xsDateClass = classForName("com.drabenix.xml.types.XSDate");
    xsDayTimeDurationClass = classForName("com.drabenix.xml.types.XSDayTimeDuration");
    xsYearMonthDurationClass = classForName("com.drabenix.xml.types.XSYearMonthDuration");
    xsDateTimeClass = classForName("com.drabenix.xml.types.XSDateTime");
    xsTimeClass = classForName("com.drabenix.xml.types.XSTime");
    xsDecimalClass = classForName("com.drabenix.xml.types.XSDecimal");
    xsDoubleClass = classForName("com.drabenix.xml.types.XSDouble");
  }

  static {
    CLASS = new ClassInfo(com.drabenix.xquery.dynamic.Dates.class);
    ADD_DATE_DTD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "add",
        new Class[] { xsDateClass, xsDateClass, xsDayTimeDurationClass },
        xsDateClass);
    ADD_DATE_YMD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "add",
        new Class[] { xsDateClass, xsDateClass, xsYearMonthDurationClass },
        xsDateClass);
    ADD_DATETIME_DTD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "add",
        new Class[] {
          xsDateTimeClass,
          xsDateTimeClass,
          xsDayTimeDurationClass },
        xsDateTimeClass);
    ADD_DATETIME_YMD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "add",
        new Class[] {
          xsDateTimeClass,
          xsDateTimeClass,
          xsYearMonthDurationClass },
        xsDateTimeClass);
    ADD_TIME_DTD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "add",
        new Class[] { xsTimeClass, xsTimeClass, xsDayTimeDurationClass },
        xsTimeClass);

    ADD_DTDS =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "add",
        new Class[] {
          xsDayTimeDurationClass,
          xsDayTimeDurationClass,
          xsDayTimeDurationClass },
        xsDayTimeDurationClass);
    ADD_YMDS =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "add",
        new Class[] {
          xsYearMonthDurationClass,
          xsYearMonthDurationClass,
          xsYearMonthDurationClass },
        xsYearMonthDurationClass);
    // The trailing int.class matches the scale parameter of divide, which is the number of
    // fraction digits the BigDecimal division keeps.
    DIVIDE_YMD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "divide",
        new Class[] {
          xsYearMonthDurationClass,
          xsYearMonthDurationClass,
          xsDecimalClass,
          int.class },
        xsYearMonthDurationClass);
    DIVIDE_DTD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "divide",
        new Class[] {
          xsDayTimeDurationClass,
          xsDayTimeDurationClass,
          xsDecimalClass,
          int.class },
        xsDayTimeDurationClass);

    SUBTRACT_DATE_YMD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] { xsDateClass, xsDateClass, xsYearMonthDurationClass },
        xsDateClass);
    SUBTRACT_DATE_DTD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] { xsDateClass, xsDateClass, xsDayTimeDurationClass },
        xsDateClass);
    SUBTRACT_DATETIME_YMD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] {
          xsDateTimeClass,
          xsDateTimeClass,
          xsYearMonthDurationClass },
        xsDateTimeClass);
    SUBTRACT_DATETIME_DTD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] {
          xsDateTimeClass,
          xsDateTimeClass,
          xsDayTimeDurationClass },
        xsDateTimeClass);
    SUBTRACT_TIME_DTD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] { xsTimeClass, xsTimeClass, xsDayTimeDurationClass },
        xsTimeClass);
    // Result type first, then the two operands: subtract(XSDayTimeDuration result, XSTime left,
    // XSTime right).
    SUBTRACT_TIMES =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] { xsDayTimeDurationClass, xsTimeClass, xsTimeClass },
        xsDayTimeDurationClass);
    // The date-difference entries differ only in the result class. That class selects which
    // subtract overload runs, and so whether the difference is expressed in days and seconds or in
    // months and years.
    SUBTRACT_DATES_YMD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] { xsYearMonthDurationClass, xsDateClass, xsDateClass },
        xsYearMonthDurationClass);
    SUBTRACT_DATES_DTD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] { xsDayTimeDurationClass, xsDateClass, xsDateClass },
        xsDayTimeDurationClass);
    SUBTRACT_DATETIMES_YMD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] {
          xsYearMonthDurationClass,
          xsDateTimeClass,
          xsDateTimeClass },
        xsYearMonthDurationClass);
    SUBTRACT_DATETIMES_DTD =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] {
          xsDayTimeDurationClass,
          xsDateTimeClass,
          xsDateTimeClass },
        xsDayTimeDurationClass);
    SUBTRACT_DTDS =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] {
          xsDayTimeDurationClass,
          xsDayTimeDurationClass,
          xsDayTimeDurationClass },
        xsDayTimeDurationClass);
    SUBTRACT_YMDS =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "subtract",
        new Class[] {
          xsYearMonthDurationClass,
          xsYearMonthDurationClass,
          xsYearMonthDurationClass },
        xsYearMonthDurationClass);
    MULTIPLY_DTD_DOUBLE =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "multiply",
        new Class[] {
          xsDayTimeDurationClass,
          xsDayTimeDurationClass,
          xsDoubleClass },
        xsDayTimeDurationClass);
    MULTIPLY_YMD_DOUBLE =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "multiply",
        new Class[] {
          xsYearMonthDurationClass,
          xsYearMonthDurationClass,
          xsDoubleClass },
        xsYearMonthDurationClass);
    MULTIPLY_DTD_DECIMAL =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "multiply",
        new Class[] {
          xsDayTimeDurationClass,
          xsDayTimeDurationClass,
          xsDecimalClass },
        xsDayTimeDurationClass);
    MULTIPLY_YMD_DECIMAL =
      new MethodInfo(
        com.drabenix.xquery.dynamic.Dates.class,
        "multiply",
        new Class[] {
          xsYearMonthDurationClass,
          xsYearMonthDurationClass,
          xsDecimalClass },
        xsYearMonthDurationClass);
  }

  /**
   * Operands without a timezone are compared in the implicit timezone and are not changed.
   */
  public static final int compare(XSDate arg1, XSDate arg2)
    throws TLException {
    // Assertions only run when enabled; without them, a null arg1 surfaces as a
    // NullPointerException from the compare call. The sign convention of the returned int comes
    // from the value type's compare.
    assert (arg1 != null ? true : false)
      : "Date::compare( XSDate, XSDate ): lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::compare( XSDate, XSDate ): rhs typedValue is null.";
    return arg1.compare(arg2);
  }

  public static final int compare(XSTime arg1, XSTime arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::compare( XSTime, XSTime ): lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::compare( XSDate, XSDate ): rhs typedValue is null.";
    return arg1.compare(arg2);
  }

  public static final int compare(XSDateTime arg1, XSDateTime arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::compare( XSTime, XSTime ): lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::compare( XSTime, XSTime ): rhs typedValue is null.";
    return arg1.compare(arg2);
  }

  public static final int compare(
    XSYearMonthDuration arg1,
    XSYearMonthDuration arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::compare( XSYearMonthDuration, XSYearMonthDuration ):"
        + " lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::compare( XSYearMonthDuration, XSYearMonthDuration ):"
        + " rhs typedValue is null.";
    return arg1.compare(arg2);
  }

  public static final int compare(
    XSDayTimeDuration arg1,
    XSDayTimeDuration arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::compare( XSDayTimeDuration, XSDayTimeDuration ):"
        + " lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::compare( XSDayTimeDuration, XSDayTimeDuration ):"
        + " rhs typedValue is null.";
    return arg1.compare(arg2);
  }

  /**
   * The g* types assert that the operand is non-empty.
   */
  public static final int compare(XSGDay arg1, XSGDay arg2)
    throws TLException {
    // Besides null, these assertions reject empty values, so callers filter out empty operands
    // before comparing g* values.
    assert (arg1 != null) && !arg1.isEmpty()
      : "Dates::compare(): left is null or empty.";
    assert (arg2 != null) && !arg2.isEmpty()
      : "Dates::compare(): right is null or empty.";
    return arg1.compare(arg2);
  }

  public static final int compare(XSGMonth arg1, XSGMonth arg2)
    throws TLException {
    assert (arg1 != null) && !arg1.isEmpty()
      : "Dates::compare(): left is null or empty.";
    assert (arg2 != null) && !arg2.isEmpty()
      : "Dates::compare(): right is null or empty.";
    return arg1.compare(arg2);
  }

  public static final int compare(XSGMonthDay arg1, XSGMonthDay arg2)
    throws TLException {
    assert (arg1 != null) && !arg1.isEmpty()
      : "Dates::compare(): left is null or empty.";
    assert (arg2 != null) && !arg2.isEmpty()
      : "Dates::compare(): right is null or empty.";
    return arg1.compare(arg2);
  }

  public static final int compare(XSGYear arg1, XSGYear arg2)
    throws TLException {
    assert (arg1 != null) && !arg1.isEmpty()
      : "Dates::compare(): left is null or empty.";
    assert (arg2 != null) && !arg2.isEmpty()
      : "Dates::compare(): right is null or empty.";
    return arg1.compare(arg2);
  }

  public static final int compare(XSGYearMonth arg1, XSGYearMonth arg2)
    throws TLException {
    assert (arg1 != null) && !arg1.isEmpty()
      : "Dates::compare(): left is null or empty.";
    assert (arg2 != null) && !arg2.isEmpty()
      : "Dates::compare(): right is null or empty.";
    return arg1.compare(arg2);
  }

  /**
   * Only the first operand is asserted. The result is true exactly when compare returns EQUAL.
   */
  public static final boolean equals(XSDuration arg1, XSDuration arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::equals( XSDuration, XSDuration ): lhs typedValue is null.";
    return arg1.compare(arg2) == EQUAL ? true : false;
  }

  public static final boolean equals(XSGYearMonth arg1, XSGYearMonth arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::equals( XSYearMonth, XSYearMonth ): lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::compare( XSDate, XSDate ): rhs typedValue is null.";
    // An operand without a timezone gets the implicit one appended in place: appendLocalTimeZone
    // attaches a new buffer to it. The caller's objects therefore keep that timezone after the
    // call, and both sides are normalised before compare runs.
    if (!arg1.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg1);
    }
    if (!arg2.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg2);
    }
    return arg1.compare(arg2) == EQUAL ? true : false;
  }

  public static final boolean equals(
    XSGMonthDay arg1,
    XSGMonthDay arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::equals( XSMonthDay, XSMonthDay ): lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::compare( XSDate, XSDate ): rhs typedValue is null.";
    if (!arg1.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg1);
    }
    if (!arg2.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg2);
    }
    return arg1.compare(arg2) == EQUAL ? true : false;
  }

  public static final boolean equals(XSGYear arg1, XSGYear arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::equals( XSYear, XSYear ): lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::compare( XSDate, XSDate ): rhs typedValue is null.";
    if (!arg1.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg1);
    }
    if (!arg2.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg2);
    }
    return arg1.compare(arg2) == EQUAL ? true : false;
  }

  public static final boolean equals(XSGMonth arg1, XSGMonth arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::equals( XSMonth, XSMonth ): lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::compare( XSDate, XSDate ): rhs typedValue is null.";
    if (!arg1.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg1);
    }
    if (!arg2.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg2);
    }
    return arg1.compare(arg2) == EQUAL ? true : false;
  }

  public static final boolean equals(XSGDay arg1, XSGDay arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::equals( XSGDay, XSGDay ): lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::compare( XSDate, XSDate ): rhs typedValue is null.";
    if (!arg1.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg1);
    }
    if (!arg2.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg2);
    }
    return arg1.compare(arg2) == EQUAL ? true : false;
  }

  public static final boolean equals(XSDateTime arg1, XSDateTime arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::equals( XSDateTime, XSDateTime ): lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::equals( XSDate, XSDate ): lhs typedValue is null.";
    if (!arg1.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg1);
    }
    if (!arg2.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg2);
    }
    return arg1.compare(arg2) == EQUAL ? true : false;
  }

  public static final boolean equals(XSDate arg1, XSDate arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::equals( XSDate, XSDate ): lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::equals( XSDate, XSDate ): lhs typedValue is null.";

    // A date without a timezone is given 'Z' by attaching its own text plus that character, not
    // the implicit timezone as in the other equals overloads. This also changes the caller's
    // objects.
    if (!arg1.hasExplicitTimeZone())
      arg1.attach(new CharString(arg1.toString() + 'Z'));
    if (!arg2.hasExplicitTimeZone())
      arg2.attach(new CharString(arg2.toString() + 'Z'));

    return arg1.compare(arg2) == EQUAL ? true : false;
  }

  public static final boolean equals(XSTime arg1, XSTime arg2)
    throws TLException {
    assert (arg1 != null ? true : false)
      : "Date::equals( XSTime, XSTime ): lhs typedValue is null.";
    assert (arg2 != null ? true : false)
      : "Date::compare( XSDate, XSDate ): rhs typedValue is null.";

    // Times follow the same in-place rule as the g* overloads: each operand lacking a timezone is
    // given the implicit one before compare.
    if (!arg1.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg1);
    }
    if (!arg2.hasExplicitTimeZone()) {
      appendLocalTimeZone(arg2);
    }
    return arg1.compare(arg2) == EQUAL ? true : false;
  }

  /**
   * Only years and months are read from right, and the date's day is clamped to the new month's
   * length. Example: 2001-01-31 plus P1M gives 2001-02-28.
   */
  public static final XSDate add(
    XSDate result,
    XSDate left,
    XSYearMonthDuration right) {
    addDurationToDateTime(
      result,
      left,
      right,
      DATE,
      DATE,
      YEAR_MONTH_DURATION,
      false);
    return result;
  };

  /**
   * Hours, minutes and seconds still carry into the day even though a DATE result shows only year,
   * month and day. Example: 2000-01-01 plus PT25H gives hour 1 with a carry of 1, so the date
   * becomes 2000-01-02.
   */
  public static final XSDate add(
    XSDate result,
    XSDate left,
    XSDayTimeDuration right) {
    addDurationToDateTime(
      result,
      left,
      right,
      DATE,
      DATE,
      DAY_TIME_DURATION,
      false);
    return result;
  };

  /**
   * Sum of two year-month durations, taken through their total month counts.
   */
  public static final XSYearMonthDuration add(
    XSYearMonthDuration result,
    XSYearMonthDuration left,
    XSYearMonthDuration right) {
    addYearMonthDurations(
      result,
      left,
      right,
      false);
    return result;
  };

  /**
   * Duration first and date-time second: right is passed as the start value and left as the
   * duration. The result of duration + dateTime therefore equals that of dateTime + duration.
   */
  public static final XSDateTime add(
    XSDateTime result,
    XSYearMonthDuration left,
    XSDateTime right) {
    addDurationToDateTime(
      result,
      right,
      left,
      DATE_TIME,
      DATE_TIME,
      YEAR_MONTH_DURATION,
      false);
    return result;
  };

  public static final XSDate add(
    XSDate result,
    XSYearMonthDuration left,
    XSDate right) {
    addDurationToDateTime(
      result,
      right,
      left,
      DATE,
      DATE,
      YEAR_MONTH_DURATION,
      false);
    return result;
  };

  /**
   * Same operand swap as the other duration-first overloads, for a time.
   */
  public static final XSTime add(
    XSTime result,
    XSDayTimeDuration left,
    XSTime right) {
    addDurationToDateTime(
      result,
      right,
      left,
      TIME,
      TIME,
      DAY_TIME_DURATION,
      false);
    return result;
  };

  public static final XSDate add(
    XSDate result,
    XSDayTimeDuration left,
    XSDate right) {
    addDurationToDateTime(
      result,
      right,
      left,
      DATE,
      DATE,
      DAY_TIME_DURATION,
      false);
    return result;
  };

  public static final XSDateTime add(
    XSDateTime result,
    XSDayTimeDuration left,
    XSDateTime right) {
    addDurationToDateTime(
      result,
      right,
      left,
      DATE_TIME,
      DATE_TIME,
      DAY_TIME_DURATION,
      false);
    return result;
  };

  /**
   * Sum of two day-time durations, taken through their total seconds.
   */
  public static final XSDayTimeDuration add(
    XSDayTimeDuration result,
    XSDayTimeDuration left,
    XSDayTimeDuration right) {
    addDayTimeDurations(
      result,
      left,
      right,
      false);
    return result;
  };

  /**
   * The result wraps at midnight. The hour carry goes into a day field that makeTime never writes,
   * so 23:00:00 plus PT2H gives 01:00:00.
   */
  public static final XSTime add(
    XSTime result,
    XSTime left,
    XSDayTimeDuration right) {
    addDurationToDateTime(
      result,
      left,
      right,
      TIME,
      TIME,
      DAY_TIME_DURATION,
      false);
    return result;
  };

  public static final XSDateTime add(
    XSDateTime result,
    XSDateTime left,
    XSDayTimeDuration right) {
    addDurationToDateTime(
      result,
      left,
      right,
      DATE_TIME,
      DATE_TIME,
      DAY_TIME_DURATION,
      false);
    return result;
  };

  public static final XSDateTime add(
    XSDateTime result,
    XSDateTime left,
    XSYearMonthDuration right) {
    addDurationToDateTime(
      result,
      left,
      right,
      DATE_TIME,
      DATE_TIME,
      YEAR_MONTH_DURATION,
      false);
    return result;
  };

  /**
   * negate = true makes addDurationToDateTime negate every duration component before the same
   * carrying as in add. Example: 2000-03-31 minus P1M gives month 2; day 31 is clamped to 29,
   * giving 2000-02-29.
   */
  public static final XSDate subtract(
    XSDate result,
    XSDate left,
    XSYearMonthDuration right) {
    addDurationToDateTime(
      result,
      left,
      right,
      DATE,
      DATE,
      YEAR_MONTH_DURATION,
      true);
    return result;
  };

  public static final XSDate subtract(
    XSDate result,
    XSDate left,
    XSDayTimeDuration right) {
    addDurationToDateTime(
      result,
      left,
      right,
      DATE,
      DATE,
      DAY_TIME_DURATION,
      true);
    return result;
  };

  /**
   * subtractDates splits the difference into days, hours, minutes and seconds.
   */
  public static final XSDayTimeDuration subtract(
    XSDayTimeDuration result,
    XSDate left,
    XSDate right) {
    subtractDates(result, left, right, DAY_TIME_DURATION);
    return result;
  };

  /**
   * subtractDates expresses the difference in months by counting 30 days as one month.
   */
  public static final XSYearMonthDuration subtract(
    XSYearMonthDuration result,
    XSDate left,
    XSDate right) {
    subtractDates(result, left, right, YEAR_MONTH_DURATION);
    return result;
  };

  public static final XSYearMonthDuration subtract(
    XSYearMonthDuration result,
    XSDateTime left,
    XSDateTime right) {
    subtractDateTimes(result, left, right, YEAR_MONTH_DURATION);
    return result;
  };

  public static final XSTime subtract(
    XSTime result,
    XSTime left,
    XSDayTimeDuration right) {
    addDurationToDateTime(
      result,
      left,
      right,
      TIME,
      TIME,
      DAY_TIME_DURATION,
      true);
    return result;
  };

  /**
   * subtractTimes borrows field by field and never produces a day component.
   */
  public static final XSDayTimeDuration subtract(
    XSDayTimeDuration result,
    XSTime left,
    XSTime right) {
    subtractTimes(result, left, right);
    return result;
  };

  public static final XSDateTime subtract(
    XSDateTime result,
    XSDateTime left,
    XSDayTimeDuration right) {
    addDurationToDateTime(
      result,
      left,
      right,
      DATE_TIME,
      DATE_TIME,
      DAY_TIME_DURATION,
      true);
    return result;
  };

  public static final XSDateTime subtract(
    XSDateTime result,
    XSDateTime left,
    XSYearMonthDuration right) {
    addDurationToDateTime(
      result,
      left,
      right,
      DATE_TIME,
      DATE_TIME,
      YEAR_MONTH_DURATION,
      true);
    return result;
  };

  public static final XSDayTimeDuration subtract(
    XSDayTimeDuration result,
    XSDateTime left,
    XSDateTime right) {
    subtractDateTimes(result, left, right, DAY_TIME_DURATION);
    return result;
  };

  /**
   * Subtraction reuses the addition helper with negate = true, so the right operand's month total
   * is subtracted.
   */
  public static final XSYearMonthDuration subtract(
    XSYearMonthDuration result,
    XSYearMonthDuration left,
    XSYearMonthDuration right) {
    addYearMonthDurations(result, left, right, true);
    return result;
  };

  /**
   * Same for day-time durations: the right operand's total seconds are subtracted.
   */
  public static final XSDayTimeDuration subtract(
    XSDayTimeDuration result,
    XSDayTimeDuration left,
    XSDayTimeDuration right) {
    addDayTimeDurations(result, left, right, true);
    return result;
  };

  /**
   * divide = false lets the helper try its fast path. The scale 0 is not read, because the
   * multiply branch of the BigDecimal code multiplies exactly.
   */
  public static final XSYearMonthDuration multiply(
    XSYearMonthDuration result,
    XSYearMonthDuration left,
    XSDecimal right) {
    multiplyYearMonthDurationByDecimal(result, left, right, false, 0);
    return result;
  };

  public static final XSYearMonthDuration multiply(
    XSYearMonthDuration result,
    XSYearMonthDuration left,
    XSDouble right) {
    multiplyYearMonthDurationByDouble(result, left, right, false, 0);
    return result;
  };

  public static final XSDayTimeDuration multiply(
    XSDayTimeDuration result,
    XSDayTimeDuration left,
    XSDecimal right) {
    multiplyDayTimeDurationByDecimal(result, left, right, false, 0);
    return result;
  };

  public static final XSDayTimeDuration multiply(
    XSDayTimeDuration result,
    XSDayTimeDuration left,
    XSDouble right) {
    multiplyDayTimeDurationByDouble(result, left, right, false, 0);
    return result;
  };

  /**
   * divide = true skips the fast path. The quotient is computed in BigDecimal to scale fraction
   * digits, truncated toward zero by ROUND_DOWN. Example: P1Y divided by 5 with scale 0 is 12 / 5
   * = 2 months, written P2M.
   */
  public static final XSYearMonthDuration divide(
    XSYearMonthDuration result,
    XSYearMonthDuration left,
    XSDecimal right,
    int scale) {
    multiplyYearMonthDurationByDecimal(result, left, right, true, scale);
    return result;
  };

  public static final XSYearMonthDuration divide(
    XSYearMonthDuration result,
    XSYearMonthDuration left,
    XSDouble right,
    int scale) {
    multiplyYearMonthDurationByDouble(result, left, right, true, scale);
    return result;
  };

  public static final XSDayTimeDuration divide(
    XSDayTimeDuration result,
    XSDayTimeDuration left,
    XSDecimal right,
    int scale) {
    multiplyDayTimeDurationByDecimal(result, left, right, true, scale);
    return result;
  };

  public static final XSDayTimeDuration divide(
    XSDayTimeDuration result,
    XSDayTimeDuration left,
    XSDouble right,
    int scale) {
    multiplyDayTimeDurationByDouble(result, left, right, true, scale);
    return result;
  };

  /**
   * Scans the backing array from index 1, past a leading '-' or 'P'. Any digit from 1 to 9 means
   * non-zero, while zeros, letters and '.' are skipped. "PT0.0S" counts as zero and "P1Y" does
   * not.
   */
  public static final boolean durationIsZero(TypedValue duration) {
    char[] src = duration.getArray();

    for (int i = 1; i < src.length; i++) {
      // relies on the lexical format: any non-zero digit means a non-zero duration
      if (src[i] <= '9' && src[i] > '0') {
        return false;
      }
    }

    return true;
  }

  /**
   * An empty dayTime removes the timezone and keeps the clock time. Otherwise a value with a
   * timezone is moved by dayTime less that timezone, and dayTime is appended as "+HH:MM" or
   * "-HH:MM"; a value without one keeps its clock time.
   */
  public static final XSDateTime adjustDateTimeToTimezone(
    XSDateTime result,
    XSDateTime dateTime,
    XSDayTimeDuration dayTime)
    throws TLException {
    assert result != null : "Dates::adjustDateToTimezone(): result is null.";
    assert dateTime != null
      : "Dates::adjustDateTimeToTimezone(): dateTime is null.";
    assert dayTime != null
      : "Dates::adjustDateTimeToTimezone(): dayTime is null.";
    // An empty input gives an empty result whatever the timezone argument holds.
    if (dateTime.isEmpty()) {
      result.makeEmpty();
    } else {
      // Copying first means each branch below only edits result; with an empty dayTime the only
      // change is removing the timezone.
      result.castFrom(dateTime);
      if (dayTime.isEmpty()) {
        if (dateTime.hasExplicitTimeZone()) {
          result.removeExplicitTimeZone();
        }
      } else {
        if (dateTime.hasExplicitTimeZone()) {
          // Example: 2002-03-07T10:00:00-05:00 adjusted to -PT10H. timeZone is -PT5H, and the
          // inner subtract gives -PT10H - (-PT5H) = -PT5H. Adding that yields 05:00:00 with -05:00
          // reattached; that timezone is removed and "-10:00" appended, giving
          // 2002-03-07T05:00:00-10:00.
          XSDayTimeDuration timeZone = new XSDayTimeDuration();
          dateTime.getTimezone(timeZone);
          // timeZone is both the right operand and the result of subtract. addDayTimeDurations
          // reads both totals before it attaches the result, so the old offset is read before it
          // is overwritten.
          add(result, dateTime, subtract(timeZone, dayTime, timeZone));
          result.removeExplicitTimeZone();
        }
        appendLocalTimeZone(result, dayTime);
      }
    }
    return result;
  }

  public static final XSDateTime adjustDateTimeToTimezone(
    XSDateTime result,
    XSDateTime dateTime)
    throws TLException {
    // The implicit timezone comes from the DynamicContext instance, written into a new
    // XSDayTimeDuration and passed on as dayTime.
    return adjustDateTimeToTimezone(
      result,
      dateTime,
      DynamicContext.getInstance().getCurrentTimezone(
        new XSDayTimeDuration()));
  }

  /**
   * Same rules as the date-time form, applied to a date taken at midnight.
   */
  public static final XSDate adjustDateToTimezone(
    XSDate result,
    XSDate date,
    XSDayTimeDuration dayTime)
    throws TLException {
    assert result != null : "Dates::adjustDateToTimezone(): result is null.";
    assert date != null : "Dates::adjustDateToTimezone(): date is null.";
    assert dayTime != null
      : "Dates::adjustDateToTimezone(): dayTime is null.";
    if (date.isEmpty()) {
      result.makeEmpty();
    } else {
      result.castFrom(date);
      if (dayTime.isEmpty()) {
        if (date.hasExplicitTimeZone()) {
          result.removeExplicitTimeZone();
        }
      } else {
        if (date.hasExplicitTimeZone()) {
          XSDayTimeDuration timeZone = new XSDayTimeDuration();
          date.getTimezone(timeZone);
          // The date is shifted as midnight, so a negative shift moves it to the previous day.
          // Example: 2002-03-07-05:00 to -PT10H adds -PT5H, making hour -5, which wraps to 19 with
          // a day carry of -1; the result is 2002-03-06-10:00.
          add(result, date, subtract(timeZone, dayTime, timeZone));
          result.removeExplicitTimeZone();
        }
        appendLocalTimeZone(result, dayTime);
      }
    }
    return result;
  }

  public static final XSDate adjustDateToTimezone(
    XSDate result,
    XSDate date)
    throws TLException {
    return adjustDateToTimezone(
      result,
      date,
      DynamicContext.getInstance().getCurrentTimezone(
        new XSDayTimeDuration()));
  }

  public static final XSTime adjustTimeToTimezone(
    XSTime result,
    XSTime time,
    XSDayTimeDuration dayTime)
    throws TLException {
    assert result != null : "Dates::adjustDateToTimezone(): result is null.";
    assert time != null : "Dates::adjustTimeToTimezone(): date is null.";
    assert dayTime != null
      : "Dates::adjustTimeToTimezone(): dayTime is null.";
    if (time.isEmpty()) {
      result.makeEmpty();
    } else {
      result.castFrom(time);
      if (dayTime.isEmpty()) {
        if (time.hasExplicitTimeZone()) {
          result.removeExplicitTimeZone();
        }
      } else {
        if (time.hasExplicitTimeZone()) {
          XSDayTimeDuration timeZone = new XSDayTimeDuration();
          time.getTimezone(timeZone);
          // The day carry is dropped for times. Example: 10:00:00-05:00 to PT10H adds PT10H -
          // (-PT5H) = PT15H; 25 hours wrap to 01:00:00, and the result is 01:00:00+10:00.
          add(result, time, subtract(timeZone, dayTime, timeZone));
          result.removeExplicitTimeZone();
        }
        appendLocalTimeZone(result, dayTime);
      }
    }

    return result;
  }

  public static final XSTime adjustTimeToTimezone(
    XSTime result,
    XSTime time)
    throws TLException {
    return adjustTimeToTimezone(
      result,
      time,
      DynamicContext.getInstance().getCurrentTimezone(
        new XSDayTimeDuration()));
  }

  // Definitions of private functions

  private static final void multiplyDayTimeDurationByDecimal(
    XSDayTimeDuration result,
    XSDayTimeDuration left,
    XSDecimal right,
    boolean divide,
    int scale) {
    // Multiplies, or with divide set divides, a day-time duration's total seconds by a decimal,
    // then splits the value into days, hours, minutes and seconds. Multiplication tries long
    // arithmetic first; division goes straight to BigDecimal.
    assert result != null
      : "Dates::multiplyDayTimeDurationByDecimal() " + "result is null.";
    assert left != null
      : "Dates::multiplyDayTimeDurationByDecimal() " + "left is null.";
    assert right != null
      : "Dates::multiplyDayTimeDurationByDecimal() " + "right is null.";

    long dayTimeDuration;
    long multiplier;
    long computed = 0;

    boolean overflow;
    boolean isNegative = false;
    if (!divide) { //multiply

      // The do-while(false) runs once. A successful fast path returns from inside it; anything
      // else falls through to the BigDecimal code below.
      do { //protected block
        try { //protect

          dayTimeDuration = left.getTotalSeconds();
          multiplier = right.getLongValue();
          computed = dayTimeDuration * multiplier;

          isNegative = computed < 0;

          if (isNegative)
            computed = -computed;

          //if they have different sign
          if ((dayTimeDuration < 0 ? true : false)
            ^ (multiplier < 0 ? true : false)) {
            overflow =
              (computed > dayTimeDuration || computed > multiplier);
          } else {
            overflow = (computed < dayTimeDuration || computed < multiplier);
          }

        } catch (OverflowException e) {
          // An OverflowException while reading or combining the operands sends the work to the
          // BigDecimal path, like a failed sign test.
          overflow = true;
        }
        if (!overflow) {

          // Example: PT1H30M times 3 is 16200 s, which gives 0 s; 270 min leaves 30 min; 4 h
          // leaves 4 h and 0 days. The result is PT4H30M.
          int seconds = (int) (computed % (long) SECONDS_UPPER_BOUND);
          computed /= SECONDS_UPPER_BOUND;
          int minute = (int) (computed % (long) MINUTES_UPPER_BOUND);
          computed /= MINUTES_UPPER_BOUND;
          int hours = (int) (computed % HOURS_UPPER_BOUND);
          computed /= HOURS_UPPER_BOUND;

          result.attach(
            makeDayTimeDuration(computed, hours, minute, seconds, isNegative));
          return;
        }
      } while (false);
    }

    // The multiplier is rebuilt from its text, so the BigDecimal holds the exact decimal digits.
    // Division truncates to scale digits with ROUND_DOWN.
    BigDecimal dayTImeDuration =
      left.getTotalSecondsDecimal();
    BigDecimal multiplier3 = new BigDecimal(right.toString());

    BigDecimal computed3 =
      divide
        ? dayTImeDuration.divide(multiplier3, scale, BigDecimal.ROUND_DOWN)
        : dayTImeDuration.multiply(multiplier3);

    // The sign is taken off so the splits below work on a non-negative value; isNegative alone
    // decides whether '-' is written.
    isNegative = computed3.compareTo(_0_) < 0;

    if (isNegative) {
      computed3 = computed3.abs();
    }
    // Each divide with scale 0 and ROUND_DOWN keeps only whole units in quot3, while the fraction
    // of a second stays with the seconds part. Example: PT1M30S divided by 4 is 22.5 s, so every
    // quotient is 0 and no minutes, hours or days form.
    BigDecimal quot3 = computed3.divide(_60_, 0, BigDecimal.ROUND_DOWN);
    BigDecimal seconds3 = Arithmetic.modulo(computed3, _60_, quot3);

    computed3 = quot3;
    quot3 = computed3.divide(_60_, 0, BigDecimal.ROUND_DOWN);
    int minute3 = Arithmetic.moduloInt(computed3, _60_, quot3);

    computed3 = quot3;
    quot3 = computed3.divide(_24_, 0, BigDecimal.ROUND_DOWN);
    int hours3 = Arithmetic.moduloInt(computed3, _24_, quot3);
    computed3 = quot3;

    result.attach(
      makeDayTimeDuration(computed3, hours3, minute3, seconds3, isNegative));
    result.markAsCanonical();
  }

  /**
   * Same structure as the decimal variant, but the fast path computes in double and also requires
   * a whole number of seconds. A fractional product needs the BigDecimal split to keep its
   * fraction.
   */
  private static final void multiplyDayTimeDurationByDouble(
    XSDayTimeDuration result,
    XSDayTimeDuration left,
    XSDouble right,
    boolean divide,
    int scale) {
    assert result != null
      : "Dates::multiplyDayTimeDurationByDecimal() " + "result is null.";
    assert left != null
      : "Dates::multiplyDayTimeDurationByDecimal() " + "left is null.";
    assert right != null
      : "Dates::multiplyDayTimeDurationByDecimal() " + "right is null.";

    double dayTimeDuration;
    double multiplier;
    double computed = 0;

    boolean overflow;
    boolean isNegative = false;
    if (!divide) { //multiply

      do { //protected block
        try { //protect

          dayTimeDuration = left.getTotalSeconds();
          multiplier = right.getDoubleValue();
          computed = dayTimeDuration * multiplier;

          isNegative = computed < 0;

          if (isNegative)
            computed = -computed;

          //if they have different sign
          if ((dayTimeDuration < 0 ? true : false)
            ^ (multiplier < 0 ? true : false)) {
            overflow =
              (computed > dayTimeDuration || computed > multiplier);
          } else {
            overflow = (computed < dayTimeDuration || computed < multiplier);
          }

        } catch (OverflowException e) {
          overflow = true;
        }
        // Only a whole, non-overflowing product is split here. Example: PT1M times 2.5 is 150 s,
        // giving PT2M30S, while PT1S times 2.5 is 2.5 s and goes to the BigDecimal code.
        if (!overflow && computed % 1 == 0) {

          int seconds = (int) (computed % (double) SECONDS_UPPER_BOUND);
          computed /= SECONDS_UPPER_BOUND;
          int minute = (int) (computed % (double) MINUTES_UPPER_BOUND);
          computed /= MINUTES_UPPER_BOUND;
          int hours = (int) (computed % (double) HOURS_UPPER_BOUND);
          computed /= HOURS_UPPER_BOUND;
          int days = (int) computed;

          result.attach(
            makeDayTimeDuration(days, hours, minute, seconds, isNegative));
          return;
        }
      } while (false);
    }

    BigDecimal dayTImeDuration =
      left.getTotalSecondsDecimal();
    // The double is rebuilt from its text. Text that BigDecimal cannot parse makes this
    // constructor throw NumberFormatException.
    BigDecimal multiplier3 = new BigDecimal(right.toString());

    BigDecimal computed3 =
      divide
        ? dayTImeDuration.divide(multiplier3, scale, BigDecimal.ROUND_DOWN)
        : dayTImeDuration.multiply(multiplier3);

    isNegative = computed3.compareTo(_0_) < 0;

    if (isNegative) {
      computed3 = computed3.abs();
    }
    BigDecimal quot3 = computed3.divide(_60_, 0, BigDecimal.ROUND_DOWN);
    BigDecimal seconds3 = Arithmetic.modulo(computed3, _60_, quot3);
    computed3 = quot3;
    quot3 = computed3.divide(_60_, 0, BigDecimal.ROUND_DOWN);
    int minute3 = Arithmetic.moduloInt(computed3, _60_, quot3);
    computed3 = quot3;
    quot3 = computed3.divide(_24_, 0, BigDecimal.ROUND_DOWN);
    int hours3 = Arithmetic.moduloInt(computed3, _24_, quot3);
    computed3 = quot3;

    result.attach(
      makeDayTimeDuration(computed3, hours3, minute3, seconds3, isNegative));
    result.markAsCanonical();

  }

  /**
   * Multiplies or divides a year-month duration's total month count (years * 12 + months) by a
   * decimal, then splits the value back into years and months. The long fast path is tried only
   * for multiplication.
   */
  private static final void multiplyYearMonthDurationByDecimal(
    XSYearMonthDuration result,
    XSYearMonthDuration left,
    XSDecimal right,
    boolean divide,
    int scale) {
    assert (result != null)
      : "Dates::multiplyYearMonthDurationByDecimal(): result is null.";
    assert (left != null)
      : "Dates::multiplyYearMonthDurationByDecimal(): left is null.";
    assert (right != null)
      : "Dates::multiplyYearMonthDurationByDecimal(): right is null.";

    long computed = 0;
    long multiplier;
    long yearMonthDuration;

    boolean overflow;
    boolean isNegative = false;
    if (!divide) { //multiply

      do { //protected block
        try { //protect

          yearMonthDuration =
            left.getYears() * 12L + left.getMonths();
          multiplier = right.getLongValue();
          computed = yearMonthDuration * multiplier;

          isNegative = computed < 0;

          if (isNegative)
            computed = -computed;

          //if they have different sign
          if ((yearMonthDuration < 0 ? true : false)
            ^ (multiplier < 0 ? true : false)) {
            overflow =
              (computed > yearMonthDuration || computed > multiplier);
          } else {
            overflow =
              (computed < yearMonthDuration || computed < multiplier);
          }

        } catch (OverflowException e) {
          overflow = true;
        }
        if (!overflow) {

          // Example: P1Y6M times 2 is 18 * 2 = 36 months, leaving 0 months and 3 years, written
          // P3Y.
          int months = (int) (computed % (long) 12);
          computed /= 12;

          result.attach(
            makeYearMonthDuration(computed, months, isNegative));
          result.markAsCanonical();
          return;
        }
      } while (false);
    }

    BigDecimal yearMonthDuration2 =
      (left.getYearsDecimal().multiply(_12_)).add(
        left.getMonthsDecimal());
    BigDecimal multiplier2 = new BigDecimal(right.toString());

    BigDecimal computed2 =
      divide
        ? yearMonthDuration2.divide(multiplier2, scale, BigDecimal.ROUND_DOWN)
        : yearMonthDuration2.multiply(multiplier2);

    isNegative = computed2.compareTo(_0_) < 0;

    if (isNegative) {
      computed2 = computed2.abs();
    }
    // The value is non-negative here, so ROUND_FLOOR truncates; with scale 0, quot is the whole
    // number of years.
    BigDecimal quot =
      computed2.divide(
        BigDecimal.valueOf(12),
        0,
        BigDecimal.ROUND_FLOOR);

    int months =
      Arithmetic.moduloInt(computed2, BigDecimal.valueOf(12), quot);

    computed2 = quot;

    result.attach(
      makeYearMonthDuration(computed2, months, isNegative));
    result.markAsCanonical();
  }

  /**
   * Multiplies or divides a year-month duration by a double. The long fast path handles only whole
   * multipliers; all others go through BigDecimal.
   */
  private static final void multiplyYearMonthDurationByDouble(
    XSYearMonthDuration result,
    XSYearMonthDuration left,
    XSDouble right,
    boolean divide,
    int scale) {
    assert (result != null)
      : "Dates::multiplyYearMonthDurationByDecimal(): result is null.";
    assert (left != null)
      : "Dates::multiplyYearMonthDurationByDecimal(): left is null.";
    assert (right != null)
      : "Dates::multiplyYearMonthDurationByDecimal(): right is null.";

    long computed = 0;
    double multiplier;
    long yearMonthDuration;

    boolean overflow;
    boolean isNegative = false;
    if (!divide) { //multiply

      do { //protected block
        try { //protect

          yearMonthDuration =
            left.getYears() * 12L + left.getMonths();
          multiplier = right.getDoubleValue();
          // The cast drops any fraction of the multiplier. The check at the end of this block
          // sends such multipliers to the BigDecimal path, so a truncated product is never
          // attached.
          computed = yearMonthDuration * (long) multiplier;

          isNegative = computed < 0;

          if (isNegative)
            computed = -computed;

          //if they have different sign
          if ((yearMonthDuration < 0 ? true : false)
            ^ (multiplier < 0 ? true : false)) {
            overflow =
              (computed > yearMonthDuration || computed > multiplier);
          } else {
            overflow =
              (computed < yearMonthDuration || computed < multiplier);
          }
          overflow = overflow || multiplier % 1 != 0;

        } catch (OverflowException e) {
          overflow = true;
        }
        if (!overflow) {

          int months = (int) (computed % (long) 12);
          computed /= 12;

          result.attach(
            makeYearMonthDuration(computed, months, isNegative));
          result.markAsCanonical();
          return;
        }
      } while (false);
    }

    BigDecimal yearMonthDuration2 =
      (left.getYearsDecimal().multiply(_12_)).add(
        left.getMonthsDecimal());
    BigDecimal multiplier2 = new BigDecimal(right.toString());

    BigDecimal computed2 =
      divide
        ? yearMonthDuration2.divide(multiplier2, scale, BigDecimal.ROUND_DOWN)
        : yearMonthDuration2.multiply(multiplier2);

    isNegative = computed2.compareTo(_0_) < 0;

    if (isNegative) {
      computed2 = computed2.abs();
    }
    // Example: P1Y times 1.5 takes this path. 12 * 1.5 = 18.0 months, which is 1 year in quot with
    // 6 months over, written P1Y6M.
    BigDecimal quot =
      computed2.divide(
        BigDecimal.valueOf(12),
        0,
        BigDecimal.ROUND_FLOOR);

    int months =
      Arithmetic.moduloInt(computed2, BigDecimal.valueOf(12), quot);

    computed2 = quot;

    result.attach(
      makeYearMonthDuration(computed2, months, isNegative));
    result.markAsCanonical();
  }

  /**
   * Adds, or with negate subtracts, two year-month durations as month totals. Long arithmetic
   * comes first; BigDecimal is used when the sign test or an OverflowException flags overflow.
   */
  private static final void addYearMonthDurations(
    XSYearMonthDuration result,
    XSYearMonthDuration left,
    XSYearMonthDuration right,
    boolean negate) {
    long left_years_and_month, right_years_and_months, computed = 0;
    {
      boolean overflow;
      do { // protected block
        try { // protect
          left_years_and_month =
            left.getYears() * 12L + left.getMonths();
          right_years_and_months =
            right.getYears() * 12L + right.getMonths();

          computed =
            left_years_and_month
              + (negate ? (-right_years_and_months) : right_years_and_months);

          // Example: P1Y3M minus P2Y is 15 - 24 = -9. negate differs from right < 0, so the test
          // is computed < left, which holds, and overflow is false. The sign is then stripped and
          // 9 months give -P9M.
          overflow =
            !(negate ^ (right_years_and_months < 0)
              ? computed < left_years_and_month
              : computed > right_years_and_months);
        } catch (OverflowException e) {
          overflow = true;
        }

        if (!overflow) {
          boolean isNegative = computed < 0;
          if (isNegative)
            computed = -computed;

          // Months are the remainder of the non-negative total by 12, and what is left after the
          // division is whole years.
          int months = (int) (computed % (long) 12);
          computed /= 12;

          result.attach(
            makeYearMonthDuration(computed, months, isNegative));
          result.markAsCanonical();
          return;
        }
      } while (false);
    }

    BigDecimal left_years_and_month2, right_years_and_months2;
    left_years_and_month2 =
      (left.getYearsDecimal().multiply(_12_)).add(
        left.getMonthsDecimal());
    right_years_and_months2 =
      (right.getYearsDecimal().multiply(_12_)).add(
        right.getMonthsDecimal());

    BigDecimal computed2 =
      negate
        ? left_years_and_month2.subtract(right_years_and_months2)
        : left_years_and_month2.add(right_years_and_months2);

    boolean isNegative = computed2.compareTo(_0_) < 0;

    if (isNegative) {
      computed2 = computed2.abs();
    }

    // compute reminder of year_month division
    BigDecimal quot = computed2.divide(_12_, BigDecimal.ROUND_FLOOR);
    // The divide above passes no scale, so quot keeps the scale of computed2 instead of scale 0 as
    // in the multiply helpers.
    int months3 = Arithmetic.moduloInt(computed2, _12_, quot);

    computed2 = quot;

    result.attach(
      makeYearMonthDuration(computed2, months3, isNegative));
    result.markAsCanonical();
  }

  /**
   * Adds, or with negate subtracts, two day-time durations through their total seconds. Long
   * arithmetic comes first; BigDecimal is used when the sign test or an OverflowException flags
   * overflow.
   */
  private static final void addDayTimeDurations(
    XSDayTimeDuration result,
    XSDayTimeDuration left,
    XSDayTimeDuration right,
    boolean negate) {
    long left_seconds, right_seconds, computed = 0;
    {
      boolean overflow;
      do { // protected block
        try { // protect
          left_seconds = left.getTotalSeconds();
          right_seconds = right.getTotalSeconds();
          computed =
            left_seconds
              + (negate ? (-right_seconds) : right_seconds);

          overflow =
            !(negate ^ (right_seconds < 0)
              ? computed < left_seconds
              : computed > right_seconds);
        } catch (OverflowException e) {
          overflow = true;
        }

        if (!overflow) {
          boolean isNegative = computed < 0;
          if (isNegative)
            computed = -computed;

          // Example: PT23H plus PT2H is 90000 s, which gives 0 s; 1500 min leaves 0 min; 25 h
          // leaves 1 h and carries 1 day. The result is P1DT1H.
          int seconds = (int) (computed % (long) SECONDS_UPPER_BOUND);
          computed /= SECONDS_UPPER_BOUND;

          int minutes = (int) (computed % (long) MINUTES_UPPER_BOUND);
          computed /= MINUTES_UPPER_BOUND;

          int hours = (int) (computed % HOURS_UPPER_BOUND);
          computed /= HOURS_UPPER_BOUND;

          /* note that computed is unsigned days. */
          result.attach(
            makeDayTimeDuration(computed, hours, minutes, seconds, isNegative));
          result.markAsCanonical();
          return;
        }
      } while (false);
    }

    BigDecimal total_seconds =
      negate
        ? left.getTotalSecondsDecimal().subtract(
            right.getTotalSecondsDecimal())
        : left.getTotalSecondsDecimal().add(right.getTotalSecondsDecimal());

    // As in the fast path, the sign is removed so the splits work on a magnitude and only
    // isNegative writes '-'.
    boolean isNegative = total_seconds.compareTo(_0_) < 0;

    if (isNegative)
      total_seconds = total_seconds.negate();

    // These divisions use ROUND_FLOOR with scale 0. The fractional seconds stay
    // in the remainder, and quot carries only whole minutes.
    BigDecimal quot = total_seconds.divide(_60_, 0, BigDecimal.ROUND_FLOOR);
    BigDecimal seconds = Arithmetic.modulo(total_seconds, _60_, quot);

    total_seconds = quot;
    quot = total_seconds.divide(_60_, 0, BigDecimal.ROUND_FLOOR);

    int minutes = Arithmetic.moduloInt(total_seconds, _60_, quot);

    total_seconds = quot;
    quot = total_seconds.divide(_24_, 0, BigDecimal.ROUND_FLOOR);
    int hours = Arithmetic.moduloInt(total_seconds, _24_, quot);

    // After the last divide quot holds whole days, so it becomes the day part while total_seconds
    // still holds hours.
    result.attach(
      makeDayTimeDuration(quot, hours, minutes, seconds, isNegative));
    result.markAsCanonical();
  }

  /**
   * Adds a duration to a date, time or dateTime field by field. Months and years are combined
   * first. Seconds then carry into minutes, hours and days. The start day is clamped to the new
   * month's length, and a loop moves whole months until the day fits. The result is formatted for
   * resultType, followed by the start value's timezone.
   */
  private static final void addDurationToDateTime(
    XSAnyAtomicType result,
    /* XSDate || XSTime || XSDateTime */
    XSAnyAtomicType start,
    XSDuration duration,
    int resultType,
    int startType,
    int durationType,
    boolean negate) {

    // One scratch XSInteger and XSDecimal are reused; each getter below overwrites them before the
    // value is read out.
    XSInteger integer = new XSInteger();
    XSDecimal decimal = new XSDecimal();
    // The start value's timezone is read into this object and written after the result; it stays
    // empty for a start without one.
    XSDayTimeDuration timeZone = new XSDayTimeDuration();

    // Fields that the start type or duration type does not supply stay 0; a TIME start, for
    // instance, keeps year, month and day at 0.
    int startYear = 0;
    int startMonth = 0;
    int startDay = 0;
    int startHour = 0;
    int startMinute = 0;
    double startSecond = 0;
    int durationYears = 0;
    int durationMonths = 0;
    int durationDays = 0;
    int durationHours = 0;
    int durationMinutes = 0;
    double durationSeconds = 0;

    switch (startType) {
      case DATE_TIME :
        XSDateTime dateTime = (XSDateTime) start;
        dateTime.getYear(integer);
        startYear = integer.getIntegerValue();
        dateTime.getMonth(integer);
        startMonth = integer.getIntegerValue();
        dateTime.getDay(integer);
        startDay = integer.getIntegerValue();

        dateTime.getHour(integer);
        startHour = integer.getIntegerValue();
        dateTime.getMinute(integer);
        startMinute = integer.getIntegerValue();
        dateTime.getSecond(decimal);
        // Seconds are taken from the decimal's text as a double, so fractional seconds are added
        // and carried in double precision.
        startSecond = Double.valueOf(decimal.toString()).doubleValue();
        if (dateTime.hasExplicitTimeZone()) {
          dateTime.getTimezone(timeZone);
        }
        break;
      case DATE :
        XSDate date = (XSDate) start;
        date.getYear(integer);
        startYear = integer.getIntegerValue();
        date.getMonth(integer);
        startMonth = integer.getIntegerValue();
        date.getDay(integer);
        startDay = integer.getIntegerValue();
        if (date.hasExplicitTimeZone()) {
          date.getTimezone(timeZone);
        }
        break;
      case TIME :
        XSTime time = (XSTime) start;
        time.getHour(integer);
        startHour = integer.getIntegerValue();
        time.getMinute(integer);
        startMinute = integer.getIntegerValue();
        time.getSecond(decimal);
        startSecond = Double.valueOf(decimal.toString()).doubleValue();
        if (time.hasExplicitTimeZone()) {
          time.getTimezone(timeZone);
        }
        break;
    }

    // Each component read is negated when negate is set, so subtraction runs through the same
    // carrying as addition.
    switch (durationType) {
      case DURATION :
        {
          duration.getYears(integer);
          durationYears =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          duration.getMonths(integer);
          durationMonths =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          duration.getDays(integer);
          durationDays =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          duration.getHours(integer);
          durationHours =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          duration.getMinutes(integer);
          durationMinutes =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          duration.getSeconds(decimal);
          durationSeconds =
            (negate
              ? -Double.valueOf(decimal.toString()).doubleValue()
              : Double.valueOf(decimal.toString()).doubleValue());
          break;
        }
      case DAY_TIME_DURATION :
        {
          duration.getDays(integer);
          durationDays =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          duration.getHours(integer);
          durationHours =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          duration.getMinutes(integer);
          durationMinutes =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          duration.getSeconds(decimal);
          durationSeconds =
            (negate
              ? -Double.valueOf(decimal.toString()).doubleValue()
              : Double.valueOf(decimal.toString()).doubleValue());
          break;
        }
      case YEAR_MONTH_DURATION :
        {
          duration.getYears(integer);
          durationYears =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          duration.getMonths(integer);
          durationMonths =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          break;
        }
      case MONTH_DAY_DURATION :
        {
          duration.getMonths(integer);
          durationMonths =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          duration.getDays(integer);
          durationDays =
            (negate ? -integer.getIntegerValue() : integer.getIntegerValue());
          break;
        }
    }

    /* determine the new month and year */

    int temp = startMonth + durationMonths;
    // The month wraps into [1, 12] with a floor-based carry into the year. Example: month 11 plus
    // P3M gives temp 14, month 2 and carry 1; month 1 minus P1M gives temp 0, month 12 and carry
    // -1.
    int month = modulo(temp, JANUARY, DECEMBER + 1);
    int carry = quotient(temp, JANUARY, DECEMBER + 1);
    int year = startYear + durationYears + carry;

    // Seconds use the floor quotient, so a negative sum borrows a minute. Example: 10.5 + (-20) =
    // -9.5 gives second 50.5 and carry -1.
    double dTemp = startSecond + durationSeconds;
    double second = dTemp - quotient(dTemp, SECONDS_UPPER_BOUND) * (double) SECONDS_UPPER_BOUND;
    carry = quotient(dTemp, SECONDS_UPPER_BOUND);

    temp = startMinute + durationMinutes + carry;
    // Minutes and hours repeat that pattern, each passing its carry to the next field; the hour
    // carry is added to the day below.
    int minute = modulo(temp, MINUTES_UPPER_BOUND);
    carry = quotient(temp, MINUTES_UPPER_BOUND);

    temp = startHour + durationHours + carry;
    int hour = modulo(temp, HOURS_UPPER_BOUND);
    carry = quotient(temp, HOURS_UPPER_BOUND);

    // The start day is clamped into [1, maxDays] of the new month before days are added, so
    // 2001-01-31 plus P1M lands on 2001-02-28. A TIME start has day 0, which the clamp lifts to 1.
    int maxDays = maximumDayInMonthFor(year, month);
    int tempDays;
    if (startDay > maxDays)
      tempDays = maxDays;
    else if (startDay < 1)
      tempDays = 1;
    else
      tempDays = startDay;

    int day = tempDays + durationDays + carry;
    carry = 0;

    // Each pass borrows or returns one month's worth of days until the day fits. Example:
    // 2000-03-01 minus P1D gives day 0. maximumDayInMonthFor(2000, 2) adds 29 and the month steps
    // back to 2, giving 2000-02-29.
    while (true) {

      // determine the new day taking into consideration
      // underflow and overflow
      if (day < 1) {
        day += maximumDayInMonthFor(year, month - 1);
        carry = -1;
      } else if (day > maximumDayInMonthFor(year, month)) {
        day -= maximumDayInMonthFor(year, month);
        carry = 1;
      } else {
        break;
      }

      temp = month + carry;
      month = modulo(temp, JANUARY, DECEMBER + 1);
      year += quotient(temp, JANUARY, DECEMBER + 1);
    }

    char[] charResult = null;
    switch (resultType) {
      case DATE :
        {
          // A negative year is written as its magnitude with a leading '-'.
          if (year < 0) {
            year = -year;
            charResult = makeDate(year, month, day, true);
          } else if (month < 0) {
            month = -month;
            charResult = makeDate(year, month, day, true);
          } else if (day < 0) {
            day = -day;
            charResult = makeDate(year, month, day, true);
          } else {
            charResult = makeDate(year, month, day, false);
          }

          break;
        }
      case TIME :
        {
          if (hour < 0) {
            hour = -hour;
            charResult = makeTime(hour, minute, second, true);
          } else {
            charResult = makeTime(hour, minute, second, false);
          }
          break;
        }
      case DATE_TIME :
        {
          if (year < 0) {
            year = -year;
            charResult =
              makeDateTime(year, month, day, hour, minute, second, true);
          } else {
            charResult =
              makeDateTime(year, month, day, hour, minute, second, false);
          }
          break;
        }
    }

    // The whole result buffer is attached, followed by the start value's timezone if it has one,
    // and marked canonical.
    result.attach(charResult, 0, charResult.length);
    if (!timeZone.isEmpty()) {
      appendLocalTimeZone(result, timeZone);
    }
    result.markAsCanonical();
  }

  /**
   * Returns left - right as a day-time duration built from hour, minute and second differences
   * with borrowing, so days are always 0. When either time has a timezone, both get one (the
   * implicit timezone if absent) and are moved to UTC by subtracting their own offset. When
   * neither has one, the clock values are compared directly.
   */
  private static final void subtractTimes(
    XSDayTimeDuration result,
    XSTime left,
    XSTime right) {

    boolean leftHasTZ = left.hasExplicitTimeZone();
    boolean rightHasTZ = right.hasExplicitTimeZone();
    if (leftHasTZ || rightHasTZ) {
      // The appended timezone and the following UTC shift work on copies, so the caller's operands
      // stay as they are.
      left = (XSTime) left.copyValue(true);
      right = (XSTime) right.copyValue(true);
      if (!leftHasTZ) {
        appendLocalTimeZone(left);
      }
      if (!rightHasTZ) {
        appendLocalTimeZone(right);
      }

      XSDayTimeDuration dayTimeDuration = new XSDayTimeDuration();
      // Example: 11:00:00+02:00 minus PT2H becomes 09:00:00. addDurationToDateTime re-appends
      // +02:00, but only the hour, minute and second fields are read afterwards.
      left.getTimezone(dayTimeDuration);
      subtract(left, left, dayTimeDuration);

      right.getTimezone(dayTimeDuration);
      subtract(right, right, dayTimeDuration);
    }

    XSInteger integer = new XSInteger();
    XSDecimal decimal = new XSDecimal();

    left.getHour(integer);
    int resultsHours = integer.getIntegerValue();
    left.getMinute(integer);
    int resultsMinutes = integer.getIntegerValue();
    left.getSecond(decimal);
    BigDecimal resultsSeconds = decimal.getDecimal();

    right.getHour(integer);
    resultsHours -= integer.getIntegerValue();
    right.getMinute(integer);
    resultsMinutes -= integer.getIntegerValue();
    right.getSecond(decimal);
    resultsSeconds =
      resultsSeconds.subtract(
        decimal.getDecimal());

    int intSeconds = 0;
    boolean useIntSeconds;
    // useIntSeconds is set only when the seconds difference is exactly zero; that case is written
    // through the int overload of makeDayTimeDuration.
    if ((useIntSeconds = (resultsSeconds.signum() == 0))) {
      intSeconds = resultsSeconds.intValue();
    }

    boolean isNegative;
    // The sign of the whole difference is the sign of its most significant non-zero field, checked
    // in the order hours, minutes, seconds.
    if (resultsHours != 0) {
      isNegative = (resultsHours < 0);
    } else {
      if (resultsMinutes != 0) {
        isNegative = (resultsMinutes < 0);
      } else {
        isNegative =
          useIntSeconds ? (intSeconds < 0) : (resultsSeconds.signum() == -1);
      }
    }

    // A field whose sign disagrees with the overall sign borrows from or lends to the next field
    // up. Example: 10:00:15 minus 09:59:45 gives 1 h, -59 min and -30 s. The result is positive,
    // so seconds become 30 and minutes -60, which then become 0 with hours 0, giving PT30S.
    if (useIntSeconds) {
      if (intSeconds < 0) {
        if (isNegative) {
          intSeconds = -intSeconds;
        } else {
          resultsMinutes--;
          intSeconds += MINUTES_UPPER_BOUND;
        }
      } else if (intSeconds > 0 && isNegative) {
        intSeconds = MINUTES_UPPER_BOUND - intSeconds;
        resultsMinutes++;
      }
    } else {
      if (resultsSeconds.signum() == -1) {
        if (isNegative) {
          resultsSeconds = resultsSeconds.negate();
        } else {
          resultsMinutes--;
          resultsSeconds = resultsSeconds.add(_60_);
        }
      } else if (resultsSeconds.signum() == 1 && isNegative) {
        resultsSeconds = _60_.subtract(resultsSeconds);
        resultsMinutes++;
      }
    }

    // Example of a negative result: 10:00:45 minus 11:00:15 gives -1 h, 0 min and 30 s. The
    // seconds become 30 and minutes 1, then minutes 59 and hours 0, giving -PT59M30S.
    if (resultsMinutes < 0) {
      if (isNegative) {
        resultsMinutes = -resultsMinutes;
      } else {
        resultsHours--;
        resultsMinutes += MINUTES_UPPER_BOUND;
      }
    } else if (resultsMinutes > 0 && isNegative) {
      resultsMinutes = MINUTES_UPPER_BOUND - resultsMinutes;
      resultsHours++;
    }

    // The sign is carried by isNegative alone, so hours are written as a magnitude.
    if (resultsHours < 0) {
      resultsHours = -resultsHours;
    }

    if (useIntSeconds) {
      result.attach(
        makeDayTimeDuration(
          0,
          resultsHours,
          resultsMinutes,
          intSeconds,
          isNegative));
    } else {
      result.attach(
        makeDayTimeDuration(
          0,
          resultsHours,
          resultsMinutes,
          resultsSeconds,
          isNegative));
    }
    result.markAsCanonical();
  }

  /**
   * Copies of both operands are normalised to UTC, so the caller's values stay as they are. Seconds
   * are then truncated to whole seconds, and the difference is taken through epoch milliseconds.
   */
  private static final void subtractDateTimes(
    XSAnyAtomicType result,
    XSDateTime left,
    XSDateTime right,
    int type) {

    /* left and right should be attached during the call */
    left = (XSDateTime) left.copyValue(true);
    right = (XSDateTime) right.copyValue(true);
    if (!left.hasExplicitTimeZone()) {
      appendLocalTimeZone(left);
    }
    if (!right.hasExplicitTimeZone()) {
      appendLocalTimeZone(right);
    }

    // Subtracting each value's own offset moves its fields to UTC. Example:
    // 2000-01-01T01:00:00+02:00 becomes 1999-12-31T23:00:00 in its fields; +02:00 is still
    // appended but is not read below.
    XSDayTimeDuration dayTimeDuration = new XSDayTimeDuration();
    left.getTimezone(dayTimeDuration);
    subtract(left, left, dayTimeDuration);

    right.getTimezone(dayTimeDuration);
    subtract(right, right, dayTimeDuration);

    XSInteger integer = new XSInteger();
    XSDecimal decimal = new XSDecimal();

    left.getYear(integer);
    int leftYear = integer.getIntegerValue();
    left.getMonth(integer);
    int leftMonth = integer.getIntegerValue();
    left.getDay(integer);
    int leftDay = integer.getIntegerValue();
    left.getHour(integer);
    int leftHour = integer.getIntegerValue();
    left.getMinute(integer);
    int leftMinute = integer.getIntegerValue();
    left.getSecond(decimal);
    int leftSecond = (int) Double.valueOf(decimal.toString()).doubleValue();

    right.getYear(integer);
    int rightYear = integer.getIntegerValue();
    right.getMonth(integer);
    int rightMonth = integer.getIntegerValue();
    right.getDay(integer);
    int rightDay = integer.getIntegerValue();
    right.getHour(integer);
    int rightHour = integer.getIntegerValue();
    right.getMinute(integer);
    int rightMinute = integer.getIntegerValue();
    right.getSecond(decimal);
    int rightSecond = (int) Double.valueOf(decimal.toString()).doubleValue();

    // Both instants go through DateTimeConvertor in the same way, so only the difference of the
    // two millisecond values matters.
    DateTimeConvertor dtcA =
      new DateTimeConvertor(
        leftYear,
        leftMonth - 1,
        leftDay,
        leftHour,
        leftMinute,
        leftSecond);
    long resultA = dtcA.getTimeInMillis();

    DateTimeConvertor dtcB =
      new DateTimeConvertor(
        rightYear,
        rightMonth - 1,
        rightDay,
        rightHour,
        rightMinute,
        rightSecond);
    long resultB = dtcB.getTimeInMillis();

    long temp = resultA - resultB;
    // Milliseconds become seconds, rounded toward negative infinity, before the sign is split off.
    temp = (long) Math.floor(temp / 1000.0);
    boolean isNegative = temp < 0;
    if (isNegative)
      temp = -temp;
    // The magnitude is split like a day-time duration. Example: 93784 s gives 4 s, 3 min, 2 h and
    // 1 day.
    int seconds = modulo(temp, SECONDS_UPPER_BOUND);
    temp = quotient(temp, SECONDS_UPPER_BOUND);

    int minutes = modulo(temp, MINUTES_UPPER_BOUND);
    temp = quotient(temp, MINUTES_UPPER_BOUND);

    int hours = modulo(temp, HOURS_UPPER_BOUND);
    temp = quotient(temp, HOURS_UPPER_BOUND);

    int days = (int) temp;

    switch (type) {
      case DAY_TIME_DURATION :
        {
          result.attach(
            makeDayTimeDuration(days, hours, minutes, seconds, isNegative));
          result.markAsCanonical();
          break;
        }
      case YEAR_MONTH_DURATION :
        {
          // A month is counted as 30 days and a year as 12 such months, so 400 days give 13
          // months, written P1Y1M. isNegative && temp != 0 keeps a negative difference under 30
          // days from being written as -P0Y.
          temp = quotient(days, 0, 30);
          int months = modulo(temp, 0, 12);
          int years = quotient(temp, 0, 12);
          result.attach(makeYearMonthDuration(years, months, isNegative && temp != 0));
          result.markAsCanonical();
          break;
        }
      default :
        {
          // Any other type leaves result untouched.
          break;
        }
    }

  }

  /**
   * Dates are treated as midnight in their own timezone, or in the implicit timezone when they have
   * none, and that instant is moved to UTC on copies of the operands. Apart from that, the
   * difference is taken the same way as in subtractDateTimes.
   */
  private static final void subtractDates(
    XSAnyAtomicType result,
    XSDate left,
    XSDate right,
    int type) {
    left = (XSDate) left.copyValue(true);
    right = (XSDate) right.copyValue(true);
    if (!left.hasExplicitTimeZone()) {
      appendLocalTimeZone(left);
    }
    if (!right.hasExplicitTimeZone()) {
      appendLocalTimeZone(right);
    }

    // dayTimeDuration is reused: it holds the left offset while resultA is computed and the right
    // offset afterwards.
    XSDayTimeDuration dayTimeDuration = new XSDayTimeDuration();
    XSInteger integer = new XSInteger();

    left.getYear(integer);
    int leftYear = integer.getIntegerValue();
    left.getMonth(integer);
    int leftMonth = integer.getIntegerValue();
    left.getDay(integer);
    int leftDay = integer.getIntegerValue();
    int leftHour = 0; // assume 00:00:00
    int leftMinute = 0;
    int leftSecond = 0;

    right.getYear(integer);
    int rightYear = integer.getIntegerValue();
    right.getMonth(integer);
    int rightMonth = integer.getIntegerValue();
    right.getDay(integer);
    int rightDay = integer.getIntegerValue();
    int rightHour = 0;
    int rightMinute = 0;
    int rightSecond = 0;

    DateTimeConvertor dtcA =
      new DateTimeConvertor(
        leftYear,
        leftMonth - 1,
        leftDay,
        leftHour,
        leftMinute,
        leftSecond);
    // Taking off each date's own offset moves its midnight to UTC. Example: 2000-10-30+05:00
    // starts at 2000-10-29T19:00:00Z.
    left.getTimezone(dayTimeDuration);
    long resultA =
      dtcA.getTimeInMillis() - dayTimeDuration.getTotalSeconds() * 1000;

    DateTimeConvertor dtcB =
      new DateTimeConvertor(
        rightYear,
        rightMonth - 1,
        rightDay,
        rightHour,
        rightMinute,
        rightSecond);
    right.getTimezone(dayTimeDuration);
    long resultB =
      dtcB.getTimeInMillis() - dayTimeDuration.getTotalSeconds() * 1000;

    long temp = resultA - resultB;
    temp = (long) Math.floor(temp / 1000.0);
    boolean isNegative = temp < 0;
    if (isNegative)
      temp = -temp;
    int seconds = modulo(temp, SECONDS_UPPER_BOUND);
    temp = quotient(temp, SECONDS_UPPER_BOUND);

    int minutes = modulo(temp, MINUTES_UPPER_BOUND);
    temp = quotient(temp, MINUTES_UPPER_BOUND);

    int hours = modulo(temp, HOURS_UPPER_BOUND);
    temp = quotient(temp, HOURS_UPPER_BOUND);

    int days = (int) temp;

    switch (type) {
      case DAY_TIME_DURATION :
        {
          result.attach(
            makeDayTimeDuration(days, hours, minutes, seconds, isNegative));
          result.markAsCanonical();
          break;
        }
      case YEAR_MONTH_DURATION :
        {
          // Same 30-day month and 12-month year rule as in subtractDateTimes.
          temp = quotient(days, 0, 30);
          int months = modulo(temp, 0, 12);
          int years = quotient(temp, 0, 12);
          result.attach(makeYearMonthDuration(years, months, isNegative && temp != 0));
          result.markAsCanonical();
          break;
        }
      default :
        {
          break;
        }
    }

  }

  /**
   * Builds "[-]P[nD][T[nH][nM][nS]]" from non-negative components, with the sign coming only from
   * isNegative. Zero components are left out, and an all-zero value is written PT0S. Example: 1
   * day, 0 h, 0 min and 5 s give P1DT5S.
   */
  private static final CharArrayReference makeDayTimeDuration(
    long days,
    int hours,
    int minutes,
    int seconds,
    boolean isNegative) {

    UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    if (isNegative) {
      buffer.append(NEGATIVE_INDICATOR);
    }
    buffer.append(DURATION_INDICATOR);

    /* if we have days */
    if (days != 0) {
      buffer.append(days);
      buffer.append(DAY_INDICATOR);
    }

    if (hours != 0 || minutes != 0 || seconds != 0) {
      buffer.append(TIME_INDICATOR);
    }

    if (hours != 0) {
      buffer.append(hours);
      buffer.append(HOUR_INDICATOR);
    }

    if (minutes != 0) {
      buffer.append(minutes);
      buffer.append(MINUTE_INDICATOR);
    }

    if (seconds != 0) {
      buffer.append(seconds);
      buffer.append(SECOND_INDICATOR);
    }

    if ((days == 0) && (hours == 0) && (minutes == 0) && (seconds == 0)) {
      buffer.append(TIME_INDICATOR);
      buffer.append('0');
      buffer.append(SECOND_INDICATOR);
    }

    return buffer;
  }

  /**
   * Same layout as the int overload, with seconds as a BigDecimal. subtractTimes uses this form
   * when the seconds difference is not zero.
   */
  private static final CharArrayReference makeDayTimeDuration(
    long days,
    int hours,
    int minutes,
    BigDecimal seconds,
    boolean isNegative) {

    UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    if (isNegative) {
      buffer.append(NEGATIVE_INDICATOR);
    }
    buffer.append(DURATION_INDICATOR);

    /* if we have days */
    if (days != 0) {
      buffer.append(days);
      buffer.append(DAY_INDICATOR);
    }

    if (hours != 0 || minutes != 0 || !seconds.equals(_0_)) {
      buffer.append(TIME_INDICATOR);
    }

    if (hours != 0) {
      buffer.append(hours);
      buffer.append(HOUR_INDICATOR);
    }

    if (minutes != 0) {
      buffer.append(minutes);
      buffer.append(MINUTE_INDICATOR);
    }

    if (!seconds.equals(_0_)) {
      buffer.append(seconds);
      buffer.append(SECOND_INDICATOR);
    }

    if (days == 0 && hours == 0 && minutes == 0 && seconds.equals(_0_)) {
      buffer.append(TIME_INDICATOR);
      buffer.append('0');
      buffer.append(SECOND_INDICATOR);
    }

    return buffer;
  }

  /**
   * Used by the BigDecimal fallbacks. Zero days are detected through intValue; zero seconds are
   * detected through compareTo, so a zero seconds value of any scale counts as zero.
   */
  private static final CharArrayReference makeDayTimeDuration(
    BigDecimal days,
    int hours,
    int minutes,
    BigDecimal seconds,
    boolean isNegative) {

    UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    if (isNegative) {
      buffer.append(NEGATIVE_INDICATOR);
    }
    buffer.append(DURATION_INDICATOR);

    /* if we have days */
    boolean zeroDays = (days.intValue() == 0);
    if (!zeroDays) {
      buffer.append(days);
      buffer.append(DAY_INDICATOR);
    }

    boolean hasSeconds = seconds.compareTo(BigDecimal.valueOf(0)) != 0;

    if (hours != 0 || minutes != 0 || hasSeconds) {
      buffer.append(TIME_INDICATOR);
    }

    if (hours != 0) {
      buffer.append(hours);
      buffer.append(HOUR_INDICATOR);
    }

    if (minutes != 0) {
      buffer.append(minutes);
      buffer.append(MINUTE_INDICATOR);
    }

    // Trailing zeros are removed only when every fraction digit is zero, and the point goes with
    // them: "30.000" becomes "30", while "22.50" stays as it is. The scan stops before index 0.
    if (hasSeconds) {
      // Remove hanging 0's in decimal point
      String secondsAsString = seconds.toString();
      int length = secondsAsString.length();
      int countZeros = 0;
      boolean sawDecimal = false;

      int loops = 1; 
      for ( int i = length - 1; i >= loops; --i ) {
        char next = secondsAsString.charAt(i);
        if ( next == '0' ) {
          countZeros++;
        } else {
          if ( next == '.' ) {
            countZeros++;
            sawDecimal = true;
          }
          break;
        }
      }

      buffer.append(secondsAsString, 0, length
          - (sawDecimal ? countZeros : 0));
      buffer.append(SECOND_INDICATOR);
    }

    if (zeroDays && hours == 0 && minutes == 0 && !hasSeconds) {
      buffer.append(TIME_INDICATOR);
      buffer.append('0');
      buffer.append(SECOND_INDICATOR);
    }

    return buffer;
  }

  /**
   * Writes "[-]P[nY][nM]". The year is written when non-zero or when the month is zero, so a zero
   * value becomes P0Y and 0 years 5 months become P5M.
   */
  private static final CharArrayReference makeYearMonthDuration(
    long year,
    int month,
    boolean isNegative) {

    UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    if (isNegative) {
      buffer.append(NEGATIVE_INDICATOR);
    }
    buffer.append(DURATION_INDICATOR);

    if (year != 0 || month == 0) {
      buffer.append(year);
      buffer.append(YEAR_INDICATOR);
    }

    if (month != 0) {
      buffer.append(month);
      buffer.append(MONTH_INDICATOR);
    }

    return buffer;
  }

  /**
   * Same layout for the BigDecimal years of the fallback paths; compareTo counts a zero of any
   * scale as zero.
   */
  private static final CharArrayReference makeYearMonthDuration(
    BigDecimal year,
    int month,
    boolean isNegative) {

    UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    if (isNegative) {
      buffer.append(NEGATIVE_INDICATOR);
    }
    buffer.append(DURATION_INDICATOR);

    boolean hasYear = year.compareTo(BigDecimal.valueOf(0)) != 0;
    if (hasYear || month == 0) {
      buffer.append(year);
      buffer.append(YEAR_INDICATOR);
    }

    if (month != 0) {
      buffer.append(month);
      buffer.append(MONTH_INDICATOR);
    }

    return buffer;
  }

  /**
   * Builds "[-]YYYY-MM-DD". The array holds two separators, two month digits, two day digits, the
   * year padded to at least four digits, and an optional sign. Example: 987, 2, 9 gives
   * "0987-02-09". Month and day are expected to fit in two digits.
   */
  private static final char[] makeDate(
    int year,
    int month,
    int day,
    boolean isNegative) {

    char[] yearArray = Integer.toString(year).toCharArray();
    char[] monthArray = Integer.toString(month).toCharArray();
    char[] dayArray = Integer.toString(day).toCharArray();

    int yearLength = yearArray.length;
    char[] result =
      new char[6 + (yearLength > 4 ? yearLength : 4) + (isNegative ? 1 : 0)];
    int currResultOffset = 0;

    if (isNegative) {
      result[currResultOffset] = NEGATIVE_INDICATOR;
      currResultOffset++;
    }

    if (yearLength <= 4) {
      int numZeros = 4 - yearLength;
      for (int i = 0; i < numZeros; ++i) {
        result[currResultOffset + i] = '0';
      }
      currResultOffset += numZeros;
      System.arraycopy(
        yearArray,
        0,
        result,
        currResultOffset,
        yearLength);
      currResultOffset += yearLength;
    } else {
      System.arraycopy(
        yearArray,
        0,
        result,
        currResultOffset,
        yearLength);
      currResultOffset += yearLength;
    }
    
    result[currResultOffset] = DATE_SEPARATOR;
    currResultOffset++;
    
    if (monthArray.length < 2) {
      result[currResultOffset] = '0';
      currResultOffset++;
      result[currResultOffset] = monthArray[0];
      currResultOffset++;
    } else {
      System.arraycopy(monthArray, 0, result, currResultOffset, 2);
      currResultOffset += 2;
    }
    
    result[currResultOffset] = DATE_SEPARATOR;
    currResultOffset++;
    
    if (dayArray.length < 2) {
      result[currResultOffset] = '0';
      currResultOffset++;
      result[currResultOffset] = dayArray[0];
      currResultOffset++;
    } else {
      System.arraycopy(dayArray, 0, result, currResultOffset, 2);
    }

    return result;
  }

  /**
   * Seconds that are whole numbers take two characters. A fractional second has 0.0005 added, is
   * written with two integer digits, is cut to at most six characters, and then has trailing zeros
   * and any dangling '.' removed.
   */
  private static final char[] makeTime(
    int hour,
    int minute,
    double second,
    boolean isNegative) {
    assert hour < HOURS_UPPER_BOUND
        && minute < MINUTES_UPPER_BOUND
        && second < SECONDS_UPPER_BOUND
        && hour >= 0
        && minute >= 0
        && second >= 0
      : "Dates::makeTime() - Time unit out of range.";

    char[] hourArray = Integer.toString(hour).toCharArray();
    char[] minuteArray = Integer.toString(minute).toCharArray();

    char[] secondArray;
    int sLen = 0;
    if (second % 1 == 0) {
      secondArray = Integer.toString((int) second).toCharArray();
      sLen = 2;
    } else {
      // Adding 100 and dropping its first digit keeps the leading zero of a second below 10.
      secondArray = Double.toString(second + 100.0005).substring(1).toCharArray();
      // Example: 5.25 becomes "05.2505". sLen starts at 6, the loop steps back past one '0' to the
      // '5' at index 4, and sLen ends at 5, so the seconds read "05.25".
      sLen = (secondArray.length < 6) ? secondArray.length : 6;
      while (secondArray[--sLen] == '0')
        ;
      sLen = (secondArray[sLen] == '.') ? sLen : sLen + 1;
    }
    // 6 covers two hour digits, two minute digits and two colons; sLen adds the seconds.
    int totalLength = 6 + sLen;

    char[] result = new char[totalLength];
    int currResultOffset = 0;
    if (hourArray.length < 2) {
      result[currResultOffset] = '0';
      currResultOffset++;
      result[currResultOffset] = hourArray[0];
      currResultOffset++;
    } else {
      System.arraycopy(hourArray, 0, result, currResultOffset, 2);
      currResultOffset += 2;
    }
    
    result[currResultOffset] = TIME_SEPARATOR;
    currResultOffset++;
    
    if (minuteArray.length < 2) {
      result[currResultOffset] = '0';
      currResultOffset++;
      result[currResultOffset] = minuteArray[0];
      currResultOffset++;
    } else {
      System.arraycopy(minuteArray, 0, result, currResultOffset, 2);
      currResultOffset += 2;
    }
    
    result[currResultOffset] = TIME_SEPARATOR;
    currResultOffset++;
    
    // A one-digit whole second gets a leading zero; otherwise sLen characters are copied.
    if (secondArray.length == 1) {
      result[currResultOffset] = '0';
      currResultOffset++;
      result[currResultOffset] = secondArray[0];
      currResultOffset++;
    } else {
      System.arraycopy(secondArray, 0, result, currResultOffset, sLen);
    }

    return result;
  }

  private static final char[] makeDateTime(
    int year,
    int month,
    int day,
    int hour,
    int minute,
    double second,
    boolean isNegative) {
    // 19 is the length of "YYYY-MM-DDThh:mm:ss", plus one for a sign. Longer years and fractional
    // seconds add their extra characters below.
    int totalLength = (isNegative) ? 20 : 19;

    char[] yearArray = Integer.toString(year).toCharArray();
    char[] monthArray = Integer.toString(month).toCharArray();
    char[] dayArray = Integer.toString(day).toCharArray();
    char[] hourArray = Integer.toString(hour).toCharArray();
    char[] minuteArray = Integer.toString(minute).toCharArray();
    char[] secondArray;
    if (second % 1 == 0) {
      secondArray = Integer.toString((int) second).toCharArray();
    } else {
      // Fractional seconds get two integer digits by adding 100 and dropping its first digit, so
      // 5.5 gives "05.5". Unlike makeTime, no rounding or trimming is applied.
      secondArray = Double.toString(second + 100).substring(1).toCharArray();
    }

    if (yearArray.length > 4)
      totalLength += yearArray.length - 4;
    if (secondArray.length > 2)
      totalLength += secondArray.length - 2;

    char[] result = new char[totalLength];
    int currResultOffset = 0;
    if (isNegative) {
      result[currResultOffset] = NEGATIVE_INDICATOR;
      currResultOffset++;
    }
    if (yearArray.length <= 4) {
      int numZeros = 4 - yearArray.length;
      for (int i = 0; i < numZeros; ++i) {
        result[currResultOffset + i] = '0';
      }
      currResultOffset += numZeros;
      System.arraycopy(
        yearArray,
        0,
        result,
        currResultOffset,
        yearArray.length);
      currResultOffset += yearArray.length;
    } else {
      System.arraycopy(
        yearArray,
        0,
        result,
        currResultOffset,
        yearArray.length);
      currResultOffset += yearArray.length;
    }
    result[currResultOffset] = DATE_SEPARATOR;
    currResultOffset++;

    if (monthArray.length < 2) {
      result[currResultOffset] = '0';
      currResultOffset++;
      result[currResultOffset] = monthArray[0];
      currResultOffset++;
    } else {
      System.arraycopy(monthArray, 0, result, currResultOffset, 2);
      currResultOffset += 2;
    }
    result[currResultOffset] = DATE_SEPARATOR;
    currResultOffset++;
    if (dayArray.length < 2) {
      result[currResultOffset] = '0';
      currResultOffset++;
      result[currResultOffset] = dayArray[0];
      currResultOffset++;
    } else {
      System.arraycopy(dayArray, 0, result, currResultOffset, 2);
      currResultOffset += 2;
    }
    result[currResultOffset] = TIME_INDICATOR;
    currResultOffset++;
    if (hourArray.length < 2) {
      result[currResultOffset] = '0';
      currResultOffset++;
      result[currResultOffset] = hourArray[0];
      currResultOffset++;
    } else {
      System.arraycopy(hourArray, 0, result, currResultOffset, 2);
      currResultOffset += 2;
    }
    result[currResultOffset] = TIME_SEPARATOR;
    currResultOffset++;
    if (minuteArray.length < 2) {
      result[currResultOffset] = '0';
      currResultOffset++;
      result[currResultOffset] = minuteArray[0];
      currResultOffset++;
    } else {
      System.arraycopy(minuteArray, 0, result, currResultOffset, 2);
      currResultOffset += 2;
    }
    result[currResultOffset] = TIME_SEPARATOR;
    currResultOffset++;
    if (secondArray.length < 2) {
      result[currResultOffset] = '0';
      currResultOffset++;
      result[currResultOffset] = secondArray[0];
      currResultOffset++;
    } else {
      System.arraycopy(
        secondArray,
        0,
        result,
        currResultOffset,
        secondArray.length);
    }

    return result;
  }

  /**
   * Floor division: a / b is truncated, after stepping down by one when the quotient is negative
   * and a is not a multiple of b. Examples: quotient(25, 24) is 1, quotient(-1, 12) is -1, and
   * quotient(-13, 12) is -2.
   */
  private static final int quotient(double a, double b) {
    double result = a / b;
    if (result < 0 && (a % b) != 0) {
      result -= 1;
    }
    return (int) result;
  }

  /**
   * Floor division of a - low by the width of the range [low, high).
   */
  private static final int quotient(double a, double low, double high) {
    return quotient(a - low, high - low);
  }

  /**
   * Remainder with the sign of b, computed as a - quotient(a, b) * b. Example: modulo(-1, 12) is
   * 11.
   */
  private static final int modulo(double a, double b) {
    return (int) (a - (quotient(a, b) * b));
  }

  /**
   * Wraps a into [low, high). Examples: modulo(0, 1, 13) is 12, and modulo(13, 1, 13) is 1.
   */
  private static final int modulo(
    double a,
    double low,
    double high) {
    return (int) (modulo(a - low, high - low) + low);
  }

  private static final int maximumDayInMonthFor(
    int yearValue,
    int monthValue) {

    // A month of 0 or 13 is first moved into December of the year before or January of the year
    // after, which lets the day loop ask for month - 1 of January. The leap rule: a year divisible
    // by 400, or by 4 but not by 100, gives February 29 days, so 2000 has 29 and 1900 has 28.
    int month = modulo(monthValue, JANUARY, DECEMBER + 1);
    int year = yearValue + quotient(monthValue, JANUARY, DECEMBER + 1);

    switch (month) {
      case FEBRUARY :
        // determine leap year
        if (modulo(year, 400) == 0 || (modulo(year, 100) != 0 && modulo(year, 4) == 0)) {
          return 29;
        } else {
          return 28;
        }
      case APRIL :
      case JUNE :
      case SEPTEMBER :
      case NOVEMBER :
        return 30;
      case JANUARY :
      case MARCH :
      case MAY :
      case JULY :
      case AUGUST :
      case OCTOBER :
      case DECEMBER :
        return 31;
      default :
        throw new RuntimeException(
          "Dates::maximumDayInMonthFor:invalid year.");
    }
  }

  /**
   * Appends the implicit timezone from the DynamicContext instance. Nothing here checks for an
   * existing timezone, so the shown callers test hasExplicitTimeZone first.
   */
  private final static void appendLocalTimeZone(TypedValue tv) {
    XSDayTimeDuration dayTime = new XSDayTimeDuration();
    DynamicContext.getInstance().getCurrentTimezone(dayTime);
    appendLocalTimeZone(tv, dayTime);
  }

  protected final static void appendLocalTimeZone(
    TypedValue tv,
    XSDayTimeDuration dayTime) {
    // Only the live slice from offset for length characters of the old array is copied, followed
    // by the timezone text. The new array is then attached to tv, and the old array is only read.
    char[] original = tv.getArray();
    int offset = tv.getOffset();
    int length = tv.getLength();
    char[] timeZone = convertDayTimeDurationToTimeZone(dayTime);
    char[] result = new char[length + timeZone.length];

    System.arraycopy(original, offset, result, 0, length);
    System.arraycopy(timeZone, 0, result, length, timeZone.length);
    tv.attach(result, 0, result.length);
  }

  private final static char[] convertDayTimeDurationToTimeZone(XSDayTimeDuration dayTime) {
    XSInteger integer = new XSInteger();
    char[] result;
    int offset = 0;
    int hours;
    int minutes;
    boolean negative = false;

    // Builds the six characters of "+HH:MM" or "-HH:MM". The sign comes from the hours alone and
    // minutes are used as magnitudes; for a negative value the '-' of the hour text is skipped.
    // Example: hours -5 and minutes -30 give "-05:30", and PT10H gives "+10:00".
    dayTime.getHours(integer);
    hours = integer.getIntegerValue();
    char[] aHours = Integer.toString(hours).toCharArray();
    dayTime.getMinutes(integer);
    minutes = integer.getIntegerValue();
    minutes = (minutes < 0) ? -minutes : minutes;
    char[] aMinutes = Integer.toString(minutes).toCharArray();

    result = new char[6];
    if (hours < 0) {
      result[offset] = NEGATIVE_INDICATOR;
      negative = true;
    } else {
      result[offset] = POSITIVE_INDICATOR;
    }
    offset++;
    if ((hours > -10) && (hours < 10)) {
      result[offset] = '0';
      offset++;
      if (negative) {
        result[offset] = aHours[1];
      } else {
        result[offset] = aHours[0];
      }
      offset++;
    } else {
      if (negative) {
        System.arraycopy(aHours, 1, result, offset, 2);
      } else {
        System.arraycopy(aHours, 0, result, offset, 2);
      }
      offset += 2;
    }
    result[offset] = TIME_SEPARATOR;
    offset++;
    if (aMinutes.length < 2) {
      result[offset] = '0';
      offset++;
      result[offset] = aMinutes[0];
      offset++;
    } else {
      System.arraycopy(aMinutes, 0, result, offset, 2);
      offset += 2;
    }
    return result;
  }

  /**
   * Loads a class by name for the static class references above.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // The error keeps only the message of the ClassNotFoundException.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
