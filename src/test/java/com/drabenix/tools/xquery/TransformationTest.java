/*
 * Runs query files through the inherited test helpers and checks the printed results. It covers
 * two features: a stylesheet declared as the outbound transformation of a query's result, and
 * transform expressions whose updates act on copies. Each test writes its stylesheets, documents
 * and queries, hands the query paths to run, and compares m_output with the expected text.
 * m_errors is passed as the assertion message, so a failure shows what the run reported. Tests
 * that read a document back afterwards check that a transform left the file itself unchanged.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * An XSLT stylesheet applied to the query's result, and transform expressions.
 */
public class TransformationTest extends QueryTestCase
{
  /**
   * Multiplies each b element's value by ten inside one out element, so b values 1 and 2 become v
   * 10 and v 20.
   */
  private static final String STYLESHEET =
    "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
    + "<xsl:template match=\"/\"><out><xsl:for-each select=\"//b\">"
    + "<v><xsl:value-of select=\". * 10\"/></v></xsl:for-each></out></xsl:template>"
    + "</xsl:stylesheet>";

  /**
   * The same stylesheet is named once by the declare outbound-transformation form and once by the
   * tig:outbound-transformation option, and both must transform their result; plain.xq has no
   * declaration and must print its element as built.
   */
  public void testOutboundTransformation () throws IOException
  {
    String xsl = "file://" + query ("t.xsl", STYLESHEET);
    run (new String [] {
      query ("declared.xq",
             "declare outbound-transformation \"" + xsl + "\"; <a><b>1</b><b>2</b></a>"),
      query ("option.xq",
             "declare option tig:outbound-transformation \"" + xsl + "\"; <a><b>3</b></a>"),
      query ("plain.xq", "<a><b>4</b></a>")});
    // Results appear in the order the files are passed to run. The third block is untransformed,
    // so a declaration in one query file must not carry over to the next.
    assertEquals (m_errors,
                  "<out>\n  <v>10</v>\n  <v>20</v>\n</out>\n<out>\n  <v>30</v>\n</out>\n"
                  + "<a>\n  <b>4</b>\n</a>\n",
                  m_output);
  }

  /**
   * An HTML output method puts no xmlns="" on the root nor on elements built by other templates.
   */
  public void testHtmlOutboundTransformation () throws IOException
  {
    String xsl = "file://" + query ("h.xsl",
      "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"html\"/>"
      + "<xsl:template match=\"/\"><out><xsl:apply-templates select=\"//b\"/></out></xsl:template>"
      + "<xsl:template match=\"b\"><v><xsl:value-of select=\".\"/></v></xsl:template></xsl:stylesheet>");
    run (new String [] {query ("html.xq", "declare outbound-transformation \"" + xsl + "\"; <a><b>1</b><b>2</b></a>")});
    assertEquals (m_errors, "<out>\n  <v>1</v>\n  <v>2</v>\n</out>\n", m_output);
  }

  /**
   * An XML output method declares a literal result element's namespace once.
   */
  public void testNamespaceOfOutboundTransformation () throws IOException
  {
    // The prefix c is bound only on the stylesheet's root, yet the expected output still declares
    // urn:c on the c:out element it writes.
    String xsl = "file://" + query ("n.xsl",
      "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:c=\"urn:c\">"
      + "<xsl:output method=\"xml\"/><xsl:template match=\"/\"><c:out/></xsl:template></xsl:stylesheet>");
    run (new String [] {query ("ns.xq", "declare outbound-transformation \"" + xsl + "\"; <a/>")});
    assertEquals (m_errors, "<c:out xmlns:c=\"urn:c\"/>\n", m_output);
  }

