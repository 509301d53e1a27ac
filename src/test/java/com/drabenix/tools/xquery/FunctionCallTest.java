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
}
