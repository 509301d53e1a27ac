package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * A let-bound value is cached once and read again: in another mode, through its own paths and
 * predicates, and beside other reads of the same variable.
 */
public class LetCacheTest extends QueryTestCase
{
  /**
   * A let-bound path with a predicate, read twice atomized, keeps its predicate.
   */
  public void testPredicatedPathReadTwice () throws IOException
  {
    run (new String [] {query ("twice.xq", "let $d := document{<prices><p>5</p><p>7</p></prices>}"
      + " let $p := $d/prices/p[2] return (string($p), string($p))")});
    assertEquals (m_errors, "7 7 \n", m_output);
  }

  /**
   * A let-bound sequence of attributes read twice atomized runs: the second read stores nothing.
   */
  public void testSequenceReadTwiceAtomized () throws IOException
  {
    run (new String [] {query ("attributes.xq", "let $s := (<e a=\"1\" b=\"2\"/>/@a, <e a=\"3\"/>/@a)"
      + " return (data($s[1]), data($s[1]))")});
    assertEquals (m_errors, "1 1 \n", m_output);
  }

  /**
   * A predicate over a let-bound sequence read beside last() keeps every item it passes.
   */
  public void testPredicateBesideLast () throws IOException
  {
    run (new String [] {query ("last.xq", "let $s := (5, 3, 8, 1, 9, 2)"
      + " return ($s[last()], $s[. > 4])")});
    assertEquals (m_errors, "2 5 8 9 \n", m_output);
  }

  /**
   * A let-bound document read atomized in a loop still gives its URI afterwards.
   */
  public void testDocumentUriAfterContent () throws IOException
  {
    String doc = document ("order.xml", "<order id=\"1\">pen</order>");
    run (new String [] {query ("uri.xq", "for $i in (1) let $d := " + doc
      + " return (string($d), document-uri($d))")});
    assertEquals (m_errors, "pen file://" + m_directory.getPath () + "/order.xml \n", m_output);
  }

  /**
   * A let-bound subsequence of elements, counted and then atomized, keeps its items.
   */
  public void testSubsequenceCountedAndAtomized () throws IOException
  {
    run (new String [] {query ("subsequence.xq", "let $s := subsequence((<a>1</a>,<b>2</b>,<c>3</c>), 2)"
      + " return (count($s), data($s))")});
    assertEquals (m_errors, "2 2 3 \n", m_output);
  }

  /**
   * A let-bound subsequence or remove of a path's strings, read in another mode, keeps its items.
   */
  public void testSubsequenceOfPathStringsReadAtomized () throws IOException
  {
    String doc = document ("m.xml", "<r><i v=\"1\"/><i v=\"2\"/><i v=\"3\"/></r>");
    run (new String [] {query ("strings.xq", "let $s := subsequence(" + doc + "//i/string(@v), 2)"
      + " let $r := remove(" + doc + "//i/string(@v), 1) return (string-join($s, \",\"), data($r))")});
    assertEquals (m_errors, "2,3 2 3 \n", m_output);
  }

  /**
   * A text() path over a let-bound sequence, read twice atomized, takes its texts' values.
   */
  public void testTextPathReadTwiceAtomized () throws IOException
  {
    run (new String [] {query ("text.xq", "let $s := (<b><c>x</c></b>, <b><c>y</c></b>)"
      + " return (data($s/c/text()), data($s/c/text()))")});
    assertEquals (m_errors, "x y x y \n", m_output);
  }

  /**
   * A comment in a let-bound sequence is an instance of comment() and not of text().
   */
  public void testCommentItemTypeOfSequence () throws IOException
  {
    run (new String [] {query ("comment.xq", "let $s := (<!--c-->, <a/>)"
      + " return ($s[1] instance of comment(), $s[1] instance of text())")});
    assertEquals (m_errors, "true false \n", m_output);
  }

  /**
   * A parameter of an inlined call, its argument check dropped, is atomized by data().
   */
  public void testInlinedParameterAtomized () throws IOException
  {
    run (new String [] {query ("parameter.xq", "declare function local:f($x as item()*) { data($x) };"
      + " local:f((<a>1</a>,<b><x>2</x>y</b>))")});
    assertEquals (m_errors, "1 2y \n", m_output);
  }

