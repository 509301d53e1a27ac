/*
 * Checks results that flow through user functions, typeswitch case variables, constructed text
 * nodes and inlined calls. Each query's printed output is compared with m_output, and m_errors
 * serves as the assertion message. Several tests put the value from document into query text, so
 * the same inlined function is tried on constructed nodes and on document nodes.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Faults of function results and typed bindings: negating and adding values of an untyped
 * parameter, a typeswitch case variable, and a constructed text node.
 */
public class FunctionResultTest extends QueryTestCase
{
  public void testNegatedUntypedRecursion () throws IOException
  {
    run (new String [] {
      query ("negate.xq", "declare function local:f($x) { if ($x le 0) then 0 else -local:f($x - 1) }; local:f(2)")});
    // f(2) is -f(1), f(1) is -f(0), and f(0) is 0, so the answer is -(-0), printed as 0.
    assertEquals (m_errors, "0 \n", m_output);
  }

  public void testIntegerSumOfUntypedParameter () throws IOException
  {
    run (new String [] {
      query ("sum.xq", "declare function local:f($x) as xs:integer { if ($x le 0) then 0 else $x + local:f($x - 1) };"
             + " local:f(3)")});
    // f(3) is 3+2+1+0, which is 6, under the declared xs:integer result.
    assertEquals (m_errors, "6 \n", m_output);
  }

  public void testTypeswitchCaseVariableHasCaseType () throws IOException
  {
    run (new String [] {
      query ("case.xq", "for $v in (5, \"a\") return typeswitch ($v) case $n as xs:integer return $n + 10 default return 0"),
      query ("static.xq", "let $v := \"a\" return typeswitch ($v) case $n as xs:integer return $n + 10 default return 0"),
      query ("twice.xq", "for $v in (5, \"a\") return typeswitch ($v) case $s as xs:string return concat($s, $s) default return 0")});
    // In case.xq, 5 matches the integer case and gives 15, while "a" falls to the default 0. In
    // static.xq the single string gives 0. In twice.xq, 5 gives 0 and "a" is doubled to "aa".
    assertEquals (m_errors, "15 0 \n0 \n0 aa \n", m_output);
  }

  public void testConstructedTextNodeIsNode () throws IOException
  {
    run (new String [] {
      query ("text.xq", "text{\"t\"} instance of text(), text{\"t\"} instance of node()")});
    assertEquals (m_errors, "true true \n", m_output);
  }

  public void testDeclaredReturnTypeOfInlinedBody () throws IOException
  {
    run (new String [] {
      query ("node.xq", "declare function local:f($x) as xs:integer { $x }; local:f(<a>7</a>) instance of xs:integer"),
      query ("many.xq", "declare function local:f($x) as xs:integer* { ($x, $x) }; local:f((1, 2))"),
      query ("count.xq", "declare function local:f($x) as xs:integer { $x }; local:f((1, 2))")});
    // node.xq prints true because the result is cast to the declared xs:integer. many.xq repeats
    // (1, 2) as 1 2 1 2. count.xq prints nothing, since two items cannot be one xs:integer.
    assertEquals (m_errors, "true \n1 2 1 2 \n", m_output);
    // The fault of count.xq must appear as XPTY0004 in the error text.
    assertTrue (m_errors, m_errors.indexOf ("XPTY0004") >= 0);
  }

  public void testAtomizedParameterOfInlinedCall () throws IOException
  {
    run (new String [] {
      query ("promote.xq", "declare function local:f($x as xs:integer*) as xs:double* { $x }; local:f((1, 2))"),
      query ("untyped.xq", "declare function local:g($x as xs:integer) { $x idiv 2 }; local:g(data(<a>5</a>))")});
    // In promote.xq the integers 1 and 2 come back as doubles and still print as 1 2. In
    // untyped.xq, 5 idiv 2 is 2.
    assertEquals (m_errors, "1 2 \n2 \n", m_output);
  }

