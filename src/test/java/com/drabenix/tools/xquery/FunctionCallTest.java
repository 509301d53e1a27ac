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
    assertEquals (m_errors, "55 \n0 \n", m_output);
  }

  public void testWrongNumberOfArguments () throws IOException
  {
    run (new String [] {"-error",
      query ("arity.xq", "declare function local:add($a, $b) { $a + $b }; local:add(1)"),
      query ("next.xq", "1 + 1")});
    assertEquals (m_errors, "2 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("XPST0017: The function add") >= 0);
  }
}
