package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The built-in sample data, like the file inputs, refuses reverse axes with an error instead of
 * returning nothing; the document node has no parent.
 */
public class SampleAxesTest extends QueryTestCase
{
  public void testReverseAxesAreRefused () throws IOException
  {
    run (new String [] {
      "-error",
      query ("ancestor.xq",
             "doc(\"test://xmp/bib.xml\")//last[.=\"Suciu\"]/ancestor::book/title"),
      query ("parent.xq", "for $l in doc(\"test://xmp/bib.xml\")//last return $l/.."),
      query ("root.xq", "count(doc(\"test://xmp/bib.xml\")/..)")});
    assertEquals (m_errors, "0 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("xq-query-00000: The ancestor axis is not supported.") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("xq-query-00000: The parent axis is not supported.") >= 0);
    assertEquals (m_errors, -1, m_errors.indexOf ("AssertionError"));
  }

  /**
   * As in a file without declarations, the sample elements have no in-scope prefixes.
   */
  public void testInScopePrefixes () throws IOException
  {
    run (new String [] {
      query ("prefixes.xq", "for $b in doc(\"test://xmp/bib.xml\")/bib/book"
             + " return (count(get-in-scope-prefixes($b)), string($b/@year))")});
    assertEquals (m_errors, "0 1994 0 1992 0 2000 0 1999 \n", m_output);
  }

  /**
   * The top element's parent is the document node: the step is refused like the other reverse
   * steps instead of selecting nothing. A path plans it as an ancestor step.
   */
  public void testParentOfTopElementIsRefused () throws IOException
  {
    run (new String [] {
      "-error",
      query ("top.xq", "count(doc(\"test://xmp/bib.xml\")/bib/..)"),
      query ("bound.xq", "for $b in doc(\"test://xmp/bib.xml\")/bib return $b/..")});
    assertEquals (m_errors, "", m_output);
    assertTrue (m_errors, m_errors.indexOf ("xq-query-00000: The ancestor axis is not supported.") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("xq-query-00000: The parent axis is not supported.") >= 0);
  }

  /**
   * A path from the root of a loop variable's document is read afresh on every pass, whether the
   * root is taken by root($l) or by a root() step, over the sample data and over a file.
   */
  public void testRootPathsInLoopPasses () throws IOException
  {
    String file = document ("b.xml", "<bib><book><price>65</price><last>A</last></book>"
                            + "<book><price>30</price><last>B</last></book></bib>");
    run (new String [] {
      query ("title.xq", "for $l in doc(\"test://xmp/bib.xml\")//last"
             + " return count(root($l)//book[price > 50]/title)"),
      query ("first.xq", "for $l in doc(\"test://xmp/bib.xml\")//last"
             + " return count(root($l)/bib/book[1])"),
      query ("step.xq", "for $l in " + file + "//last return count($l/root()//book[price > 50])")});
    assertEquals (m_errors, "3 3 3 3 3 3 \n1 1 1 1 1 1 \n1 1 \n", m_output);
  }

  /**
   * The root of a root is that root, over the sample data and over a constructed element.
   */
  public void testRootOfRoot () throws IOException
  {
    run (new String [] {
      query ("sample.xq", "for $l in doc(\"test://xmp/bib.xml\")//last return count(root(root($l))/bib)"),
      query ("element.xq", "count(root(root(<a><b/></a>/b))/b)")});
    assertEquals (m_errors, "1 1 1 1 1 1 \n1 \n", m_output);
  }

  /**
   * A root path with a predicate that ends in an atomic step is read afresh on every loop pass too.
   */
  public void testRootPathToAtomicStepInLoopPasses () throws IOException
  {
    run (new String [] {
      query ("atomic.xq", "for $t in doc(\"test://xmp/bib.xml\")//title"
             + " return root($t)/bib/book[1]/@year/string()")});
    assertEquals (m_errors, "1994 1994 1994 1994 \n", m_output);
  }

  /**
   * Over nested sections a child step from a loop variable takes each section's own children,
   * not those of the sections nested in it, in the sample data as in a file.
   */
  public void testChildStepsOverNestedSections () throws IOException
  {
    String file = document ("n.xml", "<book><section><title>A</title><section><title>B</title>"
                            + "</section></section></book>");
    String books = "for $s in doc(\"test://xmp/books.xml\")//section return ";
    run (new String [] {
      query ("count.xq", books + "(count($s/title), count($s/*))"),
      query ("text.xq", books + "<t>{$s/title/text()}</t>"),
      query ("file.xq", "for $s in " + file + "//section return count($s/title)")});
    assertEquals (m_errors, "1 1 1 3 1 1 1 1 \n<t>Syntax For Data Model</t>\n<t>XML</t>\n"
                  + "<t>Basic Syntax</t>\n<t>XML and Semistructured Data</t>\n1 1 \n", m_output);
  }

  /**
   * Over nested sections in a file, descendant steps and paths of child steps from a loop variable
   * take each section's own nodes, those of the sections nested in it included, and no others.
   */
  public void testDescendantStepsOverNestedSections () throws IOException
  {
    String file = document ("s.xml", "<book><section><title>A</title><section><title>B</title>"
                            + "<section><title>C</title></section></section></section>"
                            + "<section><title>D</title></section></book>");
    String loop = "for $s in " + file + "//section return ";
    run (new String [] {
      query ("count.xq", loop + "(count($s//title), count($s/descendant::title), count($s/section/title))"),
      query ("copy.xq", loop + "count(<t>{$s//title}</t>/title)")});
    assertEquals (m_errors, "3 3 1 2 2 1 1 1 0 1 1 0 \n3 2 1 1 \n", m_output);
  }

  /**
   * Over nested sections in a file, the values, copies and text of a path of child steps from a
   * loop variable are those of the section's own nodes, even after deeper nodes the steps match.
   */
  public void testChildStepValuesOverNestedSections () throws IOException
  {
    String file = document ("v.xml", "<book><section><title>A</title><section><section>"
                            + "<title>C</title></section><title>B</title></section></section></book>");
    String loop = "for $s in " + file + "//section return ";
    run (new String [] {
      query ("join.xq", loop + "string-join($s/section/title, \",\")"),
      query ("copy.xq", loop + "<r>{$s/section/title}</r>"),
      query ("text.xq", loop + "<r>{$s/section/title/text()}</r>")});
    assertEquals (m_errors, "B C  \n<r>\n  <title>B</title>\n</r>\n<r>\n  <title>C</title>\n</r>\n<r/>\n"
                  + "<r>B</r>\n<r>C</r>\n<r/>\n", m_output);
  }
}