  /**
   * A declared stylesheet that does not exist must yield the FOER0000 message and no text
   * containing Exception. The next query must still run, so the output holds only its 2.
   */
  public void testMissingStylesheet () throws IOException
  {
    run (new String [] {"-error",
      query ("missing.xq", "declare outbound-transformation \"file://" + m_directory.getPath ()
             + "/nosuch.xsl\"; <a/>"),
      query ("next.xq", "1 + 1")});
    assertTrue (m_errors, m_errors.indexOf ("FOER0000: The transformation could not be compiled.") >= 0);
    assertEquals (-1, m_errors.indexOf ("Exception"));
    assertEquals ("2 \n", m_output);
  }

  /**
   * The two updates are listed against document order, replacing the third i before deleting the
   * first. Both must apply to the copy, giving 2 and three, whether the source is a constructed
   * list or l.xml read through doc.
   */
  public void testUpdatesOutOfDocumentOrder () throws IOException
  {
    // This shared tail closes the transform's brace, so each query supplies only the opening and
    // the for source.
    String updates = " return (replace value of $x/i[3] with 'three', delete $x/i[1]) }";
    String list = query ("l.xml", "<list><i>1</i><i>2</i><i>3</i></list>");
    run (new String [] {
      query ("1.xq", "transform { for $x in <list><i>1</i><i>2</i><i>3</i></list>" + updates),
      query ("2.xq", "transform { for $x in doc(\"file://" + list + "\")/list" + updates)});
    assertEquals (m_errors, "<list>\n  <i>2</i>\n  <i>three</i>\n</list>\n"
                  + "<list>\n  <i>2</i>\n  <i>three</i>\n</list>\n", m_output);
  }

  /**
   * Each item of the for sequence is copied and updated on its own, so two identical a elements
   * each lose their c.
   */
  public void testSeveralItems () throws IOException
  {
    run (new String [] {query ("several.xq",
      "transform { for $x in (<a><b/><c/></a>, <a><b/><c/></a>) return delete $x/c }")});
    assertEquals (m_errors, "<a>\n  <b/>\n</a>\n<a>\n  <b/>\n</a>\n", m_output);
  }

  public void testTransformForReturnsIf () throws IOException
  {
    // The second a takes the delete branch and the first takes the else branch. Expected output:
    // both.xq prints the first p as 0 and the second a with p 2; empty.xq leaves that first a as
    // it was.
    String r = "transform { for $x in " + document ("r.xml", "<r><a><p>1</p></a><a><n/><p>2</p></a></r>")
      + "/r/a return if ($x/n) then delete $x/n else ";
    run (new String [] {"-error", query ("both.xq", r + "replace value of $x/p with 0 }"),
      query ("empty.xq", r + "() }")});
    assertEquals (m_errors, "<a>\n  <p>0</p>\n</a>\n<a>\n  <p>2</p>\n</a>\n<a>\n  <p>2</p>\n</a>\n", m_output);
    // The file must still hold exactly the text it was written with, so no transform wrote its
    // copy back.
    assertEquals ("<r><a><p>1</p></a><a><n/><p>2</p></a></r>", read ("r.xml"));
  }

  public void testTransformBoundToVariable () throws IOException
  {
    // The bound transform counts as one item, the copied r, and $c/a reaches into that copy, which
    // has lost b.
    run (new String [] {query ("bound.xq", "let $c := transform { for $x in "
      + document ("r.xml", "<r><a>1</a><b>2</b></r>") + "/r return delete $x/b } return (count($c), $c/a)")});
    assertEquals (m_errors, "1 \n<a>1</a>\n", m_output);
  }

