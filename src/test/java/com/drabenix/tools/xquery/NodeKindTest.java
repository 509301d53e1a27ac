package com.drabenix.tools.xquery;

import java.io.File;
import java.io.IOException;

/**
 * Steps select and atomize each node kind of a document and of a constructed element.
 */
public class NodeKindTest extends QueryTestCase
{
  /**
   * Writes the test document and returns a doc() call on it.
   */
  private String document () throws IOException
  {
    // a has five children in this order: text "hello", comment "c", processing instruction "p",
    // element b, text "t". b holds attribute y and text "x".
    String path = query ("d.xml", "<a>hello<!--c--><?p d?><b y=\"2\">x</b>t</a>");
    return "doc(\"" + new File (path).toURI () + "\")";
  }

  public void testCommentAndProcessingInstructionStrings () throws IOException
  {
    String doc = document ();
    run (new String [] {
      query ("c.xq", doc + "/a/comment()/string()"),
      query ("p.xq", doc + "/a/processing-instruction()/string()")});
    // Each query's atomic items are printed with a trailing space, and each query ends its line,
    // hence "c \nd \n".
    assertEquals ("c \nd \n", m_output);
  }

  public void testTextReachedThroughNode () throws IOException
  {
    run (new String [] {
      query ("t.xq", "for $n in " + document () + "/a/node() return $n instance of text()")});
    // One result for each of a's five children, in document order: only the first and last are
    // texts.
    assertEquals ("true false false false true \n", m_output);
  }

  public void testDescendantNodesLeaveOutTheDocument () throws IOException
  {
    String doc = document ();
    run (new String [] {
      query ("n.xq", "count(" + doc + "//node())"),
      query ("s.xq", doc + "//node()/string()")});
    // Seven nodes: a, hello, c, p, b, x and t. The attribute and the document node are not
    // counted. a's string is "helloxt" and b's is "x".
    assertEquals ("7 \nhelloxt hello c d x x t \n", m_output);
  }

  public void testChildNodesOfConstructedElement () throws IOException
  {
    run (new String [] {
      query ("e.xq", "(count(<a>hello<b>x</b></a>/node()), <a>hello<b>x</b></a>/node()/string())")});
    // The two children are the text "hello" and the element b.
    assertEquals ("2 hello x \n", m_output);
  }

  /**
   * A document has no text children and a self::text() step on elements takes nothing, while a
   * constructed text is its own self; descendant-or-self::* leaves out the document itself.
   */
  public void testTextOnSelfAxisAndDocumentChildren () throws IOException
  {
    String doc = document ();
    String nested = "doc(\"" + new File (query ("e.xml", "<r><r>1</r></r>")).toURI () + "\")";
    run (new String [] {
      query ("t.xq", "count(" + doc + "/text()), count(" + doc + "/a/self::text()), count(" + doc
             + "/a/b/self::text()), count(" + doc + "//self::text())"),
      query ("s.xq", "count(text{\"x\"}/self::text()), count(text{\"x\"}/text()), count(comment{\"x\"}/self::comment())"),
      query ("d.xq", "count(" + nested + "/descendant-or-self::*/r)")});
    // //self::text() finds hello, x and t. From the outer r, descendant-or-self::* gives both r
    // elements, and only the outer one has an r child, hence 1.
    assertEquals (m_errors, "0 0 0 3 \n1 0 1 \n1 \n", m_output);
  }

  /**
   * Descendant texts and comments of a document and of its element, texts bound to a loop
   * variable are texts on the self axis, and a constructed comment has no comment children.
   */
  public void testDescendantLeavesAndLoopTexts () throws IOException
  {
    String doc = document ();
    run (new String [] {
      query ("d.xq", "count(" + doc + "/descendant::text()), count(" + doc + "/descendant::comment()), count("
             + doc + "/a/descendant::text())"),
      query ("l.xq", "for $t in " + doc + "/a/text() return count($t/self::text())"),
      query ("c.xq", "count(comment{\"x\"}/comment()), count(comment{\"x\"}/self::comment())")});
    // The three descendant texts are hello, x and t. The loop runs over hello and t.
    assertEquals (m_errors, "3 1 3 \n1 1 \n0 1 \n", m_output);
  }

