package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * A let-bound value is cached once and read again: in another mode, through its own paths and
 * predicates, and beside other reads of the same variable.
 */
public class LetCacheTest extends QueryTestCase
{
  /**
   * A let-bound path with a predicate, read twice atomized, keeps its predicate.
   */
  public void testPredicatedPathReadTwice () throws IOException
  {
    run (new String [] {query ("twice.xq", "let $d := document{<prices><p>5</p><p>7</p></prices>}"
      + " let $p := $d/prices/p[2] return (string($p), string($p))")});
    assertEquals (m_errors, "7 7 \n", m_output);
  }

  /**
   * A let-bound sequence of attributes read twice atomized runs: the second read stores nothing.
   */
  public void testSequenceReadTwiceAtomized () throws IOException
  {
    run (new String [] {query ("attributes.xq", "let $s := (<e a=\"1\" b=\"2\"/>/@a, <e a=\"3\"/>/@a)"
      + " return (data($s[1]), data($s[1]))")});
    assertEquals (m_errors, "1 1 \n", m_output);
  }
}
