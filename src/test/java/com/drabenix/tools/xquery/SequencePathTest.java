package com.drabenix.tools.xquery;

import java.io.File;
import java.io.IOException;

/**
 * Paths over a sequence whose members come from different documents or constructors.
 */
public class SequencePathTest extends QueryTestCase
{
  public void testPathOverTwoDocuments () throws IOException
  {
    // query() returns the written file's path. toURI turns it into a file: URI that doc() accepts.
    String f = new File (query ("f.xml", "<r><a><b>1</b></a><c><b>3</b></c></r>")).toURI ().toString ();
    String d = new File (query ("d.xml", "<a><b>9</b></a>")).toURI ().toString ();
    run (new String [] {
      query ("for.xq", "for $x in (doc(\"" + f + "\")//a, doc(\"" + d + "\")/a) return $x/b"),
      query ("path.xq", "(doc(\"" + f + "\")//a, doc(\"" + f + "\")//c)/b")});
    // for.xq gives 1 then 9. path.xq gives 1 then 3, in document order of the one file.
    assertEquals (m_errors, "<b>1</b>\n<b>9</b>\n<b>1</b>\n<b>3</b>\n", m_output);
  }

  public void testPathOverDocumentAndConstructor () throws IOException
  {
    String f = new File (query ("f.xml", "<r><a><b>1</b></a></r>")).toURI ().toString ();
    run (new String [] {query ("mixed.xq", "(doc(\"" + f + "\")//a, <a><b>2</b></a>)/b")});
    assertEquals (m_errors, "<b>1</b>\n<b>2</b>\n", m_output);
  }

  public void testPathRestartedPerLoopPass () throws IOException
  {
    String f = new File (query ("f.xml", "<r><book><p>60</p></book><book><p>9</p></book><book><p>70</p></book></r>")).toURI ().toString ();
    run (new String [] {
      query ("function.xq", "for $i in 1 to 2 return doc(\"" + f + "\")//book/string(p)"),
      query ("position.xq", "for $i in 1 to 2 return doc(\"" + f + "\")//book[p > 50][2]/string(p)"),
      query ("variable.xq", "for $p in doc(\"" + f + "\")//p return count(root($p)//book[string($p)])")});
    // Each pass re-runs the path, so both passes list 60 9 70. Books with p > 50 are 60 and 70, so
    // [2] is 70 each pass. string($p) is never empty, so every predicate keeps all 3 books.
    assertEquals (m_errors, "60 9 70 60 9 70 \n70 70 \n3 3 3 \n", m_output);
  }

  public void testSelfJoinOnLoopVariablePath () throws IOException
  {
    String f = "doc(\"" + new File (query ("f.xml", "<r><book><p>60</p></book><book><p>9</p></book><book><p>70</p></book></r>")).toURI () + "\")";
    String x = "doc(\"test://xmp/bib.xml\")";
    run (new String [] {
      query ("file.xq", "for $b in " + f + "//book return count(" + f + "//book[string(p) = string($b/p)])"),
      query ("typed.xq", "for $b in " + x + "//book return count(" + x + "//book[price = $b/price])")});
    // In the file every p is distinct, giving 1 1 1. The expected 2 2 1 1 needs the first two
    // books of bib.xml to share a price.
    assertEquals (m_errors, "1 1 1 \n2 2 1 1 \n", m_output);
  }

  public void testLoopVariablePathAsStep () throws IOException
  {
    String f = "doc(\"" + new File (query ("f.xml", "<r><book><p>60</p></book><book><p>9</p></book><book><p>70</p></book></r>")).toURI () + "\")";
    String g = "doc(\"" + new File (query ("g.xml", "<s><book/><book/></s>")).toURI () + "\")";
    run (new String [] {
      query ("data.xq", "for $b in " + f + "//book[2] return " + f + "//book/data($b/p)"),
      query ("step.xq", "for $b in " + f + "//book[2] return " + g + "//book/$b/p"),
      query ("let.xq", "let $b := " + f + "//book[3] return " + g + "//book/data($b)")});
    // $b is the second book (p = 9), read once for each of f's 3 books and g's 2 books. The let
    // binds the third book, whose data is "70".
    assertEquals (m_errors, "9 9 9 \n<p>9</p>\n<p>9</p>\n70 70 \n", m_output);
  }