  public void testTransformOfDocumentInsideFor () throws IOException
  {
    // One delete transform is used as a path base, as a for source, bound by let, and repeated in
    // a loop. Each use must start from the unchanged catalog, so loop.xq prints 2 in both rounds,
    // not 2 then 1.
    String source = " in " + document ("c.xml",
      "<catalog><item sku=\"A1\"/><item sku=\"B2\"/><item sku=\"C3\"/></catalog>") + "/catalog return ";
    String delete = "transform { for $c" + source + "delete $c/item[1] }";
    String skus = "/item return string($e/@sku)";
    run (new String [] {
      query ("path.xq", "for $e in (" + delete + ")" + skus),
      query ("for.xq", "for $t in " + delete + " return 1"),
      query ("let.xq", "let $t := " + delete + " for $e in $t" + skus),
      query ("replace.xq", "for $e in (transform { for $c" + source
             + "replace value of $c/item[1]/@sku with 'Z' })" + skus),
      query ("insert.xq", "for $e in (transform { for $c" + source + "insert <item sku='D4'/> into $c })"
             + skus),
      query ("loop.xq", "for $t in (1, 2) return count((" + delete + ")/item)")});
    // Traced per query: the delete leaves B2 C3; for.xq prints one 1 because the transform gives
    // one catalog; the replace gives Z B2 C3; the insert appends D4.
    assertEquals (m_errors, "B2 C3 \n1 \nB2 C3 \nZ B2 C3 \nA1 B2 C3 D4 \n2 2 \n", m_output);
  }

  /**
   * Each loop round must update a fresh copy of the document. Deleting item 1 gives B2 C3 twice,
   * and replacing item 2 gives A1 R C3 twice, never a copy already changed by the first round.
   */
  public void testTransformOfDocumentInLoopUpdatesItsTarget () throws IOException
  {
    String source = " in " + document ("c.xml",
      "<catalog><item sku=\"A1\"/><item sku=\"B2\"/><item sku=\"C3\"/></catalog>") + "/catalog return ";
    run (new String [] {
      query ("delete.xq", "for $t in (1, 2) return (transform { for $c" + source
             + "delete $c/item[1] })/item/string(@sku)"),
      query ("replace.xq", "for $t in (1, 2) return (transform { for $c" + source
             + "replace $c/item[2] with <item sku='R'/> })/item/string(@sku)")});
    assertEquals (m_errors, "B2 C3 B2 C3 \nA1 R C3 A1 R C3 \n", m_output);
  }

  /**
   * Inserts in a loop also start from the single original item each round. into appends Z after
   * A1, before puts Z ahead of it, and no round shows a second Z.
   */
  public void testTransformOfDocumentInLoopInsertsEachTime () throws IOException
  {
    String source = " in " + document ("c.xml", "<catalog><item sku=\"A1\"/></catalog>") + "/catalog return ";
    run (new String [] {
      query ("into.xq", "for $t in (1, 2) return (transform { for $c" + source
             + "insert <item sku='Z'/> into $c })/item/string(@sku)"),
      query ("before.xq", "for $t in (1, 2) return (transform { for $c" + source
             + "insert <item sku='Z'/> before $c/item[1] })/item/string(@sku)")});
    assertEquals (m_errors, "A1 Z A1 Z \nZ A1 Z A1 \n", m_output);
  }

  public void testTransformOfConstructedSourceInLoop () throws IOException
  {
    // A constructed source inside a loop is built again each round, so both rounds print only B2.
    run (new String [] {query ("loop.xq", "for $t in (1, 2) return (transform { for $c in "
      + "<catalog><item sku='A1'/><item sku='B2'/></catalog> return delete $c/item[1] })/item/string(@sku)")});
    assertEquals (m_errors, "B2 B2 \n", m_output);
  }

  public void testTransformAsReturnOfFor () throws IOException
  {
    // The transform runs once per bound book. The second book loses its only child, a, and prints
    // as an empty element.
    run (new String [] {query ("return.xq", "for $b in " + document ("b.xml",
      "<bib><book id='1'><a/><t/></book><book id='2'><a/></book></bib>")
      + "/bib/book return transform { for $c in $b return delete $c/a }")});
    assertEquals (m_errors, "<book id=\"1\">\n  <t/>\n</book>\n<book id=\"2\"/>\n", m_output);
  }