  /**
   * A let-bound sequence of elements and a constant, counted and then atomized, loads and keeps
   * the constant.
   */
  public void testSequenceWithConstantAtomized () throws IOException
  {
    run (new String [] {query ("constant.xq", "let $s := (<a>1</a>, 5, <c>3</c>)"
      + " return (count($s), data($s))")});
    assertEquals (m_errors, "3 1 5 3 \n", m_output);
  }

  /**
   * A let-bound document read by a for's path and by document-uri keeps the for's place,
   * and is read anew at each iteration of an enclosing for.
   */
  public void testDocumentReadByLoopAndUri () throws IOException
  {
    String doc = document ("bib.xml", "<bib><book year=\"1994\"><title>A</title></book>"
      + "<book year=\"2000\"><title>B</title></book>"
      + "<book year=\"2002\"><title>C</title></book></bib>");
    run (new String [] {query ("loop.xq", "let $d := " + doc + " for $b in $d//book"
      + " where $b/@year > 1995 return ($b/title/string(), document-uri($d))")});
    String uri = "file://" + m_directory.getPath () + "/bib.xml";
    assertEquals (m_errors, "B " + uri + " C " + uri + " \n", m_output);
    run (new String [] {query ("nested.xq", "for $a in (1,2) let $d := " + doc
      + " for $b in $d//book where $b/@year > 1995"
      + " return ($a, $b/title/string(), document-uri($d))")});
    assertEquals (m_errors, "1 B " + uri + " 1 C " + uri + " 2 B " + uri + " 2 C " + uri + " \n",
      m_output);
  }

  /**
   * A let-bound path read plain and with a predicate, in either order, keeps each read's items.
   */
  public void testPathReadPlainAndFiltered () throws IOException
  {
    String doc = document ("m.xml", "<r><g k=\"1\"><i v=\"1\"/><i v=\"2\"/></g>"
      + "<g k=\"2\"><i v=\"3\"/><i v=\"4\"/></g></r>");
    String let = "let $g := " + doc + "/r/g[2] return ";
    run (new String [] {query ("plain.xq", let + "(count($g/i), $g/i[@v = 4]/@v/string())")});
    assertEquals (m_errors, "2 4 \n", m_output);
    run (new String [] {query ("filtered.xq", let + "($g/i[@v = 4]/@v/string(), count($g/i))")});
    assertEquals (m_errors, "4 2 \n", m_output);
  }

  /**
   * root() of a let-bound element read twice is the element's document, not the element.
   */
  public void testRootOfElementReadTwice () throws IOException
  {
    String doc = document ("f.xml", "<catalog><product sku=\"p1\"><title>Saw</title></product>"
      + "<product sku=\"p2\"><title>Rake</title></product></catalog>");
    run (new String [] {query ("root.xq", "let $o := " + doc + "/catalog/product[@sku = \"p2\"]"
      + " return (name(root($o)), name(root($o)/*), document-uri(root($o)))")});
    assertEquals (m_errors, " catalog file://" + m_directory.getPath () + "/f.xml \n", m_output);
  }

  /**
   * A predicate joining one branch of a let-bound path with a for over another branch, in the
   * return and in a where clause.
   */
  public void testJoinOfTwoBranches () throws IOException
  {
    String doc = document ("s.xml", "<s><us><u id=\"1\"/><u id=\"2\"/></us>"
      + "<bs><b u=\"2\" a=\"5\"/><b u=\"1\" a=\"600\"/><b u=\"2\" a=\"7\"/></bs></s>");
    String join = "let $s := " + doc + "/s for $u in $s/us/u ";
    run (new String [] {
      query ("return.xq", join + "return count($s/bs/b[@u = $u/@id])"),
      query ("where.xq", join + "where empty($s/bs/b[@u = $u/@id][@a > 100]) return string($u/@id)")});
    assertEquals (m_errors, "1 2 \n2 \n", m_output);
  }

  /**
   * A join whose inner for reads a let-bound document, under a where over the same document.
   */
  public void testJoinOverLetBoundDocument () throws IOException
  {
    String items = document ("i.xml", "<is><i><n>1</n></i><i><n>2</n></i></is>");
    run (new String [] {query ("join.xq", "let $d := " + document ("b.xml", "<bs><b><n>1</n><v>5</v></b>"
      + "<b><n>2</n><v>9</v></b><b><n>1</n><v>7</v></b></bs>") + " for $i in " + items + "//i,"
      + " $b in $d//b[n = $i/n] where $b/v = max($d//v) return string($b/v)")});
    assertEquals (m_errors, "9 \n", m_output);
  }