  /**
   * Paths over let-bound documents and over sequences of paths and values take all their items.
   */
  public void testPathsOverBoundSequences () throws IOException
  {
    // document() returns an expression of the form doc("URI").
    String a = document ("a.xml", "<r><a n=\"1\"><b>1</b><b>2</b></a><a n=\"2\"><b>3</b><c n=\"3\"><a n=\"4\"/></c></a></r>");
    run (new String [] {
      query ("join.xq", "string-join(" + a + "//b/string(), \",\"), let $a := " + a
             + " return (string-join(($a//a, $a//c)/@n, \",\"), ($a//b)[last()]), for $x in " + a + "/r/a return ($x/b)[last()]"),
      query ("values.xq", "let $r := " + a + "/r for $v in (data($r/a/b), data($r/a/@n)) return string($v)"),
      query ("uri.xq", "for $d in (" + a + ", document { <a/> }) return (document-uri($d), \"-\")")});
    // The substring drops the 5 characters of doc(" and the 2 of ") to leave the URI that
    // document-uri returns. The constructed document has none, so only "-" follows.
    assertEquals (m_errors, "1,2,3 1,2,4,3 \n<b>3</b>\n<b>2</b>\n<b>3</b>\n1 2 3 1 2 \n" + a.substring (5, a.length () - 2) + " - - \n", m_output);
    // The same last() filter is run again under -opt 0 and must give the same node.
    run (new String [] {"-opt", "0", query ("last.xq", "(" + a + "//b)[last()]")});
    assertEquals (m_errors, "<b>3</b>\n", m_output);
  }

  /**
   * A path over a let-bound sequence of constructed elements, read again whole, takes its own
   * cache path.
   */
  public void testPathOverBoundConstructedSequence () throws IOException
  {
    run (new String [] {query ("s.xq", "let $s := (<a><c>1</c></a>, <a><c>2</c></a>) return ($s/c, $s[2], count($s))")});
    assertEquals (m_errors, "<c>1</c>\n<c>2</c>\n<a>\n  <c>2</c>\n</a>2 \n", m_output);
  }

  /**
   * A document whose content is bare text keeps it when read twice or through a variable.
   */
  public void testTextDocument () throws IOException
  {
    // The file holds the 4 characters "ab x", read as text/plain, so string-length is 4.
    String n = new File (query ("n.txt", "ab x")).toURI ().toString ();
    run (new String [] {
      query ("text.xq", "let $d := document { \"abc\" } return (string($d), data($d)), let $d := doc(\"" + n
             + "\", \"text/plain\") return (string-length(string($d)), contains(string($d), \"x\"), string($d/node()), string($d))")});
    assertEquals (m_errors, "abc abc 4 true ab x ab x \n", m_output);
  }

  /**
   * A text() or comment() step over a let-bound sequence or path that is read again whole takes
   * its nodes from the cache.
   */
  public void testLeafStepOverBoundSequence () throws IOException
  {
    run (new String [] {query ("leaf.xq", "let $s := (<a><c>1</c></a>, <a><c>2</c></a>) return ($s/c/text(), $s),"
                               + " let $s := <r><a><c>3<!--x--></c></a><a/></r>/a return ($s/c/comment(), $s/c/text(), count($s))")});
    // Text nodes 1 and 2 run together, then the elements follow. The second let gives the comment,
    // the text 3 and the count 2.
    assertEquals (m_errors, "12<a>\n  <c>1</c>\n</a><a>\n  <c>2</c>\n</a><!--x-->32 \n", m_output);
  }

  /**
   * A path over a let-bound sequence that also holds a constant is a static error, as over the
   * sequence written out, and the next query still runs.
   */
  public void testPathOverBoundSequenceWithConstant () throws IOException
  {
    // The first query's static error must not stop the next one, so 1 + 1 still prints.
    run (new String [] {"-error", query ("let.xq", "let $s := (1, <a/>) return ($s/self::a, $s)"), query ("next.xq", "1 + 1")});
    // 1 is not a node, so a path step over $s is XPTY0019.
    assertTrue (m_errors, m_errors.indexOf ("XPTY0019: The base $s") >= 0);
    assertEquals ("2 \n", m_output);
  }

  /**
   * A sequence of constructed elements filtered by their values and read atomized keeps the
   * values of the elements it takes.
   */
  public void testAtomizedValueFilter () throws IOException
  {
    run (new String [] {query ("filter.xq", "data((<a>1</a>, <a>2</a>)[. > 1])")});
    assertEquals (m_errors, "2 \n", m_output);
  }

  /**
   * A sequence of constructed elements filtered by name(.) and read atomized tests each element's
   * name, not its atomized value.
   */
  public void testAtomizedNameFilter () throws IOException
  {
    // Each filter tests the element name. A value test would keep nothing for "a" or "b".
    run (new String [] {query ("name.xq", "data((<a>1</a>, <b>2</b>)[name(.) = \"a\"]),"
                               + " string((<a>1</a>, <b>2</b>)[name(.) = \"b\"]), sum((<a>1</a>, <b>2</b>)[name(.) = \"b\"]),"
                               + " data(" + document ("f.xml", "<c><p>3</p><q>4</q></c>") + "/c/*[name(.) = \"q\"])")});
    assertEquals (m_errors, "1 2 2 4 \n", m_output);
  }

