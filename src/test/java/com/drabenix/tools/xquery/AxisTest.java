package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The self axis over a file document: the document is one item, and a self step below the root
 * selects only the node it stands on.
 */
public class AxisTest extends QueryTestCase
{
  public void testSelfAxis () throws IOException
  {
    String doc = document ("d.xml", "<r><a><b>t1</b></a><a><b>t2</b></a></r>");
    run (new String [] {
      query ("self.xq", "count(" + doc + "/self::node()), count(" + doc + "/r/self::node()), "
             + doc + "/r/self::node()/a/b/string()")});
    // The document and r each count 1, and the self step on r keeps both a/b strings.
    assertEquals (m_errors, "1 1 t1 t2 \n", m_output);
  }

  /**
   * self::node() as the last step after other steps takes the nodes those steps lead to.
   */
  public void testSelfNodeAsLastStep () throws IOException
  {
    String doc = document ("d.xml", "<r><b><t>1</t></b><b><t>2</t></b></r>");
    run (new String [] {
      query ("last.xq", "<x><y>1</y></x>/y/self::node(), for $b in " + doc + "//b return $b/t/self::node()")});
    assertEquals (m_errors, "<y>1</y>\n<t>1</t>\n<t>2</t>\n", m_output);
  }

  /**
   * A typeswitch over a path from a document tests every case against all the path's items.
   */
  public void testTypeswitchOverPath () throws IOException
  {
    String doc = document ("d.xml", "<r><a x=\"1\"><b>t1</b></a><a><b>t2</b></a></r>");
    String cases = " case xs:string return \"s\" case element() return \"e\""
                   + " case text()+ return \"t\" default return \"d\"";
    run (new String [] {
      query ("switch.xq", "let $d := " + doc + " return (typeswitch ($d/r/a)" + cases
             + ", typeswitch ($d//b/text())" + cases + ", typeswitch ($d/r/a[@x])" + cases + ")")});
    // Two a elements do not match the single element() case and fall to default "d". The two b
    // texts match text()+ as "t". The one a with @x matches element() as "e".
    assertEquals (m_errors, "d t e \n", m_output);
  }

  /**
   * A self step on a document keeps it only for a node() test, as a document is no element and
   * no text; a child step after self::* finds nothing, one after self::node() the root element.
   */
  public void testSelfAxisOnDocument () throws IOException
  {
    String doc = document ("d.xml", "<r><r>1</r></r>");
    run (new String [] {
      query ("docself.xq", "count(" + doc + "/self::element()), count(" + doc + "/self::r), count("
             + doc + "/self::text()), count(" + doc + "/self::node()), count(" + doc + "/r/self::r), count("
             + doc + "/self::*/r), count(" + doc + "/self::node()/r)")});
    assertEquals (m_errors, "0 0 0 1 1 0 1 \n", m_output);
  }

  /**
   * A step filtered by a self step keeps its string value, whichever filter states and sequences
   * the paths take.
   */
  public void testStringOfSelfFilteredStep () throws IOException
  {
    String doc = document ("d.xml", "<r><t><n>x</n><b>B</b></t><t><n>y</n><b>A</b></t></r>");
    run (new String [] {query ("any.xq", doc + "//*[self::b]/string()")});
    assertEquals (m_errors, "B A \n", m_output);
    // The same filter, run unoptimized with -opt 0, must give the same strings.
    run (new String [] {"-opt", "0", query ("child.xq", doc + "/r/t/*[self::b]/string()")});
    assertEquals (m_errors, "B A \n", m_output);
  }

  /**
   * self::node() as the only step on a document, a file's or a constructed one, takes the
   * document itself, also unoptimized.
   */
  public void testSelfNodeOfDocument () throws IOException
  {
    String doc = document ("d.xml", "<r/>");
    run (new String [] {"-opt", "0",
      query ("docnode.xq", "count(" + doc + "/self::node()), count(document{<x/>}/self::node()), "
             + doc + "/self::node()")});
    assertEquals (m_errors, "1 1 \n<r/>\n", m_output);
  }

  /**
   * A node() step takes an element's children and descendants, not its namespace declarations.
   */
  public void testNodeStepSkipsNamespaces () throws IOException
  {
    String doc = document ("lib.xml", "<l xmlns:q=\"urn:q\"><!--c--><?p x?><b/></l>");
    run (new String [] {
      query ("node.xq", "count(" + doc + "/l/node()), count(" + doc + "//node()), " + doc + "/l/node()")});
    // l has 3 child nodes: the comment, the PI and b. //node() adds l itself for 4. The xmlns:q
    // declaration is not counted.
    assertEquals (m_errors, "3 4 \n<!--c-->\n<?p x?>\n<b/>\n", m_output);
  }

  /**
   * string() of a path to comments or PIs takes their text, as data() does.
   */
  public void testStringOfCommentAndPI () throws IOException
  {
    String doc = document ("lib.xml", "<l><!--c--><?p x?><b/></l>");
    run (new String [] {
      query ("string.xq", "string(" + doc + "//comment()), string(" + doc + "//processing-instruction())")});
    assertEquals (m_errors, "c x \n", m_output);
  }

  /**
   * The following, preceding and sibling axes are reported as unsupported, as the parent axis is.
   */
  public void testUnsupportedAxes () throws IOException
  {
    String doc = document ("d.xml", "<r><b/><b/></r>");
    String [] axes = {"following-sibling", "preceding-sibling", "following", "preceding"};
    for (int ii = 0; ii < axes.length; ++ii)
    {
      run (new String [] {query ("axis.xq", doc + "//b/" + axes [ii] + "::b")});
      // The message follows a prefix, so it is found past index 0.
      assertTrue (m_errors, m_errors.indexOf ("xq-query-00000: The " + axes [ii] + " axis is not supported.") > 0);
    }
  }

  /**
   * descendant-or-self::node() on a document takes the document and its root element as two
   * items, a file's document as a constructed one.
   */
  public void testDescendantOrSelfOfDocument () throws IOException
  {
    String doc = document ("d.xml", "<r><a>t</a></r>");
    run (new String [] {
      query ("dos.xq", "count(" + doc + "/descendant-or-self::node()), count(document{<r><a>t</a></r>}"
             + "/descendant-or-self::node()), for $n in " + doc + "/descendant-or-self::node() return name($n)")});
    // The count of 4 is the document, r, a and the text node. The document and the text have empty
    // names, which gives the double spaces.
    assertEquals (m_errors, "4 4  r a  \n", m_output);
  }
}
