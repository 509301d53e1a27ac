/*
 * Each test writes a query file, runs it through the command-line program and compares the printed
 * text.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The generated query class: its constant pool, its cleanup subroutine and the cache code, run as
 * query files.
 */
public class CodeGenerationTest extends QueryTestCase
{
  /**
   * 0x7F and 0x7FF are the largest code points that fit in one and two UTF-8 bytes, so both
   * literals sit at a length boundary.
   */
  public void testStringLiteralsAtTheUtf8Bounds () throws IOException
  {
    run (new String [] {
      query ("bounds.xq", "for $s in (\"a&#x7F;b\", \"c&#x7FF;d\") return string-to-codepoints($s)")});
    assertEquals ("97 127 98 99 2047 100 \n", m_output);
  }

  public void testCleanupReturnAddressInLocal256 () throws IOException
  {
    StringBuffer text = new StringBuffer ("sum((1");
    // Adds the terms 2 to 237 after the leading 1, so the expected sum is 237 * 238 / 2 = 28203.
    for (int ii = 2; ii <= 237; ++ii)
    {
      text.append (", ").append (ii);
    }
    run (new String [] {query ("locals.xq", text.append ("))").toString ())});
    assertEquals ("28203 \n", m_output);
  }

  public void testOrGroupsOnACachedSequence () throws IOException
  {
    run (new String [] {
      query ("or.xq", "for $i in (1, 2) for $x in doc(\"test://xmp/bib.xml\")//book"
             + " where ($x/@year > 1995 and $x/price > 100) or $x/price < 50 or $x/@year = 1992"
             + " return $i * 10000 + $x/@year")});
    // Each result is $i * 10000 plus a year; 11992, for example, is the first loop with a book
    // from 1992.
    assertEquals ("11992 12000 11999 21992 22000 21999 \n", m_output);
  }

  public void testConstructedNodesReReadInAnInnerLoop () throws IOException
  {
    run (new String [] {
      query ("reread.xq", "for $x in (<a k=\"1\"/>, <a k=\"2\"/>) for $i in (1, 2) return string($x/@k)")});
    assertEquals (m_errors, "1 1 2 2 \n", m_output);
  }

  public void testHashJoinOnAValueComparison () throws IOException
  {
    run (new String [] {
      query ("eq.xq", "for $b in doc(\"test://xmp/bib.xml\")//book,"
             + " $e in doc(\"test://xmp/reviews.xml\")//entry"
             + " where $b/title eq $e/title return string($e/price)")});
    // Pairs each book with the review entries whose title is equal under eq, and prints the entry
    // price.
    assertEquals (m_errors, "65.95 65.95 34.95 \n", m_output);
  }
}
