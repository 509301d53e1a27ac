package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Built-in functions run as query files on good input.
 */
public class BuiltInFunctionTest extends QueryTestCase
{
  /**
   * fn:replace over values that are not literals, with and without flags.
   */
  public void testReplaceOverValues () throws IOException
  {
    String doc = document ("f.xml", "<r><title>Banana Alpha</title><title>x</title></r>");
    run (new String [] {
      query ("values.xq", "for $t in (\"alpha\", \"beta\") return replace($t, \"(.)(.)$\", \"$2$1\")"),
      query ("flags.xq", "replace(string(" + doc + "//title[1]), \"a\", \"[$0]\", \"i\")")});
    assertEquals (m_errors, "alpah beat \nB[a]n[a]n[a] [A]lph[a] \n", m_output);
  }

  /**
   * A pattern that matches the empty string is the error FORX0003, and the next file runs.
   */
  public void testEmptyMatchingPatternIsAnError () throws IOException
  {
    run (new String [] {
      query ("a.xq", "tokenize(\"abc\", \"x*\")"),
      query ("b.xq", "tokenize(\"abc\", \"\")"),
      query ("c.xq", "replace(\"abc\", \"\", \"x\")"),
      query ("d.xq", "for $p in (\"\", \"b\") return replace(\"abc\", $p, \"x\")"),
      query ("e.xq", "\"next\"")});
    assertEquals (m_errors, "next \n", m_output);
    assertEquals (m_errors, 5, m_errors.split ("FORX0003").length);
  }

  /**
   * Adjusting to a time zone moves the clock of a value with a time zone; one without keeps it.
   */
  public void testAdjustToTimezone () throws IOException
  {
    run (new String [] {
      query ("tz.xq", "(adjust-dateTime-to-timezone(xs:dateTime(\"2004-05-06T10:00:00-05:00\"), xdt:dayTimeDuration(\"PT2H\")),"
        + " adjust-time-to-timezone(xs:time(\"10:00:00+01:00\"), xdt:dayTimeDuration(\"PT3H\")),"
        + " adjust-date-to-timezone(xs:date(\"2002-03-07-07:00\"), xdt:dayTimeDuration(\"-PT10H\")),"
        + " for $s in (\"10:00:00\") return adjust-time-to-timezone(xs:time($s), xdt:dayTimeDuration(\"PT3H\")),"
        + " xs:dateTime(\"2004-05-06T10:00:00\"), adjust-dateTime-to-timezone(xs:dateTime(\"2004-05-06T10:00:00\"), xdt:dayTimeDuration(\"PT2H\")),"
        + " adjust-time-to-timezone(xs:time(\"10:00:00\"), xdt:dayTimeDuration(\"PT3H\")), adjust-date-to-timezone(xs:date(\"2004-05-06\"), xdt:dayTimeDuration(\"PT2H\")))")});
    assertEquals (m_errors, "2004-05-06T17:00:00+02:00 12:00:00+03:00 2002-03-06-10:00 10:00:00+03:00"
      + " 2004-05-06T10:00:00 2004-05-06T10:00:00+02:00 10:00:00+03:00 2004-05-06+02:00 \n", m_output);
  }

  /**
   * The QName constructor keeps its namespace.
   */
  public void testExpandedQName () throws IOException
  {
    run (new String [] {
      query ("qname.xq", "for $u in (\"urn:x\", \"\") return (get-local-name-from-QName(expanded-QName($u, \"foo\")),"
        + " get-namespace-uri-from-QName(expanded-QName($u, \"foo\")))")});
    assertEquals (m_errors, "foo urn:x foo \n", m_output);
  }

  /**
   * fn:name of a bound constructor with a namespace declaration, simplified again once inlined.
   */
  public void testNameOfBoundConstructorWithNamespace () throws IOException
  {
    run (new String [] {
      query ("name.xq", "let $e := <p:a xmlns:p=\"urn:p\"><p:b/></p:a> return (name($e), name($e/*))")});
    assertEquals (m_errors, "p:a p:b \n", m_output);
  }

