/*
 * Checks XQuery update expressions (insert at each position, delete, replace, replace value of,
 * rename) against a document file, and checks that transform leaves that file unchanged. Each test
 * writes its document with document and hands one or more query files to a single run call. It
 * then compares m_output and the file text that read returns, passing m_errors as the assertion
 * message so engine errors show on failure. The number expected per update query matches the
 * updates it makes: two elements with two updates each give "4".
 */
package com.drabenix.tools.xquery;

import java.io.File;
import java.io.IOException;

/**
 * Node updates (insert, delete, replace, rename), transforms and the XQuery flagger, run on
 * documents in files written by the test.
 */
public class UpdateTest extends QueryTestCase
{
  public void testInsertPositions () throws IOException
  {
    String d = document ("d.xml", "<a><b>1</b><c/></a>");
    run (new String [] {
      query ("1.xq", "insert <x/> into " + d + "/a"),
      query ("2.xq", "insert <f/> as first into " + d + "/a"),
      query ("3.xq", "insert <p/> before " + d + "/a/c"),
      query ("4.xq", "insert (<q/>, <r/>) after " + d + "/a/b"),
      query ("5.xq", "insert attribute k {5} into " + d + "/a/b")});
    assertEquals (m_errors, "1 \n1 \n1 \n1 \n1 \n", m_output);
    // Queries run in order, so later inserts see earlier ones: x goes last, f goes first, p lands
    // between the new r and c, q and r follow b, and k is added to b.
    assertEquals ("<a><f/><b k=\"5\">1</b><q/><r/><p/><c/><x/></a>", read ("d.xml"));
  }

  public void testInsertBeforeAndAfterOneNode () throws IOException
  {
    String d = document ("d.xml", "<a><b/><c/></a>");
    run (new String [] {
      query ("1.xq", "(insert <y/> after " + d + "/a/b, insert <x/> before " + d + "/a/b)")});
    // The after insert is written first, yet y still follows b and x precedes it, because
    // positions are relative to the target b and not to the order of the updates.
    assertEquals (m_errors, "2 \n", m_output);
    assertEquals ("<a><x/><b/><y/><c/></a>", read ("d.xml"));
  }

  public void testDeleteReplaceRename () throws IOException
  {
    String d = document ("d.xml", "<a><b id=\"1\">1</b><c/><e/></a>");
    run (new String [] {
      query ("1.xq", "delete " + d + "/a/e"),
      query ("2.xq", "replace " + d + "/a/c with <n/>"),
      query ("3.xq", "replace value of " + d + "/a/b/@id with 'z'"),
      query ("4.xq", "rename " + d + "/a/b as xs:QName('r')")});
    assertEquals (m_errors, "1 \n1 \n1 \n1 \n", m_output);
    assertEquals ("<a><r id=\"z\">1</r><n/></a>", read ("d.xml"));
  }

  public void testForReturnsChainedUpdates () throws IOException
  {
    String d = document ("d.xml", "<a><b>1</b><c>2</c></a>");
    run (new String [] {
      query ("1.xq", "for $x in " + d + "/a/* return (delete $x/text(), rename $x as w)")});
    // Two children with a text delete and a rename each give 4 updates, and both children end as
    // empty w elements.
    assertEquals (m_errors, "4 \n", m_output);
    assertEquals ("<a><w/><w/></a>", read ("d.xml"));
  }

  public void testTransformLeavesSourceAlone () throws IOException
  {
    String d = document ("d.xml", "<a><b>1</b><c/></a>");
    run (new String [] {
      query ("1.xq", "transform { for $x in " + d + "/a return (replace value of $x/b with 'v', insert <n/> into $x/c) }"),
      query ("2.xq", "transform { for $x in <a><b/></a> return rename $x/b as z }")});
    // The copies are printed indented while the file keeps its text; the second transform renames
    // inside a constructed node, which a plain update rejects with XUDY0014.
    assertEquals (m_errors, "<a>\n  <b>v</b>\n  <c>\n    <n/>\n  </c>\n</a>\n<a>\n  <z/>\n</a>\n", m_output);
    assertEquals ("<a><b>1</b><c/></a>", read ("d.xml"));
  }

