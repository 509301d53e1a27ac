package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The built-in test:// sample documents each stream their own data.
 */
public class SampleDataTest extends QueryTestCase
{
  /**
   * Four documents are read in one run, so data that leaked from one sample into another would
   * show up in the wrong output line.
   */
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
    // Expected lines, one per query: two reviews priced over 60 joined by a space; two title text
    // nodes with no separator; two source text nodes; the document URI as a string.
    assertEquals (m_errors,
                  "A clear and detailed discussion of UNIX programming."
                  + " One of the best books on TCP/IP. \n"
                  + "Basic SyntaxXML and Semistructured Data\n"
                  + "www.amazon.comwww.bn.com\n"
                  + "test://xmp/prices.xml \n",
                  m_output);
  }

  /**
   * A sample name with no data behind it gives only an error.
   */
  public void testUnknownSampleDocument () throws IOException
  {
    run (new String [] {
      "-error", query ("unknown.xq", "doc(\"test://xmp/none.xml\")")});
    // Nothing reaches the output, because the only query fails on resolution.
    assertEquals ("", m_output);
    assertTrue (m_errors, m_errors.indexOf (
      "xq-static-00034: FODC0002: test://xmp/none.xml cannot be resolved.") >= 0);
  }

  /**
   * XMP use cases: Q4 (a let before two for clauses, ordered by distinct-values) and Q9 ordered,
   * returning text nodes of the sample data; text() over an element with element children.
   */
  public void testXmpUseCases () throws IOException
  {
    // q9 orders titles descending, so "XML and Semistructured Data" comes before "XML", of which
    // it is an extension.
    run (new String [] {
      query ("q4.xq",
             "<results>{ let $a := doc(\"test://xmp/bib.xml\")//author"
             + " for $last in distinct-values($a/last),"
             + " $first in distinct-values($a[last=$last]/first)"
             + " order by $last, $first"
             + " return <result><author><last>{ $last }</last><first>{ $first }</first></author>"
             + "{ for $b in doc(\"test://xmp/bib.xml\")/bib/book"
             + " where some $ba in $b/author satisfies ($ba/last = $last and $ba/first = $first)"
             + " return $b/title }</result> }</results>"),
      query ("q9.xq",
             "for $t in doc(\"test://xmp/books.xml\")//section/title"
             + " where contains($t/text(), \"XML\") order by $t descending return $t/text()"),
      query ("text.xq", "count(doc(\"test://xmp/bib.xml\")//book/text())")});
    // Three authors each share only "Data on the Web", so their results end with the same title
    // line and closing tag.
    String dataOnTheWeb = "    <title>Data on the Web</title>\n  </result>\n";
    // The last line is 0 because the sample book elements hold only element children, so text()
    // selects nothing.
    assertEquals (m_errors,
                  "<results>\n  <result>\n    <author>\n      <last>Abiteboul</last>\n"
                  + "      <first>Serge</first>\n    </author>\n" + dataOnTheWeb
                  + "  <result>\n    <author>\n      <last>Buneman</last>\n"
                  + "      <first>Peter</first>\n    </author>\n" + dataOnTheWeb
                  + "  <result>\n    <author>\n      <last>Stevens</last>\n"
                  + "      <first>W.</first>\n    </author>\n"
                  + "    <title>TCP/IP Illustrated</title>\n"
                  + "    <title>Advanced Programming in the Unix environment</title>\n  </result>\n"
                  + "  <result>\n    <author>\n      <last>Suciu</last>\n"
                  + "      <first>Dan</first>\n    </author>\n" + dataOnTheWeb
                  + "</results>\n"
                  + "XML and Semistructured DataXML\n0 \n",
                  m_output);
  }
}