  /**
   * fn:normalize-unicode in its default form and in each named form.
   */
  public void testNormalizeUnicode () throws IOException
  {
    run (new String [] {
      query ("nfc.xq", "(string-to-codepoints(normalize-unicode(codepoints-to-string((101, 769)))),"
        + " for $f in (\" nfd\", \"NFKC\", \"NFKD\") return (\"|\", string-to-codepoints(normalize-unicode(\"&#64257;&#233;\", $f))))")});
    assertEquals (m_errors, "233 | 64257 101 769 | 102 105 233 | 102 105 101 769 \n", m_output);
  }

  /**
   * tig:parse parses a string, with the default or a given content type; a path over a let-bound
   * parse, or at -opt 0 over any parse, is a step of its own.
   */
  public void testParseString () throws IOException
  {
    String file = query ("parse.xq", "(tig:parse(\"<a><b>1</b><b>2</b></a>\")//b, for $t in (\"text/xml\") return tig:parse(\"<c/>\", $t),"
      + " let $p := tig:parse(\"<a><b>3</b></a>\") return $p//b)");
    run (new String [] {file});
    assertEquals (m_errors, "<b>1</b>\n<b>2</b>\n<c/>\n<b>3</b>\n", m_output);
    run (new String [] {"-opt", "0", file});
    assertEquals (m_errors, "<b>1</b>\n<b>2</b>\n<c/>\n<b>3</b>\n", m_output);
  }

