package com.drabenix.tools.xquery;

import java.io.File;
import java.io.IOException;

/**
 * Faults of typeswitch with several case clauses, of the items of a for-bound sequence that mixes
 * nodes with constants, and of file documents: a relative file: URI and a path whose base mixes
 * file nodes with a constant.
 */
public class TypeswitchTest extends QueryTestCase
{
  public void testSecondCaseOnRuntimeAtomicValue () throws IOException
  {
    run (new String [] {
      query ("atomic.xq", "for $i in (0, 1, 2.5) return typeswitch (if ($i) then $i else \"x\")\n"
        + "case xs:integer return \"i\" case xs:string return \"s\" default return \"d\"")});
    // 0 is false and yields "x", a string. 1 is an integer, and 2.5 is a decimal that falls to
    // default.
    assertEquals (m_errors, "s i d \n", m_output);
  }

  public void testSecondCaseOnElement () throws IOException
  {
    run (new String [] {
      query ("element.xq", "typeswitch (<a/>) case text() return \"t\" case element() return \"e\" default return \"d\"")});
    // The element fails the text() case and must still match the second case.
    assertEquals (m_errors, "e \n", m_output);
  }

  public void testRelativeFileUri () throws IOException
  {
    run (new String [] {"-error", query ("relative.xq", "doc(\"file:d.xml\")")});
    // A file: URI with no slash after the scheme fails with FODC0002, and nothing prints.
    assertTrue (m_errors, m_errors.indexOf ("FODC0002: file:d.xml cannot be resolved.") >= 0);
    assertEquals ("", m_output);
  }

  public void testPathOverFileNodesAndConstant () throws IOException
  {
    File document = new File (query ("d.xml", "<r><a><b>1</b></a></r>"));
    run (new String [] {"-error", query ("mixed.xq", "(doc(\"" + document.toURI () + "\")//a, 1)/b")});
    // The path step takes nodes, and the constant 1 makes it fail with XPTY0019.
    assertTrue (m_errors, m_errors.indexOf ("XPTY0019") >= 0);
    assertEquals ("", m_output);
  }

  /**
   * A position-filtered path is re-read from its start by each case test, over a constructed
   * value and over a file document.
   */
  public void testSecondCaseOnPositionFilteredPath () throws IOException
  {
    String doc = document ("d.xml", "<r><a>1</a><a>2</a></r>");
    run (new String [] {
      query ("position.xq", "let $d := <r><a>1</a><a>2</a></r> return (typeswitch ($d/a[2])"
             + " case element(b) return \"b\" case element(a) return string($d/a[2]) default return \"none\","
             + " typeswitch (" + doc + "/r/a[2])"
             + " case element(b) return \"b\" case element(a) return string(" + doc + "/r/a[2]) default return \"none\")")});
    // Both operands are the second a, so each typeswitch prints its text, 2.
    assertEquals (m_errors, "2 2 \n", m_output);
  }

  /**
   * A later case tests again an operand made by a function: positions from index-of, handed on
   * one by one, and a single count.
   */
  public void testLaterCaseOnFunctionResult () throws IOException
  {
    run (new String [] {
      query ("function.xq", "(typeswitch (index-of((1,2,1),2)) case xs:integer return \"one\""
        + " case xs:integer+ return \"many\" default return \"none\","
        + " typeswitch (index-of((1,2,1),1)) case xs:integer return \"one\""
        + " case xs:integer+ return \"many\" default return \"none\","
        + " typeswitch (count((1,2))) case xs:string return \"s\""
        + " case xs:integer+ return \"ints\" default return \"none\")")});
    // index-of 2 in (1,2,1) gives the single position 2. index-of 1 gives positions 1 and 3, which
    // miss xs:integer but match xs:integer+. count gives the integer 2, which skips the xs:string
    // case.
    assertEquals (m_errors, "one many ints \n", m_output);
  }

