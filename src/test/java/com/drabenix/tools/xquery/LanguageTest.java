/*
 * Runs query files through the shared harness and checks what the core language and its built-in
 * functions print, along with the error codes they raise. Each test writes its queries with
 * query() and runs them all in one call. It then compares m_output, where a query's atomic results
 * are joined by spaces and end with a space and a newline, and each element result gets its own
 * line. Finally it searches m_errors for the expected messages.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The core language and the built-in functions every query rests on, run as query files.
 */
public class LanguageTest extends QueryTestCase
{
  public void testArithmeticComparisonsAndDivisionByZero () throws IOException
  {
    // 1e0 div 0 is a double division and so gives INF, while zero.xq divides integers: it prints 1
    // for its first iteration and then stops with FOAR0001.
    run (new String [] {
      query ("arithmetic.xq", "5 idiv 2, -7 idiv 2, 5 mod 3, 7 div 2, 1.5 * 2, 1e0 div 0, 0.1 + 0.2"),
      query ("compare.xq", "1 eq 1.0, (1, 2) = (2, 3), (1, 2) != (1, 2),"
             + " xs:double(\"NaN\") = xs:double(\"NaN\"), let $a := <a/> return ($a is $a, <b/> is <b/>)"),
      query ("zero.xq", "for $i in (1, 0) return 1 div $i")});
    // -7 idiv 2 truncates toward zero to -3, and 0.1 + 0.2 are decimals, so the sum prints exactly
    // 0.3. NaN = NaN is false, and two separately constructed <b/> are not the same node.
    assertEquals ("2 -3 2 3.5 3 INF 0.3 \n"
                  + "true true true false true false \n1 \n",
                  m_output);
    assertTrue (m_errors, m_errors.indexOf ("FOAR0001: Division by zero: 1 divided by 0.") >= 0);
  }