  /**
   * A for nested in a for over constructed elements reads each item of its path once.
   */
  public void testNestedForOverConstructedElements () throws IOException
  {
    run (new String [] {query ("nested.xq", "for $c in (<c><i q=\"1\"/></c>, <c><i q=\"2\"/></c>) return for $i in $c/i return string($i/@q)")});
    assertEquals (m_errors, "1 2 \n", m_output);
  }

  /**
   * Arithmetic on the item of a for nested in a for over constructed elements takes its value.
   */
  public void testArithmeticInNestedForOverConstructedElements () throws IOException
  {
    run (new String [] {query ("times.xq", "for $p in (<a><i>1</i></a>, <a><i>2</i></a>) return (for $i in $p/i return $i * 2)")});
    assertEquals (m_errors, "2 4 \n", m_output);
  }

  /**
   * Each item of a for over two documents' paths, read for its name and its value, gives both.
   */
  public void testNameAndValueOverTwoDocuments () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>T</t></b><b><p>2</p></b></l>");
    run (new String [] {query ("name.xq", "for $e in (" + l + "/l/b[1]/t, " + l + "/l/b[2]/p)"
      + " return <f n=\"{ local-name($e) }\">{ string($e) }</f>")});
    assertEquals (m_errors, "<f n=\"t\">T</f>\n<f n=\"p\">2</f>\n", m_output);
  }

  /**
   * A document's attribute in a for over it and a constructed element, read for its name and its
   * value, gives both.
   */
  public void testAttributeNameAndValueBesideConstructor () throws IOException
  {
    String l = document ("l.xml", "<l><b y=\"1999\"/></l>");
    run (new String [] {query ("attr.xq", "for $x in (<four/>, " + l + "//b/@y) return typeswitch ($x)"
      + " case $a as attribute() return concat(local-name($a), \"=\", string($a)) default return \"o\"")});
    // <four/> is an element, so it takes the default branch.
    assertEquals (m_errors, "o y=1999 \n", m_output);
  }

  /**
   * A for over a constructed element's attribute and a document's attribute gives their values.
   */
  public void testValuesOfAttributesOfTwoDocuments () throws IOException
  {
    String l = document ("l.xml", "<l><b y=\"1999\"/></l>");
    run (new String [] {query ("attrs.xq", "for $x in (<c four=\"4\"/>/@four, " + l + "//b/@y) return string($x)")});
    assertEquals (m_errors, "4 1999 \n", m_output);
  }

  /**
   * string() of a conditional whose branches give attributes, of one document or of two sources,
   * gives their values.
   */
  public void testValueOfConditionalOfAttributes () throws IOException
  {
    String l = document ("l.xml", "<l><b y=\"1999\" i=\"b1\"/></l>");
    run (new String [] {query ("if.xq", "for $n in (1, 2) return string(if ($n > 1) then <c four=\"4\"/>/@four else "
      + l + "//b/@y), for $n in (1, 2) return string(if ($n > 1) then " + l + "//b/@i else " + l + "//b/@y)")});
    // Pass 1 takes the else branch (1999). Pass 2 takes the then branch (4, then b1).
    assertEquals (m_errors, "1999 4 1999 b1 \n", m_output);
  }

  /**
   * data() of a conditional whose branches give attributes or elements gives their typed values.
   */
  public void testDataOfConditionalOfNodes () throws IOException
  {
    String l = document ("l.xml", "<l><b y=\"1999\" i=\"b1\"/></l>");
    run (new String [] {query ("data.xq", "for $n in (1, 2) return data(if ($n > 1) then " + l + "//b/@i else "
      + l + "//b/@y), for $n in (1, 2) return data(if ($n > 1) then <a>x</a> else <b>y</b>)")});
    assertEquals (m_errors, "1999 b1 y x \n", m_output);
  }

  /**
   * A constructed document read through a step has no document URI.
   */
  public void testDocumentUriOfConstructedDocumentThroughStep () throws IOException
  {
    run (new String [] {query ("uri.xq", "let $d := document { <a><b/></a> }"
      + " return (document-uri($d/self::document-node()), \"-\", document-uri($d))")});
    // Both document-uri calls give empty sequences, so only "-" is printed.
    assertEquals (m_errors, "- \n", m_output);
  }
}