  public void testTransformOfDocumentAtComputedURI () throws IOException
  {
    String uri = "file://" + query ("o.xml", "<order cust=\"c1\"><item/></order>");
    // The doc URI reaches the transform through a variable instead of a literal, and the copy must
    // still be loaded and get cust X.
    run (new String [] {query ("computed.xq", "let $u := \"" + uri + "\" return transform { for $x in "
      + "doc($u)/order return replace value of $x/@cust with 'X' }")});
    assertEquals (m_errors, "<order cust=\"X\">\n  <item/>\n</order>\n", m_output);
  }

  public void testTransformOfEachCollectionMember () throws IOException
  {
    query ("o1.xml", "<o c=\"x\"><i/></o>");
    query ("o2.xml", "<o c=\"x\"><i/></o>");
    // Each member's copy is wrapped in a c element so the path /o/@c can reach it. The expected X
    // X allows exactly the two documents written here to match the pattern.
    run (new String [] {query ("members.xq", "for $o in collection(\"file://" + m_directory.getPath ()
      + "/*.xml\")/o return string(<c>{transform { for $x in $o return replace value of $x/@c with "
      + "upper-case($x/@c) }}</c>/o/@c)")});
    assertEquals (m_errors, "X X \n", m_output);
  }

  public void testLetInTransform () throws IOException
  {
    String let = "transform { let $b := " + document ("r.xml", "<r><a/><a/></r>") + "/r return ";
    // let can bind the transform's source as for does. value.xq counts one a left in the copy.
    // two.xq applies an insert and a delete together, giving n followed by the remaining a.
    run (new String [] {
      query ("value.xq", "let $t := " + let + "delete $b/a[1] } return count($t/a)"),
      query ("two.xq", let + "(insert <n/> as first into $b, delete $b/a[1]) }")});
    assertEquals (m_errors, "1 \n<r>\n  <n/>\n  <a/>\n</r>\n", m_output);
  }

  public void testLetInTransformFor () throws IOException
  {
    // The let binds p separately for each a, so doubling gives 2 and 4.
    run (new String [] {query ("for.xq", "transform { for $x in " + document ("p.xml",
      "<r><a><p>1</p></a><a><p>2</p></a></r>") + "/r/a let $p := $x/p return replace value of $p with $p * 2 }")});
    assertEquals (m_errors, "<a>\n  <p>2</p>\n</a>\n<a>\n  <p>4</p>\n</a>\n", m_output);
  }

  public void testLetInTransformOfFunction () throws IOException
  {
    // A let-bound source inside a function body must still be copied, leaving only the second a's
    // text, 2.
    run (new String [] {"-error", query ("f.xq", "declare function local:f() as element()* { transform { let $l := "
      + document ("r.xml", "<r><a>1</a><a>2</a></r>") + "/r return delete $l/a[1] } }; local:f()/a/string()")});
    assertEquals (m_errors, "2 \n", m_output);
  }

  public void testLetAndWhereInTransformFor () throws IOException
  {
    // where keeps only the a whose p exceeds 1, so a single copied a is printed with p set to 0,
    // and p.xml is read back unchanged.
    run (new String [] {"-error", query ("where.xq", "transform { for $x in " + document ("p.xml",
      "<r><a><p>1</p></a><a><p>2</p></a></r>") + "/r/a let $p := $x/p where $p > 1 return replace value of $p with 0 }")});
    assertEquals (m_errors, "<a>\n  <p>0</p>\n</a>\n", m_output);
    assertEquals ("<r><a><p>1</p></a><a><p>2</p></a></r>", read ("p.xml"));
  }

  public void testTransformTypedAsItsItems () throws IOException
  {
    // The declared element()* return type must accept the transform's result, one a without x.
    run (new String [] {"-error", query ("typed.xq", "declare function local:f($b as element()) as element()* "
      + "{ transform { for $c in $b return delete $c/x } }; local:f(<a><x/><y/></a>)")});
    assertEquals (m_errors, "<a>\n  <y/>\n</a>\n", m_output);
  }
}
