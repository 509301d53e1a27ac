package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The built-in test:// sample documents each stream their own data.
 */
public class SampleDataTest extends QueryTestCase
{
  public void testEachDocumentHasItsOwnData () throws IOException
  {
    run (new String [] {
      query ("reviews.xq",
             "for $e in doc(\"test://xmp/reviews.xml\")/reviews/entry[price > 60]"
             + " return normalize-space($e/review)"),
      query ("books.xq", "doc(\"test://xmp/books.xml\")/chapter/section/section/title/text()"),
      query ("prices.xq",
             "for $b in doc(\"test://xmp/prices.xml\")//book[price < 40] return $b/source/text()"),
      query ("uri.xq", "document-uri(doc(\"test://xmp/prices.xml\"))")});
    assertEquals (m_errors,
                  "A clear and detailed discussion of UNIX programming."
                  + " One of the best books on TCP/IP. \n"
                  + "Basic SyntaxXML and Semistructured Data\n"
                  + "www.amazon.comwww.bn.com\n"
                  + "test://xmp/prices.xml \n",
                  m_output);
  }

  public void testUnknownSampleDocument () throws IOException
  {
    run (new String [] {
      "-error", query ("unknown.xq", "doc(\"test://xmp/none.xml\")")});
    assertEquals ("", m_output);
    assertTrue (m_errors, m_errors.indexOf (
      "xq-static-00034: FODC0002: test://xmp/none.xml cannot be resolved.") >= 0);
  }
}
