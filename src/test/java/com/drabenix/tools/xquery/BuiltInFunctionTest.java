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
}
