package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Arithmetic, numeric functions and type tests over numbers, run as query files on good input.
 */
public class ArithmeticTest extends QueryTestCase
{
  /**
   * An empty operand, on either side, gives the empty sequence and the run goes on.
   */
  public void testEmptyOperand () throws IOException
  {
    String doc = document ("b.xml", "<r><b/><b><p>3.5</p></b><b><p>1</p></b></r>");
    run (new String [] {
      query ("empty.xq", "let $a := <a><b>2</b></a> return (<r>{ $a/c * 3 }</r>, <r>{ 3 + $a/c }</r>,"
        + " for $b in " + doc + "/r/b return $b/p * 2)")});
    assertEquals (m_errors, "<r/>\n<r/>7 2 \n", m_output);
  }

  /**
   * An operand filtered down to no value, of typed or untyped items, is empty, so the result is
   * empty too.
   */
  public void testFilteredEmptyOperand () throws IOException
  {
    run (new String [] {
      query ("filtered.xq", "(<r>{ (1, 2)[. > 5] + 1 }</r>, <r>{ (<a>1</a>, <a>2</a>)[. > 5] * 2 }</r>, (1, 2)[. > 1] - 1)")});
    assertEquals (m_errors, "<r/>\n<r/>1 \n", m_output);
  }

  /**
   * A sequence of two items is not an instance of an optional type.
   */
  public void testTwoItemsAgainstOptionalType () throws IOException
  {
    run (new String [] {query ("optional.xq", "let $s := (1,2) return ($s instance of xs:integer?, 1 instance of xs:integer?)")});
    assertEquals (m_errors, "false true \n", m_output);
  }

  /**
   * An untyped operand is cast to xs:double, whatever the numeric type of the other operand.
   */
  public void testUntypedOperandIsDouble () throws IOException
  {
    run (new String [] {
      query ("untyped.xq", "let $b := <a><b>2.50</b></a>/b return ($b * 2, ($b * 2) instance of xs:double, (1 - $b) instance of xs:double)")});
    assertEquals (m_errors, "5 true true \n", m_output);
  }

  /**
   * An untyped operand of mod, on either side, is cast to xs:double.
   */
  public void testUntypedRemainder () throws IOException
  {
    run (new String [] {query ("mod.xq", "(<a>7</a> mod 2, 7 mod <a>2.5</a>, (<a>7</a> mod 2) instance of xs:double)")});
    assertEquals (m_errors, "1 2 true \n", m_output);
  }

  /**
   * An untyped bound of a range beside an integer one, on either side, is cast to xs:integer.
   */
  public void testUntypedRangeBound () throws IOException
  {
    run (new String [] {query ("range.xq", "(xdt:untypedAtomic(\"1\") to 3, 2 to xdt:untypedAtomic(\"3\"))")});
    assertEquals (m_errors, "1 2 3 2 3 \n", m_output);
  }

  /**
   * An element as the lower bound of a range is atomized and its untyped value cast to xs:integer.
   */
  public void testElementLowerRangeBound () throws IOException
  {
    run (new String [] {query ("range.xq", "(<a>1</a> to 3, let $d := <r><n>1</n><n>2</n></r> return $d/n[2] to 4)")});
    assertEquals (m_errors, "1 2 3 2 3 4 \n", m_output);
  }

  /**
   * A decimal or double mod 1 keeps the fraction, while an integer mod 1 is zero.
   */
  public void testRemainderByOne () throws IOException
  {
    run (new String [] {
      query ("modone.xq", "(for $x in (2.5, 3.25) return $x mod 1, for $x in (1.5e0, 2e0) return $x mod 1,"
        + " for $x in (5, 7) return $x mod 1)")});
    assertEquals (m_errors, "0.5 0.25 0.5 0 0 0 \n", m_output);
  }

  /**
   * Zero mod a double is a double, and zero mod NaN is NaN, while zero mod an integer is still an
   * integer zero.
   */
  public void testZeroRemainderOfDouble () throws IOException
  {
    run (new String [] {
      query ("zeromod.xq", "(for $x in (1.5e0, xs:double(\"NaN\")) return (0 mod $x, (0 mod $x) instance of xs:double),"
        + " for $x in (2.5, 3.5) return (0 mod $x) instance of xs:integer, for $x in (3, 4) return (0 mod $x) instance of xs:integer)")});
    assertEquals (m_errors, "0 true NaN true false false true true \n", m_output);
  }

