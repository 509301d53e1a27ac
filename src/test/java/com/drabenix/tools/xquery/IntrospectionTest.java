/*
 * Asks the built-in introspection functions about fn:substring and the aggregate functions. It
 * compares their listings with fixed text, so any change to a signature's names, types or layout
 * breaks these tests.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * tig:list-functions() describes the built-in functions with all their signatures, and
 * tig:list-function-signatures() gives one declaration per signature.
 */
public class IntrospectionTest extends QueryTestCase
{
  public void testListFunctions () throws IOException
  {
    run (new String [] {
      query ("list.xq", "tig:list-functions()/function[@name = \"fn:substring\"]")});
    // fn:substring is listed with two signatures, the second adding arg3, and the element is
    // printed indented with one line per node.
    assertEquals ("<function name=\"fn:substring\" support=\"full\">\n"+
                  "  <arguments returns=\"xs:string\">\n"+
                  "    <argument name=\"arg1\" type=\"xs:string?\"/>\n"+
                  "    <argument name=\"arg2\" type=\"xs:double\"/>\n"+
                  "  </arguments>\n"+
                  "  <arguments returns=\"xs:string\">\n"+
                  "    <argument name=\"arg1\" type=\"xs:string?\"/>\n"+
                  "    <argument name=\"arg2\" type=\"xs:double\"/>\n"+
                  "    <argument name=\"arg3\" type=\"xs:double\"/>\n"+
                  "  </arguments>\n"+
                  "</function>\n", m_output);
  }

  /**
   * tig:list-functions() read again in a for, whose listing has no document URI.
   */
  public void testListFunctionsInFor () throws IOException
  {
    // Each name picks out exactly one function element, so the listing, read again on the second
    // iteration, prints 1 1.
    run (new String [] {
      query ("for.xq", "for $p in (\"fn:sum\", \"fn:avg\") return count(tig:list-functions()//function[@name = $p])")});
    assertEquals (m_errors, "1 1 \n", m_output);
  }

  public void testListFunctionSignatures () throws IOException
  {
    run (new String [] {
      query ("list.xq", "tig:list-function-signatures()"+
             "[starts-with(., \"declare function fn:substring(\")]")});
    // Both declarations share one output line, each ending in "external;" and followed by a space.
    assertEquals ("declare function fn:substring($arg1 as xs:string?,$arg2 as xs:double) "+
                  "as xs:string external; "+
                  "declare function fn:substring($arg1 as xs:string?,$arg2 as xs:double,"+
                  "$arg3 as xs:double) as xs:string external; \n", m_output);
  }
}
