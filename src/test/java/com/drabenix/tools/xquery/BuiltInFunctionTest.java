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
}