  /**
   * Adding zero or multiplying by one or zero still converts an untyped operand and keeps an empty
   * one empty.
   */
  public void testFoldedIdentity () throws IOException
  {
    run (new String [] {
      query ("fold.xq", "(<a><b>2.50</b></a>/b + 0, (<a><b>2.50</b></a>/b + 0) instance of xs:double, <a/>/c * 0,"
        + " <a><c>2.50</c></a>/c * 1)")});
    assertEquals (m_errors, "2.5 true 2.5 \n", m_output);
  }

  /**
   * A day-time or year-month duration times a decimal, with the duration on the left, is the
   * duration scaled by the decimal.
   */
  public void testDurationTimesDecimal () throws IOException
  {
    run (new String [] {
      query ("duration.xq", "(for $d in (xdt:dayTimeDuration(\"PT2H\"), xdt:dayTimeDuration(\"PT1H\")) return $d * 1.5,"
        + " for $y in (xdt:yearMonthDuration(\"P2Y\"), xdt:yearMonthDuration(\"P1Y\")) return $y * 1.5)")});
    assertEquals (m_errors, "PT3H PT1H30M P3Y P1Y6M \n", m_output);
  }

  /**
   * Zero times a double is a double, and NaN times zero is NaN, while zero times an integer or a
   * duration is still an integer or duration zero.
   */
  public void testZeroTimesDouble () throws IOException
  {
    run (new String [] {
      query ("zero.xq", "(for $x in (1.5e0, xs:double(\"NaN\")) return (0 * $x, (0 * $x) instance of xs:double, $x * 0),"
        + " for $x in (2.5, 3.5) return (0 * $x) instance of xs:integer, for $x in (3, 4) return (0 * $x) instance of xs:integer,"
        + " for $d in (xdt:dayTimeDuration(\"PT2H\"), xdt:dayTimeDuration(\"PT1H\")) return $d * 0)")});
    assertEquals (m_errors, "0 true 0 NaN true NaN false false true true PT0S PT0S \n", m_output);
  }

  /**
   * The string length of the empty sequence is zero.
   */
  public void testStringLengthOfEmpty () throws IOException
  {
    run (new String [] {query ("length.xq", "(string-length(()), string-length(()) + 1)")});
    assertEquals (m_errors, "0 1 \n", m_output);
  }

  /**
   * The average of an integer and a double is taken as a double.
   */
  public void testAverageOfMixedNumericTypes () throws IOException
  {
    run (new String [] {query ("avg.xq", "avg((1, 2e0))")});
    assertEquals (m_errors, "1.5 \n", m_output);
  }

  /**
   * round, floor and ceiling of an empty untyped, double, float or decimal argument give the empty
   * sequence.
   */
  public void testRoundingOfEmpty () throws IOException
  {
    String doc = document ("p.xml", "<r><b><c>3</c><p>12.50</p></b><b><c>0</c><p>39.90</p></b></r>");
    run (new String [] {
      query ("round.xq", "(for $b in " + doc + "//b return <b r=\"{round($b[c > 0]/p)}\"/>, count(floor(" + doc + "//d)),"
        + " count(ceiling(max(" + doc + "//d))), count(round(xs:float(<d/>/e))), count(floor(xs:float(<d/>/e))),"
        + " count(ceiling(xs:float(<d/>/e))), count(floor(xs:decimal(<d/>/e))), count(round(xs:decimal(<d/>/e))))")});
    assertEquals (m_errors, "<b r=\"13\"/>\n<b r=\"\"/>0 0 0 0 0 0 0 \n", m_output);
  }

  /**
   * An operand that mixes a number and a node is added item by item, the node as untyped.
   */
  public void testOperandOfNumberAndNode () throws IOException
  {
    run (new String [] {query ("mixed.xq", "for $x in (1, <a>2</a>) return ($x + 1, $x * 2)")});
    assertEquals (m_errors, "2 2 3 4 \n", m_output);
  }