  /**
   * // takes a document's own comments and PIs, self kind tests over node() take the matched nodes
   * themselves, and self::node() over a text is that text.
   */
  public void testDocumentLeavesAndSelfNodes () throws IOException
  {
    // The document node itself holds comment "a" and processing instruction "p" around element r.
    // r holds x, an a element containing comment "c", and y.
    String doc = "doc(\"" + new File (query ("f.xml", "<!--a--><r>x<a><!--c--></a>y</r><?p d?>"))
      .toURI () + "\")";
    run (new String [] {
      query ("k.xq", "count(" + doc + "//comment()), count(" + doc + "//processing-instruction()), count("
             + doc + "//self::comment())"),
      query ("s.xq", "(for $n in " + doc + "/r/node() return (count($n/self::text()), count($n/self::node())), "
             + "for $t in " + doc + "/r/text() return count($t/self::node()), " + doc + "/r/text()/string())")});
    // r/node() gives x, a, y as pairs 1 1, 0 1, 1 1. Both comments, "a" at the top and "c" in a,
    // count for //.
    assertEquals (m_errors, "2 1 2 \n1 1 0 1 1 1 1 1 x y \n", m_output);
  }

  /**
   * A constructed comment or processing instruction atomizes to its content, as one read from a
   * document does.
   */
  public void testConstructedCommentAndProcessingInstructionStrings () throws IOException
  {
    run (new String [] {
      query ("s.xq", "(string(<!--y-->), string(<?p x?>), comment { <!--y--> }, data(<!--z-->), string(comment {\"w\"}))")});
    // A node starts a new line after the atomic items before it, and atomic items after it follow
    // it directly: "<!--y-->z w".
    assertEquals (m_errors, "y x \n<!--y-->z w \n", m_output);
  }

  /**
   * A positional predicate on a text, comment or PI step after // counts in each node holding
   * one, not again in the nodes around it or in the leaf itself.
   */
  public void testPositionalLeafStepAfterDescendants () throws IOException
  {
    String doc = "doc(\"" + new File (query ("p.xml", "<a><?chk done?><b>x</b><c>y</c></a>")).toURI () + "\")";
    run (new String [] {
      query ("p.xq", "count(<a><b>x</b><c>y</c><!--k--></a>//comment()[1]), count(<a><b>x</b><c>y</c></a>//text()[1]), count("
             + doc + "//processing-instruction()[1]), name(" + doc + "//processing-instruction()[1])")});
    // //text()[1] keeps the first text in b and the first in c, which makes two. Each of the other
    // two tests has only one leaf in its tree.
    assertEquals (m_errors, "1 2 1 chk \n", m_output);
  }

  /**
   * A for over a document's element, a constructed attribute and a text node tests each item as
   * its own kind.
   */
  public void testLoopOverMixedNodeKinds () throws IOException
  {
    // This is the inherited two-argument document, not the private one above.
    String f = document ("f.xml", "<catalog><product sku=\"p1\"><title>Saw</title></product></catalog>");
    run (new String [] {query ("kinds.xq", "for $v in (" + f + "//product[1], <a b=\"1\"/>/@b, text{\"t\"}) return"
                               + " ($v instance of element(), $v instance of attribute(), $v instance of text())")});
    // Three results for each of the three items: element, attribute, text.
    assertEquals (m_errors, "true false false false true false false false true \n", m_output);
  }

  /**
   * A computed text node of empty content is the empty sequence, alone or in an element.
   */
  public void testEmptyComputedTextNode () throws IOException
  {
    run (new String [] {query ("t.xq", "(count(text {()}), <a>{text {()}}</a>)")});
    // An element with no content is printed as <a/>.
    assertEquals (m_errors, "0 \n<a/>\n", m_output);
  }
}