  public void testPredicateOverParameterOrGlobalOfInlinedCall () throws IOException
  {
    // The result is a document expression followed by //product, and three queries reuse it.
    String products = document ("f.xml", "<catalog><product sku=\"p1\"><title>Saw</title></product>"
      + "<product sku=\"p2\"><title>Rake</title></product></catalog>") + "//product";
    run (new String [] {
      query ("parameter.xq", "declare function local:f($ps) { $ps[@sku = \"p2\"] };"
             + " local:f(<p><product sku=\"p1\"/><product sku=\"p2\"/></p>/product)"),
      query ("count.xq", "declare function local:f($ps) { count($ps[title = \"Rake\"]) }; local:f(" + products + ")"),
      query ("global.xq", "declare variable $prods := " + products + ";"
             + " declare function local:t($sku) { $prods[@sku = $sku]/title/string() }; local:t(\"p2\")")});
    // parameter.xq returns the constructed p2 product. count.xq finds one product titled Rake.
    // global.xq looks up p2 through the global variable and gets Rake.
    assertEquals (m_errors, "<product sku=\"p2\"/>\n1 \nRake \n", m_output);
  }

  public void testPathFromParameterOfInlinedCallOverConstructedPath () throws IOException
  {
    String a = "<x><a><t>A</t><p>10</p></a><a><t>B</t><p>40</p></a></x>/a";
    run (new String [] {
      query ("for.xq", "declare function local:f($bs) { for $b in $bs return string($b/t) }; local:f(" + a + ")"),
      query ("filter.xq", "declare function local:f($b) { $b[p < 30] }; let $r := local:f(" + a + ") return (count($r), string($r/t))")});
    // The for yields each title, A and B. The filter keeps only the first a, since 10 < 30 and 40
    // is not, giving a count of 1 and the title A.
    assertEquals (m_errors, "A B \n1 A \n", m_output);
  }

  public void testPathOverForBodyOfInlinedCall () throws IOException
  {
    String f = "declare function local:f($bs as element()*) as element()* { for $b in $bs where $b/price < 50 return $b }; ";
    String books = document ("b.xml", "<bib><book><title>A</title><price>65</price></book>"
      + "<book><title>B</title><price>39</price></book></bib>") + "//book";
    run (new String [] {
      query ("for.xq", f + "for $c in local:f(" + books + ") return string($c/title)"),
      query ("path.xq", f + "local:f(" + books + ")/title")});
    // Only book B passes, because 39 < 50 and 65 does not. The path query prints its title
    // element.
    assertEquals (m_errors, "B \n<title>B</title>\n", m_output);
  }

  public void testAtomicParameterOfInlinedCallCastsNodeValues () throws IOException
  {
    String ids = document ("b.xml", "<bib><book id=\"b1\"/><book id=\"b2\"/></bib>") + "//book/@id";
    run (new String [] {
      query ("many.xq", "declare function local:f($s as xs:string*) { $s[1] instance of xs:string }; local:f(" + ids + ")"),
      query ("one.xq", "declare function local:f($s as xs:string) { $s instance of xs:string }; local:f((" + ids + ")[1])")});
    assertEquals (m_errors, "true \ntrue \n", m_output);
  }

  public void testNumericArgumentPromotedToDoubleParameter () throws IOException
  {
    run (new String [] {
      query ("one.xq", "declare function local:f($d as xs:double) { $d * 2, $d instance of xs:double }; local:f(1)"),
      query ("avg.xq", "declare function local:avg2($a as xs:double, $b as xs:double) as xs:double { ($a + $b) div 2 };"
             + " local:avg2(3, 4.5)"),
      query ("many.xq", "declare function local:g($d as xs:double*) { for $x in $d return $x instance of xs:double };"
             + " local:g((1, 2))")});
    // 1 * 2 prints as 2. (3 + 4.5) div 2 is 3.75.
    assertEquals (m_errors, "2 true \n3.75 \ntrue true \n", m_output);
  }

  /**
   * A file's attribute passed for a node parameter is atomized to its value.
   */
  public void testAtomizedAttributeParameter () throws IOException
  {
    run (new String [] {
      query ("attribute.xq", "declare function local:s($n as node()) as xs:string { string($n) }; local:s("
             + document ("b.xml", "<b y=\"1994\"/>") + "/b/@y)")});
    assertEquals (m_errors, "1994 \n", m_output);
  }
}
