/*
 * Runs queries that declare local functions and checks the printed output. Each assertion passes
 * m_errors as its message, so a failure shows what the run reported.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Calls of user-defined functions that are not inlined, run as query files.
 */
public class FunctionCallTest extends QueryTestCase
{
  public void testRecursiveResultWithUntypedParameterIsAtomized () throws IOException
  {
    run (new String [] {
      query ("sum.xq", "declare function local:f($x) { if ($x le 0) then 0 else $x + local:f($x - 1) };"
             + " local:f(10)"),
      query ("string.xq", "declare function local:g($x) { if ($x le 0) then 0 else string(local:g($x - 1)) };"
             + " local:g(2)")});
    // f(10) is 10+9+...+1+0, which is 55. g(2) takes the string of g(1), and g(1) is the string of
    // g(0), so the result is "0".
    assertEquals (m_errors, "55 \n0 \n", m_output);
  }

  /**
   * A recursive function reads each child of its parameter, not the first child's value once and
   * then empty strings.
   */
  public void testRecursiveFunctionReadsChildrenOfParameter () throws IOException
  {
    // The value from document is spliced into the query text just before a path, so the queries
    // read it as an expression.
    String doc = document ("c.xml", "<catalog><category><item>Rake</item><category><item>Spade</item>"
      + "<item>Hoe</item></category></category><category><item>Pan</item><item>Whisk</item></category></catalog>");
    run (new String [] {
      query ("items.xq", "declare function local:items($c as element()) as xs:string* { for $i in $c/item"
             + " return string($i), for $s in $c/category return local:items($s) }; for $c in " + doc
             + "/catalog/category return local:items($c)"),
      query ("deep.xq", "declare function local:f($c, $n) { if ($n > 0) then local:f($c, $n - 1) else"
             + " for $i in $c/item return <i>{ string($i) }</i> }; local:f(" + doc + "/catalog/category[2], 2)")});
    // The first category yields Rake and then, through its nested category, Spade and Hoe. The
    // second category yields Pan and Whisk. deep.xq recurses twice with the same $c before it
    // builds one <i> per item.
    assertEquals (m_errors, "Rake Spade Hoe Pan Whisk \n<i>Pan</i>\n<i>Whisk</i>\n", m_output);
  }

  public void testWrongNumberOfArguments () throws IOException
  {
    // The arity fault on local:add(1) is reported as XPST0017. The run still goes on to next.xq,
    // whose 2 is the only output.
    run (new String [] {"-error",
      query ("arity.xq", "declare function local:add($a, $b) { $a + $b }; local:add(1)"),
      query ("next.xq", "1 + 1")});
    assertEquals (m_errors, "2 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("XPST0017: The function add") >= 0);
  }

  public void testTextParameter () throws IOException
  {
    run (new String [] {
      query ("text.xq", "declare function local:f($t as text()) { string($t) }; local:f(<a>x</a>/text())")});
    assertEquals (m_errors, "x \n", m_output);
  }
}