  public void testCastsAndTheirErrors () throws IOException
  {
    // xs:integer(-3.7) truncates to -3, xs:decimal("1.50") prints as 1.5, and 2004-02-29 is
    // castable because 2004 is a leap year.
    run (new String [] {
      "-error",
      query ("cast.xq", "xs:integer(\"12\"), xs:integer(-3.7), xs:decimal(\"1.50\"), xs:boolean(\"0\"),"
             + " \"x\" castable as xs:integer, \"2004-02-29\" castable as xs:date"),
      query ("lexical.xq", "xs:integer(\"abc\")"),
      query ("type.xq", "xs:date(1)")});
    assertEquals ("12 -3 1.5 false false true \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("FORG0001: abc cannot be cast to xs:integer?.") >= 0);
    // A string that is not an integer reports FORG0001, while casting an integer to a date reports
    // XPTY0004.
    assertTrue (m_errors, m_errors.indexOf ("XPTY0004: 1 cannot be cast to xs:date?") >= 0);
  }

  public void testTypeswitchAndTreatOverMixedItems () throws IOException
  {
    run (new String [] {
      query ("typeswitch.xq", "for $x in (1, \"a\", 2.5, <e/>) return typeswitch ($x)"
             + " case xs:integer return \"int\" case xs:string return \"str\""
             + " case element() return \"elem\" default return \"other\""),
      query ("treat.xq", "for $x in (\"a\", 1) return $x treat as xs:string")});
    // 2.5 is a decimal, matches no case and falls to default; in treat.xq, "a" prints before the
    // integer 1 fails the check.
    assertEquals ("int str other elem \na \n", m_output);
    assertTrue (m_errors, m_errors.indexOf (
      "has the type xs:integer, which does not match the treat as type xs:string.") >= 0);
  }

  public void testFlworQuantifiersAndConditionals () throws IOException
  {
    run (new String [] {
      query ("flwor.xq", "for $x at $i in (3, 1, 2) let $sq := $x * $x where $i ne 2"
             + " order by $sq descending return $sq"),
      query ("empty.xq", "for $p in (<p v=\"2\"/>, <p/>, <p v=\"1\"/>) order by $p/@v empty least"
             + " return <r>{$p/@v}</r>"),
      query ("title.xq", "for $b in doc(\"test://xmp/bib.xml\")//book order by string($b/title)"
             + " return string($b/@year)"),
      query ("stable.xq", "for $p in (<p n=\"b\" v=\"1\"/>, <p n=\"a\" v=\"2\"/>, <p n=\"b\" v=\"0\"/>)"
             + " stable order by string($p/@n) return string($p/@v)"),
      query ("some.xq", "some $x in (1, 2) satisfies $x > 1, every $x in (1, 2) satisfies $x > 1,"
             + " if (\"\") then 1 else 0")});
    // Positions 1 to 3 hold 3, 1 and 2; where $i ne 2 drops the 1, leaving squares 9 and 4 in
    // descending order. The <p/> with no @v sorts first under empty least, stable order keeps the
    // two n="b" items in input order (1, then 0), and if ("") takes the else branch because an
    // empty string is false.
    assertEquals ("9 4 \n<r/>\n<r v=\"1\"/>\n<r v=\"2\"/>\n"
                  + "1992 2000 1994 1999 \n2 1 0 \ntrue false 0 \n",
                  m_output);
  }

  public void testPathsOverConstructedSequences () throws IOException
  {
    run (new String [] {
      query ("path.xq", "(<a><b>1</b></a>, <a><b>2</b></a>)/b"),
      query ("count.xq", "for $x in (<a>1</a>, <a>2</a>, <a>3</a>) return count($x/text())")});
    // Each constructed <a> holds exactly one text node, so every count is 1.
    assertEquals ("<b>1</b>\n<b>2</b>\n1 1 1 \n", m_output);
  }

  public void testStringFunctions () throws IOException
  {
    run (new String [] {
      query ("concat.xq", "concat(\"a\", \"b\"), for $s in (\"x\", \"y\") return concat($s, (), \"-\", $s)"),
      query ("strings.xq", "substring(\"12345\", 2, 3), string-join((\"a\", \"b\"), \"-\"),"
             + " normalize-space(\"  a   b \"), translate(\"bar\", \"abc\", \"ABC\"),"
             + " string-length(<a>hello <b>world</b></a>), upper-case(\"aBc\")")});
    // The empty sequence adds nothing to concat, giving x-x, and string-length counts the string
    // value "hello world", which is 11 characters.
    assertEquals ("ab x-x y-y \n234 a-b a b BAr 11 ABC \n", m_output);
  }

  public void testRegularExpressions () throws IOException
  {
    run (new String [] {
      "-error",
      query ("replace.xq", "replace(\"abcd\", \"(b)(c)\", \"[$2$1]\"), replace(\"aaa\", \"A\", \"b\", \"i\")"),
      query ("tokenize.xq", "for $p in (\"b\", \",\") return string-join(tokenize(\"abc,d\", $p), \"|\")"),
      query ("invalid.xq", "for $p in (\"[\", \"b\") return matches(\"abc\", $p)"),
      query ("next.xq", "matches(\"Hello\", \"^h\", \"i\")")});
    // The "i" flag lets A match each a, and splitting "abc,d" on b gives a and c,d.
    assertEquals ("a[cb]d bbb \na|c,d abc|d \ntrue \n", m_output);
    // invalid.xq prints nothing, yet the true from next.xq still appears after it.
    assertTrue (m_errors, m_errors.indexOf ("FORX0002: The pattern [ of matches(\"abc\", $p) is not valid") >= 0);
  }

  public void testNumericAndSequenceFunctions () throws IOException
  {
    run (new String [] {
      query ("numeric.xq", "round(-2.5), round-half-to-even(2.5), ceiling(-1.2), abs(-1.5),"
             + " let $p := doc(\"test://xmp/bib.xml\")//price return (sum($p), max($p), count($p))"),
      query ("sequence.xq", "distinct-values((1, 2.0, 1e0, 2)), index-of((10, 20, 10), 10),"
             + " remove((1, 2, 3), 2), subsequence((1, 2, 3, 4), 2, 2), exists(())")});
    // round(-2.5) gives -2 and round-half-to-even(2.5) gives 2. distinct-values treats 1 and 1e0,
    // and also 2.0 and 2, as equal, which leaves 1 2. The sum, max and count come from the price
    // elements of bib.xml.
    assertEquals ("-2 2 -1 1.5 301.8 129.95 4 \n1 2 1 3 1 3 2 3 false \n", m_output);
  }

  public void testQNameFunctions () throws IOException
  {
    String document = "file://" + query ("ns.xml", "<p:r xmlns:p=\"urn:x\" xmlns:q=\"urn:y\"><p:c/></p:r>");
    run (new String [] {
      query ("qname.xq", "let $r := doc(\"" + document + "\")/* return"
             + " (get-namespace-uri-for-prefix(\"q\", $r), get-in-scope-prefixes($r),"
             + " namespace-uri($r/*), local-name($r/*), name($r))")});
    assertEquals ("urn:y p q urn:x c p:r \n", m_output);
  }

  public void testFunctionsAndVariables () throws IOException
  {
    run (new String [] {
      query ("recursion.xq", "declare function local:fact($n as xs:integer) as xs:integer"
             + " { if ($n le 1) then 1 else $n * local:fact($n - 1) }; local:fact(5)"),
      query ("variables.xq", "declare namespace tig = \"http://www.rainingdata.com/TigerLogic/namespaces/tig\";"
             + " declare variable $tig:session-id as xs:string external; declare variable $x := 5;"
             + " ($tig:session-id, $x * 2)")});
    // local:fact(5) is 5 × 4 × 3 × 2 × 1 = 120; the external variable gets no value inside the
    // query, yet it prints sessionID.
    assertEquals ("120 \nsessionID 10 \n", m_output);
  }

  public void testTraceWritesToTheLog () throws IOException
  {
    run (new String [] {"-trace", query ("trace.xq", "count(trace((1, 2), \"t\"))")});
    assertEquals ("2 \n", m_output);
    // With -trace, trace's items go to m_errors with a [debug] prefix while the query still
    // receives them, so count gives 2.
    assertTrue (m_errors, m_errors.indexOf ("[debug]: 1 2 \n") >= 0);
  }

  public void testDirectAttributeValues () throws IOException
  {
    run (new String [] {
      query ("attribute.xq", "<a b=\"x&#9;y&#10;z\" c=\"n{1}-{(2, 3)}\" d=\"p\nq\"/>")});
    // The tab and newline references come out as hex references, the enclosed (2, 3) is joined
    // with a space, and the literal newline in d becomes a space.
    assertEquals ("<a b=\"x&#x9;y&#xA;z\" c=\"n1-2 3\" d=\"p q\"/>\n", m_output);
  }

  public void testDifferenceOfDistantAndEarlierDates () throws IOException
  {
    run (new String [] {
      query ("dates.xq", "(xs:date(\"2000-01-01\") - xs:date(\"1900-01-01\"), xs:date(\"2000-01-01\") - xs:date(\"2000-03-01\"))")});
    // The 100 years from 1900 to 2000 contain 24 leap days, because 1900 is not a leap year,
    // giving 36524 days. March 1 back to January 1 of leap year 2000 is 31 + 29 = 60 days, so that
    // difference is negative.
    assertEquals (m_errors, "P36524D -P60D \n", m_output);
  }

  public void testFractionalSecondsInDateArithmetic () throws IOException
  {
    run (new String [] {
      query ("seconds.xq", "(xs:time(\"10:00:00.5\") + xdt:dayTimeDuration(\"PT1S\"), xdt:dayTimeDuration(\"PT1S\") * xs:double(1.5),"
             + " xdt:dayTimeDuration(\"-PT0.5S\") + xdt:dayTimeDuration(\"PT1M0.25S\"))")});
    // 0.5 s plus 1 s gives 10:00:01.5, 1 s times 1.5 is 1.5 s, and -0.5 s plus 60.25 s is 59.75 s.
    assertEquals (m_errors, "10:00:01.5 PT1.5S PT59.75S \n", m_output);
  }
}