  /**
   * An operand that mixes integers and decimals is added as decimals, not as integers.
   */
  public void testOperandOfIntegerAndDecimal () throws IOException
  {
    run (new String [] {query ("numbers.xq", "for $x in (1, 2.5, 3) return $x + 1")});
    assertEquals (m_errors, "2 3.5 4 \n", m_output);
  }

  /**
   * The negation of an operand that mixes integers and decimals negates them as decimals.
   */
  public void testNegationOfIntegerAndDecimal () throws IOException
  {
    run (new String [] {query ("negate.xq", "for $x in (1, 2.5, 3) return -$x")});
    assertEquals (m_errors, "-1 -2.5 -3 \n", m_output);
  }

  /**
   * A decimal sum, product or quotient with many leading fraction zeros is written without an
   * exponent.
   */
  public void testTinyDecimalResult () throws IOException
  {
    run (new String [] {query ("tiny.xq", "(0.0000001 + 0.0000001, 0.0001 * 0.0001, 1 div 100000000)")});
    assertEquals (m_errors, "0.0000002 0.00000001 0.00000001 \n", m_output);
  }

  /**
   * A duration added to or subtracted from a date, time or dateTime keeps the value's timezone,
   * and one without a timezone stays without.
   */
  public void testDurationKeepsTimezone () throws IOException
  {
    run (new String [] {
      query ("timezone.xq", "(xs:dateTime(\"2004-05-06T10:00:00+02:00\") + xdt:dayTimeDuration(\"PT1H\"),"
        + " for $d in (xs:date(\"2004-05-06-05:00\"), xs:date(\"2004-05-06\")) return $d - xdt:yearMonthDuration(\"P1M\"),"
        + " xdt:dayTimeDuration(\"PT1H\") + xs:time(\"10:00:00Z\"))")});
    assertEquals (m_errors, "2004-05-06T11:00:00+02:00 2004-04-06-05:00 2004-04-06 11:00:00Z \n", m_output);
  }

  /**
   * A day-time duration divided by a double keeps the fraction digits of a decimal division, so
   * one second divided by 3 or 4 is not cut to zero seconds.
   */
  public void testDayTimeDurationDividedByDouble () throws IOException
  {
    run (new String [] {
      query ("divide.xq", "(xdt:dayTimeDuration(\"PT1S\") div 3e0, xdt:dayTimeDuration(\"PT1S\") div 3.0,"
        + " xdt:dayTimeDuration(\"PT1S\") div xs:double(4))")});
    assertEquals (m_errors, "PT0.33333333333333333333S PT0.33333333333333333333S PT0.25S \n", m_output);
  }

  /**
   * Subtracting one dateTime or time from another leaves both operands as they were, so the same
   * subtraction done twice gives the same duration.
   */
  public void testSubtractionKeepsOperands () throws IOException
  {
    run (new String [] {
      query ("operands.xq", "(let $a := xs:dateTime(\"2004-05-06T10:00:00+02:00\"), $b := xs:dateTime(\"2004-05-06T07:00:00Z\")"
        + " return ($a - $b, $a - $b, $a), let $a := xs:time(\"10:00:00+02:00\"), $b := xs:time(\"07:00:00Z\")"
        + " return ($a - $b, $a - $b, $a))")});
    assertEquals (m_errors, "PT1H PT1H 2004-05-06T10:00:00+02:00 PT1H PT1H 10:00:00+02:00 \n", m_output);
  }

  /**
   * Subtracting one date from another takes each date's start in its own timezone, so the
   * timezones shift the result, and dates without a timezone still give whole days.
   */
  public void testDateSubtractionUsesTimezones () throws IOException
  {
    run (new String [] {
      query ("dates.xq", "(xs:date(\"2000-10-30+05:00\") - xs:date(\"1999-11-28Z\"),"
        + " xs:date(\"2000-10-30\") - xs:date(\"1999-11-28\"))")});
    assertEquals (m_errors, "P336DT19H P337D \n", m_output);
  }
}
