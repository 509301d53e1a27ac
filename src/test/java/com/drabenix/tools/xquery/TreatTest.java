package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Treat expressions and typeswitch case variables (typed through a treat) over untyped
 * arguments of recursive functions, and the item count of a treat as an optional type, run as
 * query files.
 */
public class TreatTest extends QueryTestCase
{
  public void testTreatOfUntypedArgumentBeforeRecursiveCall () throws IOException
  {
    run (new String [] {
      query ("treat.xq", "declare function local:f($v,$k){ if ($k le 0) then 0 else"
             + " ($v treat as xs:integer) + local:f($v, $k - 1) }; local:f(5,1)")});
    assertEquals (m_errors, "5 \n", m_output);
  }

  /**
   * A binary without a content type is not treated as a binary of a given content type.
   */
  public void testTreatOfBinaryAsContentType () throws IOException
  {
    run (new String [] {
      query ("none.xq", "binary {'abc'} treat as binary('text/plain')"),
      query ("same.xq", "binary 'text/plain' {'xyz'} treat as binary('text/plain')")});
    assertEquals (m_errors, "xyz\n", m_output);
    assertEquals (m_errors, 1, m_errors.split ("XPDY0050").length - 1);
  }

  public void testCaseVariableOfUntypedArgumentBeforeRecursiveCall () throws IOException
  {
    run (new String [] {
      query ("case.xq", "declare function local:g($v,$k){ if ($k le 0) then 0 else typeswitch ($v)"
             + " case $n as xs:integer return $n + local:g($v, $k - 1) case element() return 1"
             + " default return 2 }; local:g(5,1), local:g(<a/>,1)")});
    assertEquals (m_errors, "5 1 \n", m_output);
  }

  public void testTreatAsOptionalTypeOverManyItems () throws IOException
  {
    String names = document ("n.xml", "<r><n>a</n><n>b</n></r>") + "//n";
    run (new String [] {
      query ("string.xq", "string(" + names + " treat as element()?)"),
      query ("count.xq", "count(" + names + " treat as element()?)"),
      query ("one.xq", "string((" + names + ")[2] treat as element()?)")});
    assertEquals (m_errors, "b \n", m_output);
    assertEquals (m_errors, 2, m_errors.split ("XPDY0050").length - 1);
  }
}
