package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * External variables declared by the query take the values that the command line binds.
 */
public class ExternalVariableTest extends QueryTestCase
{
  /**
   * Externals declared in another order than their names' are each bound to their own value, and
   * an untyped one reads whole and atomized in either order.
   */
  public void testExternalVariables () throws IOException
  {
    run (new String [] {
      query ("externals.xq", "declare variable $sample-external external;\n"
        + "declare variable $tig:session-id external;\n"
        + "($sample-external, string-length($sample-external),"
        + " string-length($tig:session-id), $tig:session-id)")});
    // The values are external-value (14 characters) and sessionID (9), so binding them to the
    // wrong names changes both lengths.
    assertEquals (m_errors, "external-value 14 9 sessionID \n", m_output);
  }
}
