package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The generated query class: its constant pool, its cleanup subroutine and the cache code, run as
 * query files.
 */
public class CodeGenerationTest extends QueryTestCase
{
  public void testStringLiteralsAtTheUtf8Bounds () throws IOException
  {
    run (new String [] {
      query ("bounds.xq", "string-to-codepoints(\"a&#x7F;&#x80;&#x7FF;&#x800;b\")")});
    assertEquals ("97 127 128 2047 2048 98 \n", m_output);
  }

  public void testCleanupReturnAddressInLocal256 () throws IOException
  {
    StringBuffer text = new StringBuffer ("sum((1");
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
    assertEquals ("11992 12000 11999 21992 22000 21999 \n", m_output);
  }
}