  /**
   * Decoding text that is no hexadecimal or base64 is an invalid value, and the next file runs.
   */
  public void testDecodeInvalidText () throws IOException
  {
    run (new String [] {
      query ("hex.xq", "tig:hex-decode(\"4G\")"),
      query ("base64.xq", "tig:base64-decode(\"%%\")"),
      query ("next.xq", "\"next\"")});
    assertEquals (m_errors, "next \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("FORG0001: 4G cannot be cast") > 0 && m_errors.indexOf ("FORG0001: %% cannot be cast") > 0);
  }

  /**
   * zero-or-one and exactly-one read by string() over more than one node report their error.
   */
  public void testOccurrenceCheckReadByString () throws IOException
  {
    String doc = document ("n.xml", "<r><n>a</n><n>b</n></r>");
    run (new String [] {
      query ("zero.xq", "string(zero-or-one(" + doc + "//n))"),
      query ("one.xq", "string(exactly-one(" + doc + "//n))"),
      query ("next.xq", "\"next\"")});
    assertEquals (m_errors, "next \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("FORG0003") > 0 && m_errors.indexOf ("FORG0005") > 0);
  }

  /**
   * zero-or-one and exactly-one bound by let check every item, whoever reads the variable.
   */
  public void testOccurrenceCheckBoundByLet () throws IOException
  {
    String doc = document ("n.xml", "<r><n>a</n><n>b</n></r>");
    run (new String [] {
      query ("zero.xq", "let $z := zero-or-one(" + doc + "//n) return string($z)"),
      query ("one.xq", "let $z := exactly-one(" + doc + "//n) return string($z)"),
      query ("next.xq", "let $z := zero-or-one(" + doc + "//m) return count($z),"
             + " let $z := exactly-one((" + doc + "//n)[2]) return string($z)")});
    assertEquals (m_errors, "0 b \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("FORG0003") > 0 && m_errors.indexOf ("FORG0005") > 0);
  }

  /**
   * Comparing a date or time value that has no timezone leaves the value without one.
   */
  public void testCompareKeepsNoTimezone () throws IOException
  {
    run (new String [] {
      query ("tz.xq", "let $d := xs:dateTime(\"2004-05-06T10:00:00\"), $t := xs:time(\"10:00:00\")"
        + " return ($d lt xs:dateTime(\"2004-05-08T10:00:00Z\"), $d, xs:date(\"2004-05-06\")[. lt xs:date(\"2004-05-08Z\")],"
        + " $t = $t, $t, xs:gYear(\"2004\")[. = .])")});
    assertEquals (m_errors, "true 2004-05-06T10:00:00 2004-05-06 true 10:00:00 2004 \n", m_output);
  }

  /**
   * A for over a sequence of strings computed at run time, directly or through a let.
   */
  public void testForOverComputedStrings () throws IOException
  {
    run (new String [] {
      query ("for.xq", "(for $s in (codepoints-to-string((97, 98)), codepoints-to-string(99)) return string-length($s),"
        + " let $a := string-join((\"a\", \"b\"), \"\") for $s in ($a, \"c\") return concat($s, \"!\"))")});
    assertEquals (m_errors, "2 1 ab! c! \n", m_output);
  }

  /**
   * distinct-values keeps one of two equal times written in different timezones, as eq finds them.
   */
  public void testDistinctTimesInOtherTimezones () throws IOException
  {
    run (new String [] {
      query ("times.xq", "distinct-values((xs:time(\"10:00:00Z\"), xs:time(\"11:00:00+01:00\")))")});
    assertEquals (m_errors, "10:00:00Z \n", m_output);
  }

  /**
   * distinct-values compares with eq and needs no ordered type: it takes mixed atomic values and
   * unordered types.
   */
  public void testDistinctValuesOfMixedAndUnorderedTypes () throws IOException
  {
    run (new String [] {
      query ("mixed.xq", "(distinct-values((1, \"a\", 1)), distinct-values((1, \"1\", 1)),"
        + " distinct-values((xs:gYear(\"2001\"), xs:gYear(\"2001\"))))")});
    assertEquals (m_errors, "1 a 1 1 2001 \n", m_output);
  }

  /**
   * distinct-values compares an anyURI with a string, and two durations, by value, so values that
   * differ are kept even when their hashes are alike ("Aa" and "BB", and these two durations).
   */
  public void testDistinctValuesOfUrisAndDurationsWithAlikeHashes () throws IOException
  {
    run (new String [] {
      query ("alike.xq", "(distinct-values((xs:anyURI(\"Aa\"), \"BB\")), distinct-values((xs:anyURI(\"a\"), \"a\")),"
        + " distinct-values((xs:duration(\"P2Y21M30DT5H1M5S\"), xs:duration(\"P11Y30DT1H5M30S\"))),"
        + " distinct-values((xs:duration(\"P1Y\"), xs:duration(\"P1Y\"))))")});
    assertEquals (m_errors, "Aa BB a P3Y9M30DT5H1M5S P11Y30DT1H5M30S P1Y \n", m_output);
  }

  /**
   * max and min take dates, times and dateTimes, and order times by their instants.
   */
  public void testMaxAndMinOfDatesAndTimes () throws IOException
  {
    run (new String [] {
      query ("dates.xq", "(max((xs:dateTime(\"2020-01-01T00:00:00Z\"), xs:dateTime(\"2021-01-01T00:00:00Z\"))),"
        + " min((xs:date(\"2020-01-02\"), xs:date(\"2020-01-01\"))), min((xs:time(\"10:00:00Z\"), xs:time(\"10:30:00+01:00\"))))")});
    assertEquals (m_errors, "2021-01-01T00:00:00Z 2020-01-01 10:30:00+01:00 \n", m_output);
  }

  public void testTraceOfFileNodesAtomized () throws IOException
  {
    String doc = document ("bk.xml", "<bk><book><title>A</title><price>1.5</price></book><book><price>2</price></book></bk>");
    run (new String [] {
      query ("trace.xq", "(sum(trace(" + doc + "//price, \"p\")), string(trace(" + doc + "//book[1]/title, \"t\")))")});
    assertEquals (m_errors, "3.5 A \n", m_output);
  }

  /**
   * normalize-space() without an argument reads the context node's string value.
   */
  public void testNormalizeSpaceOfContextItem () throws IOException
  {
    String doc = document ("s.xml", "<sales><sale><product> Pen </product></sale><sale><product>Pad</product></sale></sales>");
    run (new String [] {
      query ("ns.xq", "(count(" + doc + "//product[normalize-space() = \"Pen\"]), " + doc + "//sale[1]/product/normalize-space())")});
    assertEquals (m_errors, "1 Pen \n", m_output);
  }

  /**
   * node-name() of the empty sequence is the empty sequence.
   */
  public void testNodeNameOfEmptySequence () throws IOException
  {
    run (new String [] {query ("name.xq", "(count(node-name(())), node-name(<a/>))")});
    assertEquals (m_errors, "0 a \n", m_output);
  }

  /**
   * not() and boolean() of elements with empty content take the effective boolean value of the
   * nodes, not of their atomized values.
   */
  public void testNotAndBooleanOfEmptyElements () throws IOException
  {
    run (new String [] {
      query ("ebv.xq", "let $d := <r><a/><b>x</b></r> return (not($d/a), boolean($d/a), not(<a/>), boolean(<a/>), not($d/z))")});
    assertEquals (m_errors, "false true false true true \n", m_output);
  }

  /**
   * substring-after() of the empty sequence with a search string known only at run time gives the
   * zero-length string.
   */
  public void testSubstringAfterOfEmptySequence () throws IOException
  {
    run (new String [] {
      query ("after.xq", "for $s in (\"b\", \"\") return string-length(substring-after((), $s))")});
    assertEquals (m_errors, "0 0 \n", m_output);
  }

  /**
   * substring-before() with a zero-length search string gives the zero-length string.
   */
  public void testSubstringBeforeZeroLengthSearch () throws IOException
  {
    run (new String [] {query ("before.xq", "(substring-before(\"abc\", \"\"), \"|\")")});
    assertEquals (m_errors, " | \n", m_output);
  }

  /**
   * contains() of the empty sequence with a zero-length search string, a literal or one known only
   * at run time, is true.
   */
  public void testContainsZeroLengthSearchInEmptySequence () throws IOException
  {
    run (new String [] {
      query ("contains.xq", "(contains((), \"\"), for $s in (\"\", \"a\") return contains((), $s))")});
    assertEquals (m_errors, "true true false \n", m_output);
  }

  /**
   * substring() with a start before 1 counts the length from that start, and one past the end
   * gives the zero-length string.
   */
  public void testSubstringOutsideTheString () throws IOException
  {
    run (new String [] {query ("sub.xq", "(substring(\"abc\", 0, 2), substring(\"abc\", 5), \"x\")")});
    assertEquals (m_errors, "a  x \n", m_output);
  }

  /**
   * escape-uri() escapes a character above U+00FF as its UTF-8 bytes.
   */
  public void testEscapeUriOfNonLatinCharacter () throws IOException
  {
    run (new String [] {query ("escape.xq", "escape-uri(codepoints-to-string((233, 8364)), true())")});
    assertEquals (m_errors, "%C3%A9%E2%82%AC \n", m_output);
  }

  /**
   * tokenize() of the zero-length string gives the empty sequence.
   */
  public void testTokenizeOfEmptyString () throws IOException
  {
    run (new String [] {query ("tokens.xq", "count(tokenize(\"\", \",\"))")});
    assertEquals (m_errors, "0 \n", m_output);
  }

  /**
   * fn:subsequence of a single value keeps it only when its position 1 lies from the start up to,
   * not including, the start plus the length.
   */
  public void testSubsequenceOfSingleValue () throws IOException
  {
    run (new String [] {query ("sub.xq",
      "subsequence(5, 0, 1), subsequence(6, -1, 2), subsequence(7, 0, 2), subsequence(8, 1, 1)")});
    assertEquals (m_errors, "7 8 \n", m_output);
  }

  /**
   * fn:subsequence with an infinite or very long length keeps every item from the start on.
   */
  public void testSubsequenceWithInfiniteLength () throws IOException
  {
    run (new String [] {query ("inf.xq",
      "subsequence((5, 6, 7), 2, xs:double(\"INF\")), subsequence((8, 9), 1, 2147483647)")});
    assertEquals (m_errors, "6 7 8 9 \n", m_output);
  }
}