  /**
   * A case that builds a node hands on its items alone, and the default after it its own.
   */
  public void testConstructingCaseSkipsDefault () throws IOException
  {
    run (new String [] {
      query ("build.xq", "for $v in (<a/>, 1) return typeswitch ($v) case element(a) return <X/> default return $v")});
    // <a/> gives <X/> alone, and 1 goes to default. The node prints before the atomic value with
    // no separator.
    assertEquals (m_errors, "<X/>1 \n", m_output);
  }

  /**
   * A case variable's path over a for variable whose sequence also holds a constant.
   */
  public void testCaseVariablePathOverMixedSequence () throws IOException
  {
    run (new String [] {
      query ("mixed.xq", "for $v in (<a id=\"q\"/>, 2, <a id=\"r\"/>) return typeswitch($v)"
        + " case $e as element() return string($e/@id) default return \"d\"")});
    // The integer 2 goes to default, and both elements give their id.
    assertEquals (m_errors, "q d r \n", m_output);
  }

  /**
   * The atomized item of a for variable whose sequence also holds a constant.
   */
  public void testAtomizedItemOfMixedSequence () throws IOException
  {
    run (new String [] {
      query ("data.xq", "for $v in (<a/>, 41) return typeswitch (data($v)) case xs:integer return 1 default return 0")});
    // data(<a/>) is an untyped atomic value, not an integer, so it gives 0. 41 gives 1.
    assertEquals (m_errors, "0 1 \n", m_output);
  }

  /**
   * The string of each item of a for variable whose sequence mixes a node with a constant: the
   * node is atomized whole, not read node by node.
   */
  public void testStringOfMixedSequenceItem () throws IOException
  {
    run (new String [] {query ("string.xq", "for $v in (<a>3<b>4</b></a>, 41) return string($v)")});
    // The string of <a>3<b>4</b></a> joins its text into 34.
    assertEquals (m_errors, "34 41 \n", m_output);
  }

  /**
   * A function's case variable atomizes its own copy of the operand, so the typeswitch tests the
   * argument itself, an item of a sequence that also holds a constant.
   */
  public void testFunctionCaseVariableOverMixedSequence () throws IOException
  {
    run (new String [] {
      query ("kind.xq", "declare function local:kind($x) { typeswitch ($x) case $i as xs:integer return $i + 1"
        + " default return 0 }; for $v in (<a/>, 41) return local:kind($v)")});
    // <a/> misses the integer case and gives 0, and 41 plus 1 gives 42.
    assertEquals (m_errors, "0 42 \n", m_output);
  }

  /**
   * A case that hands on its variable is re-entered for that variable's next item, in each
   * evaluation, also beside a default that gives a single value.
   */
  public void testCaseVariableInEachEvaluation () throws IOException
  {
    run (new String [] {
      query ("ints.xq", "for $v in (41, 7) return typeswitch ($v) case $i as xs:integer return $i default return 0"),
      query ("mixed.xq", "for $v in (<a/>, 41) return typeswitch ($v) case $i as xs:integer return $i default return 0")});
    // ints.xq takes the case for both items. mixed.xq goes from default to the case between one
    // item and the next.
    assertEquals (m_errors, "41 7 \n0 41 \n", m_output);
  }

  /**
   * A case that gives a sequence is re-entered through the sequence's begin for its next item.
   */
  public void testSequenceCase () throws IOException
  {
    run (new String [] {query ("sequence.xq", "typeswitch (1) case xs:integer return (1,2) default return 3")});
    // Both items of the case's sequence must print.
    assertEquals (m_errors, "1 2 \n", m_output);
  }

  /**
   * A path that a case gives is written whole, with its nodes' children.
   */
  public void testCasePathKeepsContent () throws IOException
  {
    run (new String [] {
      query ("path.xq", "let $v := <a><b>x</b></a> return typeswitch ($v) case element(a) return $v/b default return \"d\""),
      query ("for.xq", "for $n in (<a><b>x</b></a>, <c/>) return typeswitch ($n) case $e as element(a) return $e/b default return \"d\"")});
    // The b path prints with its text. The for query gives <b>x</b> for a and "d" for c.
    assertEquals (m_errors, "<b>x</b>\n<b>x</b>d \n", m_output);
  }