  /**
   * A let-bound path in a for, read by two aggregates, gives the second aggregate its items too,
   * also in attributes.
   */
  public void testPathReadByTwoAggregates () throws IOException
  {
    String doc = document ("p.xml", "<p><b><t>A</t><c>7</c></b><b><t>B</t><c>2</c></b>"
      + "<b><t>A</t><c>5</c></b></p>");
    run (new String [] {
      query ("loop.xq", "for $i in (1, 2) let $c := " + doc + "//c return (min($c), sum($c))"),
      query ("attributes.xq", "for $t in distinct-values(" + doc + "//t) let $c := " + doc
        + "//b[t = $t]/c return <r t=\"{$t}\" min=\"{min($c)}\" max=\"{max($c)}\"/>")});
    assertEquals (m_errors, "2 14 2 14 \n<r t=\"A\" min=\"5\" max=\"7\"/>\n<r t=\"B\" min=\"2\" max=\"2\"/>\n",
      m_output);
  }

  /**
   * A let-bound document path read in a predicate over another of its paths, through a second
   * let, with no enclosing for, is read anew for each item the predicate tests.
   */
  public void testPathReadInPredicateOfOtherPath () throws IOException
  {
    String doc = document ("s.xml", "<s><us><u id=\"1\"/><u id=\"2\"/></us>"
      + "<bs><b u=\"2\" a=\"5\"/><b u=\"1\" a=\"6\"/><b u=\"2\" a=\"7\"/></bs></s>");
    run (new String [] {
      query ("let.xq", "let $s := " + doc + "/s let $u := $s/us/u[2]"
        + " return count($s/bs/b[@u = $u/@id])"),
      query ("string.xq", "let $s := " + doc + "/s let $u := $s/us/u[2]"
        + " return $s/bs/b[@u = $u/@id]/@a/string()")});
    assertEquals (m_errors, "2 \n5 7 \n", m_output);
  }

  /**
   * A let-bound path filtered by a comparison with another path of the same let, with no second
   * let.
   */
  public void testPathFilteredByOtherPathOfLet () throws IOException
  {
    String let = "let $s := " + document ("s.xml", "<s><us><u id=\"1\"/><u id=\"2\"/></us>"
      + "<bs><b u=\"2\" a=\"5\"/><b u=\"1\" a=\"6\"/><b u=\"3\" a=\"7\"/></bs></s>") + "/s return ";
    run (new String [] {query ("count.xq", let + "count($s/bs/b[@u = $s/us/u/@id])"),
      query ("string.xq", let + "$s/bs/b[@a > 5][@u = $s/us/u/@id]/@a/string()")});
    assertEquals (m_errors, "2 \n6 \n", m_output);
  }

  /**
   * An item of a for over a path of a let-bound document path, read atomized and then for its
   * name, gives its name.
   */
  public void testNameAfterValueOfLoopItem () throws IOException
  {
    String doc = document ("c.xml", "<c><g><i>Rake</i></g><g><i>Pan</i><i>Whisk</i></g></c>");
    run (new String [] {query ("name.xq", "let $g := " + doc + "/c/g return (count($g),"
      + " for $i in $g/i return (string($i), name($i), local-name($i)))")});
    assertEquals (m_errors, "2 Rake i i Pan i i Whisk i i \n", m_output);
  }

  /**
   * A let-bound path ending in a call on its implicit context item, read more than once, keeps
   * that item in each copy of the call.
   */
  public void testPathOfImplicitCallReadTwice () throws IOException
  {
    String doc = document ("l.xml", "<l><b><t>Sea</t><a>Mara</a></b><b><t>Stone</t><a>Tom</a></b></l>");
    run (new String [] {query ("string.xq", "let $s := " + doc + "//b/(t, a)/string()"
      + " return ($s[1], $s[last()], count($s))")});
    assertEquals (m_errors, "Sea Tom 4 \n", m_output);
  }
}
