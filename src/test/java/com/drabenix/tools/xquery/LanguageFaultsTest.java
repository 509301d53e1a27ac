package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Faults of the language found while running ordinary queries: quantifiers over empty sequences.
 */
public class LanguageFaultsTest extends QueryTestCase
{
  public void testQuantifiersOverEmptySequences () throws IOException
  {
    run (new String [] {
      query ("q.xq", "declare variable $e := (1,2)[. > 5];\n"
        + "(every $x in $e satisfies $x = 0, every $x in $e satisfies false(), some $x in $e satisfies true(),\n"
        + " for $n in (0, 2) return every $x in (1 to $n) satisfies $x > 1)")});
    assertEquals (m_errors, "true true false true false \n", m_output);
  }
}