  /**
   * A case variable that is only atomized leaves the typeswitch's operand whole, so the case
   * matches, over constructed elements and over a document's.
   */
  public void testAtomizedCaseVariable () throws IOException
  {
    run (new String [] {
      query ("data.xq", "for $n in (<p>1</p>, <p>2</p>) return typeswitch ($n) case $e as element() return data($e) default return \"x\""),
      query ("doc.xq", "for $n in " + document ("b.xml", "<b><price>6.5</price></b>")
        + "//price return typeswitch ($n) case $e as element(price) return string($e) default return \"x\"")});
    // data of each p gives 1 and 2, and the file's price prints as 6.5.
    assertEquals (m_errors, "1 2 \n6.5 \n", m_output);
  }

  /**
   * A case test over a document's nodes read through a cache leaves each node's name to read, in
   * the case and after an instance of.
   */
  public void testNameAfterCaseTest () throws IOException
  {
    run (new String [] {
      query ("name.xq", "let $b := " + document ("b.xml", "<b><t/><p/></b>") + "/b for $v in ($b/t, $b/p) return"
        + " (typeswitch ($v) case $e as element() return name($e) default return \"?\", $v instance of element(), name($v))")});
    // Each node gives its name in the case, true for instance of, and its name again.
    assertEquals (m_errors, "t true t p true p \n", m_output);
  }

  /**
   * A case variable over one item of a cache that mixes constructed and file nodes reads it in
   * place, whole: an atomized case variable leaves the case test on a node.
   */
  public void testCaseVariableOverMixedCache () throws IOException
  {
    run (new String [] {
      query ("cache.xq", "for $v in (<x>1</x>, " + document ("b.xml", "<b>2</b>") + "/b) return typeswitch ($v)"
        + " case $e as element() return string($e) default return \"o\"")});
    // The constructed x and the file's b both match element().
    assertEquals (m_errors, "1 2 \n", m_output);
  }

  /**
   * A case that the operand's static type does not settle is no static error: its test decides
   * when the query runs.
   */
  public void testCaseUnsettledByStaticType () throws IOException
  {
    run (new String [] {
      query ("mixed.xq", "for $v in (42, <x/>, " + document ("b.xml", "<b/>") + "/b) return typeswitch ($v)"
        + " case $i as xs:integer return $i + 1 case $e as element() return name($e) default return \"o\"")});
    // 42 becomes 43, <x/> gives x, and the file's b gives b.
    assertEquals (m_errors, "43 x b \n", m_output);
  }

  /**
   * An atomized case variable whose case the operand's static type does not settle leaves the
   * operand whole for the other cases' tests.
   */
  public void testAtomizedUnsettledCaseVariable () throws IOException
  {
    run (new String [] {
      query ("param.xq", "declare function local:s($n as node()) as xs:string { typeswitch ($n) case $a as attribute()"
        + " return string($a) case $e as element() return concat(\"e:\", name($e)) default return \"o\" }; local:s(<a>1</a>)")});
    // The attribute case fails on the element, which must then still match the element case.
    assertEquals (m_errors, "e:a \n", m_output);
  }

  /**
   * The string of each item of a for variable whose sequence mixes a path with a constant, in
   * either order, takes the path's nodes whole.
   */
  public void testStringOfMixedSequencePathItem () throws IOException
  {
    run (new String [] {query ("path.xq", "let $e := <a><t>x</t><t>y</t></a>"
      + " return (for $x in (\"-\", $e/t) return string($x), for $x in ($e/t, \"n\") return concat(\">\", $x))")});
    // The string is first in one sequence and last in the other, and each t gives its own text.
    assertEquals (m_errors, "- x y >x >y >n \n", m_output);
  }
}