  public void testReplaceValueWithComputedNumberIsCanonical () throws IOException
  {
    String d = document ("d.xml", "<a><b n=\"1\"><p>12.50</p></b><b><p>24.00</p></b></a>");
    String f = "for $p in " + d + "/a/b/p return replace value of $p with xs:decimal($p) * 2";
    run (new String [] {
      query ("1.xq", "transform { " + f + " }"),
      query ("2.xq", f),
      query ("3.xq", "replace value of " + d + "/a/b[1]/@n with 11e0")});
    // 12.50 × 2 gives the decimal 25.00 and 24.00 × 2 gives 48.00, written in canonical form as 25
    // and 48; the double 11e0 becomes the attribute value 11.
    assertEquals (m_errors, "<p>25</p>\n<p>48</p>\n2 \n1 \n", m_output);
    assertEquals ("<a><b n=\"11\"><p>25</p></b><b><p>48</p></b></a>", read ("d.xml"));
  }

  public void testReplaceValueOfElementWithNodeTakesItsValue () throws IOException
  {
    String d = document ("d.xml", "<a><b y=\"1999\"><p>12.50</p><c>3</c></b><b><p>1</p><c>4</c></b></a>");
    run (new String [] {
      query ("1.xq", "for $b in " + d + "/a/b[1] return replace value of $b/p with $b/@y"),
      query ("2.xq", "for $b in " + d + "/a/b[2] return replace value of $b/p with $b/c")});
    assertEquals (m_errors, "1 \n1 \n", m_output);
    // The attribute node y gives its string 1999, and the element c gives its value 4.
    assertEquals ("<a><b y=\"1999\"><p>1999</p><c>3</c></b><b><p>4</p><c>4</c></b></a>", read ("d.xml"));
  }

  public void testReplaceValueDropsAttributesOfOldChildren () throws IOException
  {
    String d = document ("d.xml", "<a><b n=\"1\"><p k=\"2\">x</p></b></a>");
    run (new String [] {
      query ("1.xq", "replace value of " + d + "/a/b with 'v'")});
    assertEquals (m_errors, "1 \n", m_output);
    // The old child p goes with its attribute k, while b's own n stays.
    assertEquals ("<a><b n=\"1\">v</b></a>", read ("d.xml"));
  }

  public void testInvalidTargets () throws IOException
  {
    String d = document ("d.xml", "<a><b id=\"1\"/></a>");
    run (new String [] {"-error",
      query ("1.xq", "delete " + d),
      query ("2.xq", "insert <x/> into <a/>"),
      query ("3.xq", "insert attribute id {5} into " + d + "/a/b")});
    // The three queries fail for a document node as delete target, a constructed node as insert
    // target and a duplicate attribute; the file must come through unchanged.
    assertTrue (m_errors, m_errors.indexOf ("XUTY0008: The target " + d + " is not a valid target") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("XUDY0014: The target <a/> is a constructed node") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("XUDY0021: The attribute id is already present on the element b") >= 0);
    assertEquals ("0 \n", m_output);
    assertEquals ("<a><b id=\"1\"/></a>", read ("d.xml"));
  }

  public void testFlaggerRejectsDocumentStatement () throws IOException
  {
    document ("d.xml", "<a/>");
    String uri = "\"file://" + new File (m_directory, "d.xml").getPath () + "\"";
    run (new String [] {"-error",
      query ("1.xq", "declare xquery-flagger \"true\"; delete document " + uri)});
    assertTrue (m_errors, m_errors.indexOf ("xq-query-00017: XQuery flagger: delete document is not a standard XQuery feature.") >= 0);
    // Under the flagger, delete document is reported as non-standard, and the file must still
    // exist afterwards.
    assertTrue (new File (m_directory, "d.xml").exists ());
  }
}
