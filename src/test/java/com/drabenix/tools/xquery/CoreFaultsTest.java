package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Faults of the core found while running queries: type tests against empty() and the namespace
 * functions on constructed elements.
 */
public class CoreFaultsTest extends QueryTestCase
{
  public void testEmptySequenceTypeOnRuntimeValues () throws IOException
  {
    run (new String [] {
      query ("empty.xq", "declare function local:f($n) { if ($n > 0) then $n else () };\n"
        + "(local:f(0) instance of empty(), local:f(1) instance of empty(),\n"
        + " for $i in (0, 1) return typeswitch (local:f($i)) case empty() return \"e\" default return \"d\")")});
    // local:f(0) yields () and local:f(1) yields 1. The typeswitch sees the same values only at
    // run time, through $i.
    assertEquals (m_errors, "true false e d \n", m_output);
  }

  public void testNamespaceFunctionsOnConstructedElements () throws IOException
  {
    run (new String [] {
      query ("ns.xq", "let $e := <p:a xmlns:p=\"urn:p\"><p:b/></p:a>\n"
        + "return (get-in-scope-prefixes($e), get-namespace-uri-for-prefix(\"p\", $e/*))")});
    // The prefix p must come from the declaration on the constructed element.
    assertEquals (m_errors, "p urn:p \n", m_output);
  }

  /**
   * string() over subsequence() and remove() of a path reads the typed value of the nodes, over a
   * constructed value and over a file document.
   */
  public void testStringOfSubsequenceOfPath () throws IOException
  {
    String doc = document ("d.xml", "<r><a>1</a><a>2</a></r>");
    run (new String [] {
      query ("sub.xq", "let $d := <r><a>1</a><a>2</a></r> return (string(subsequence($d/a,2,1)),"
        + " string(remove(" + doc + "/r/a,1)), string(subsequence(" + doc + "/r/a,1,1)))")});
    // The results are, in order: subsequence at 2 gives "2", removing the first a leaves "2", and
    // subsequence at 1 gives "1".
    assertEquals (m_errors, "2 2 1 \n", m_output);
  }

  /**
   * A general comparison over a sequence of strings and nodes casts the nodes' untyped values.
   */
  public void testGeneralComparisonOfStringsAndNodes () throws IOException
  {
    String doc = document ("l.xml", "<library><book><title>Learning XQuery</title></book></library>");
    run (new String [] {
      query ("mix.xq", "((\"x\", <a>y</a>) = \"y\", (\"x\", " + doc + "//title) = \"Learning XQuery\")")});
    // The comparison is true if any item matches. "x" fails, and the node's untyped value matches.
    assertEquals (m_errors, "true true \n", m_output);
  }

  /**
   * A conditional that gives a node or a string, compared with =, compares the node's value.
   */
  public void testGeneralComparisonOfNodeOrStringConditional () throws IOException
  {
    run (new String [] {
      query ("if.xq", "(for $n in (3, 1) return (if ($n > 2) then <a>y</a> else \"x\") = \"y\",\n"
        + " (if (count((1, 2, 3)) > 2) then <a>y</a> else <b>x</b>) = \"y\")")});
    // $n = 3 gives <a>y</a>, which is true, and $n = 1 gives "x", which is false. count of 3 is
    // above 2, so the last condition also takes <a>y</a>.
    assertEquals (m_errors, "true false true \n", m_output);
  }

  /**
   * A conditional that gives an untyped value or a string, compared with =, compares it untyped.
   */
  public void testGeneralComparisonOfUntypedOrStringConditional () throws IOException
  {
    String doc = document ("l.xml", "<library><book id=\"b1\"><copies>0</copies></book>"
      + "<book id=\"b2\"><copies>1</copies></book></library>");
    run (new String [] {
      query ("if.xq", "for $b in " + doc + "//book\n"
        + "return (if ($b/copies > 0) then data($b/@id) else \"none\") = \"b2\"")});
    // b1 has 0 copies, so it yields "none", which is false. b2 yields its id "b2", which is true.
    assertEquals (m_errors, "false true \n", m_output);
  }

  /**
   * A child that binds the parent's prefix to another namespace keeps its own declaration.
   */
  public void testPrefixRedeclaredOnChild () throws IOException
  {
    run (new String [] {query ("ns.xq", "<p:a xmlns:p=\"urn:outer\"><p:b xmlns:p=\"urn:inner\"/></p:a>")});
    // The child keeps its own xmlns:p, and the printer indents it by two spaces.
    assertEquals (m_errors, "<p:a xmlns:p=\"urn:outer\">\n  <p:b xmlns:p=\"urn:inner\"/>\n</p:a>\n", m_output);
  }
}
