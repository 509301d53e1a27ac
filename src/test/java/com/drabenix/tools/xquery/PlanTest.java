package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Plan building and code generation: variables bound to whole documents, joins over the sample
 * data, and the unsupported combining operators.
 */
public class PlanTest extends QueryTestCase
{
  public void testVariableBoundToDocument () throws IOException
  {
    query ("a.xml", "<a>hello<b>x</b></a>");
    query ("b.xml", "<a>bye</a>");
    String uri = "file:" + m_directory.getPath ();
    run (new String [] {
      query ("for.xq", "for $d in doc(\"" + uri + "/a.xml\") return string($d)"),
      query ("let.xq", "let $d := doc(\"" + uri + "/a.xml\") return (string($d), count($d))"),
      query ("collection.xq",
             "for $d in collection(\"" + uri + "/*.xml\") order by string($d) return string($d)")});
    // m_errors is the failure message, so a failing run shows what the program printed to standard
    // error. Ordered by string, "bye" comes before "hellox".
    assertEquals (m_errors, "hellox \nhellox 1 \nbye hellox \n", m_output);
  }

  public void testSampleDataJoinAndAttributes () throws IOException
  {
    run (new String [] {
      query ("join.xq",
             "for $b in doc(\"test://xmp/bib.xml\")//book,"
             + " $r in doc(\"test://xmp/reviews.xml\")//entry"
             + " where $b/title = $r/title return string($b/@year)"),
      query ("attribute.xq", "string(doc(\"test://xmp/bib.xml\")//book[1]/@year)")});
    assertEquals (m_errors, "1994 1992 2000 \n1994 \n", m_output);
    assertEquals (m_errors, -1, m_errors.indexOf ("JoinRestrict"));
  }

  /**
   * At -opt 0 an argument of an exactly-one binding is checked in place, not through a plan
   * optimized away.
   */
  public void testNodeArgumentAtLevelZero () throws IOException
  {
    // Options come before the query files they apply to.
    run (new String [] {"-opt", "0",
      query ("let.xq", "let $e := <a/> return (name($e), $e)"),
      query ("for.xq", "for $d in " + document ("f.xml", "<r/>") + "/* return name($d)")});
    assertEquals (m_errors, "a \n<a/>\nr \n", m_output);
  }

  public void testUnionIsReportedAsUnsupported () throws IOException
  {
    // -error goes before the query files, as -opt does.
    run (new String [] {
      "-error", query ("union.xq", "(<a/>, <b/>) | <c/>")});
    assertEquals ("", m_output);
    assertTrue (m_errors, m_errors.indexOf (
      "xq-static-00004: The union operator is not supported.") >= 0);
    // The union must show up only as the reported static error, with no AssertionError anywhere in
    // standard error.
    assertEquals (m_errors, -1, m_errors.indexOf ("AssertionError"));
  }

  /**
   * A failing predicate on a step goes back to that step's loop, not into an or of the next
   * step's predicate.
   */
  public void testOrInPredicateAfterPredicatedStep () throws IOException
  {
    // Only the g with k = 2, which is also g[2], holds i elements with v of 3 and 4. The
    // constructed m has r as its root, so its path starts at /g.
    String m = "<r><g k=\"1\"><i v=\"1\"/><i v=\"2\"/></g><g k=\"2\"><i v=\"3\"/><i v=\"4\"/></g></r>";
    String doc = document ("m.xml", m);
    run (new String [] {"-opt", "0",
      query ("or.xq", doc + "/r/g[@k = 2]/i[@v = 3 or @v = 4]/@v/string(), " + doc
             + "/r/g[2]/i[@v = 3 or @v = 4]/@v/string(), " + m + "/g[@k = 2]/i[@v = 3 or @v = 4]/@v/string()")});
    assertEquals (m_errors, "3 4 3 4 3 4 \n", m_output);
  }

  /**
   * A positional predicate after an or predicate counts every item the or passes, not only those
   * of its last disjunct, on a path and on a filter expression.
   */
  public void testPositionAfterOrPredicate () throws IOException
  {
    // r values are n, s, n, e for i 1 to 4, so the or passes i = 1, 2, 3.
    String s = document ("s.xml", "<s><e r='n' i='1'/><e r='s' i='2'/><e r='n' i='3'/><e r='e' i='4'/></s>");
    String or = "[@r = \"s\" or @r = \"n\"]";
    // In the last item, the or keeps a, b, a, b of the five children, so [2] is b.
    String q = s + "/s/e" + or + "[2]/@i/string(), " + s + "/s/e" + or + "[last()]/@i/string(), " + s + "/s/e" + or
      + "[position() < 3]/@i/string(), (" + s + "/s/e)" + or + "[2]/@i/string(), name(<r><a/><b/><a/><c/><b/></r>/*[self::a or self::b][2])";
    run (new String [] {query ("or.xq", q)});
    assertEquals (m_errors, "2 3 1 2 2 b \n", m_output);
    // The same query at -opt 0 must give the same output.
    run (new String [] {"-opt", "0", query ("or.xq", q)});
    assertEquals (m_errors, "2 3 1 2 2 b \n", m_output);
  }

  /**
   * A plain predicate next to an or predicate keeps what both pass: the or's every disjunct goes
   * on to the next predicate, and a failing predicate before an or does not try its disjuncts.
   */
  public void testPredicateNextToOrPredicate () throws IOException
  {
    String s = document ("s.xml", "<s><e r='n' i='1'/><e r='s' i='2'/><e r='n' i='3'/><e r='e' i='4'/></s>");
    String or = "[@r = \"s\" or @r = \"n\"]";
    // In the last path, [@r = "s"] passes only i = 2, and i = 2 fails both disjuncts, so that path
    // prints nothing.
    run (new String [] {query ("or.xq", s + "/s/e" + or + "[@i]/@i/string(), " + s + "//e" + or + "[@i != 3]/@i/string(), ("
      + s + "/s/e)" + or + "[@i > 2]/@i/string(), " + s + "/s/e[@r = \"s\"][@i = 1 or @i = 3]/@i/string()")});
    // The first path gives 1 2 3, the second 1 2, the third 3 and the last nothing.
    assertEquals (m_errors, "1 2 3 1 2 3 \n", m_output);
  }

  /**
   * A position test as the first disjunct of an or still lets the items that fail it try the
   * next disjunct, on a path and on a // step.
   */
  public void testPositionTestInOr () throws IOException
  {
    String s = document ("s.xml", "<s><e r='n' i='1'/><e r='s' i='2'/><e r='n' i='3'/><e r='e' i='4'/></s>");
    run (new String [] {query ("or.xq", s + "/s/e[position() = 2 or position() = 3]/@i/string(), "
      + s + "//e[position() = 1 or @r = \"e\"]/@i/string()")});
    // In the second path, e1 passes by position and e4 by @r, which gives 1 4.
    assertEquals (m_errors, "2 3 1 4 \n", m_output);
  }

  /**
   * A last() after a filter ends where no item passes the filter, as on a // step for the nodes
   * without such children, and on a path.
   */
  public void testLastAfterFilter () throws IOException
  {
    String s = document ("s.xml", "<s><e r='n' i='1'/><e r='s' i='2'/><e r='n' i='3'/></s>");
    // // applies [last()] to the e children of each node. Only s has any, and its last e with r =
    // "n" is i = 3.
    String n = "//e[@r = \"n\"][last()]";
    run (new String [] {query ("last.xq", s + n + "/@i/string(), count(" + s + n + "), count(" + s + "/s/e[@r = \"w\"][last()])")});
    assertEquals (m_errors, "3 1 0 \n", m_output);
  }

  /**
   * A position predicate on a function-call step, and on a sequence step, filters the step's
   * items for each item of the step before.
   */
  public void testPredicateOnFunctionStep () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>The Sea</t><a>Mara Lind</a></b><b><t>Stone</t><a>Tom Reyes</a><a>Ana Ruiz</a></b></l>");
    run (new String [] {query ("step.xq", l + "//a/tokenize(., \" \")[1], " + l + "/l/b[1]/t/tokenize(., \" \")[last()], " + l + "//b/(t, a)[2]/string()")});
    // tokenize(...)[1] takes the first word of each a. (t, a)[2] is the first a of each b.
    assertEquals (m_errors, "Mara Tom Ana Sea Mara Lind Tom Reyes \n", m_output);
  }

  /**
   * A position predicate on a parenthesised step keeps the items of the step before that follows
   * one whose items the check left before their end.
   */
  public void testPredicateOnParenthesisedStep () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>Sea</t><a>Mara</a></b><b><t>Stone</t><a>Tom</a><a>Ana</a></b><b><t>XQuery</t><a>Lind</a></b></l>");
    run (new String [] {query ("step.xq", l + "//b/(a)[1]/string(), " + l + "//b/(a, t)[2]/string(), " + l + "/l/b/(a[1])/string()")});
    // (a, t)[2] takes the second item of each b's sequence as written: Sea for the first b (Mara,
    // Sea), Ana for Tom, Ana, Stone, and XQuery for the third.
    assertEquals (m_errors, "Mara Tom Lind Sea Ana XQuery Mara Tom Lind \n", m_output);
  }

  /**
   * A last() on a parenthesised step counts the step's items afresh for each item of the step
   * before.
   */
  public void testLastOnParenthesisedStep () throws IOException
  {
    String l = document ("l.xml", "<l><b i=\"b1\"><t>Sea</t><a>Mara</a></b><b i=\"b2\"><t>Stone</t><a>Tom</a><a>Ana</a></b><b i=\"b3\"><t>XQuery</t><a>Lind</a></b></l>");
    run (new String [] {query ("last.xq", l + "//b/(t, a)[last()]/string(), " + l + "//b[@i != \"b1\"]/(t, a)[last()]/string()")});
    // b1 gives Mara, b2 Ana and b3 Lind. The second path skips b1.
    assertEquals (m_errors, "Mara Ana Lind Ana Lind \n", m_output);
  }

  /**
   * The value of a path that ends in a parenthesised step, read by string() or through a let
   * after a where, is the value of the step's items.
   */
  public void testValueOfParenthesisedStep () throws IOException
  {
    String l = document ("l.xml", "<l><b i=\"b1\"><a>Mara</a><c>3</c></b><b i=\"b2\"><a>Tom</a><a>Ana</a><c>1</c></b><b i=\"b3\"><a>Lind</a><c>0</c></b></l>");
    // b3 has c = 0, so the where drops it. $a is the first a of each b.
    run (new String [] {query ("value.xq", "for $b in " + l + "//b let $a := $b/(a)[1] where $b/c > 0 return concat($b/@i, \":\", $a), "
      + "string(" + l + "//b[1]/(a))")});
    // //b[1] is the first b child of l, whose only a is Mara.
    assertEquals (m_errors, "b1:Mara b2:Tom Mara \n", m_output);
  }

  /**
   * A last() over a computed sequence in a for counts each iteration's sequence afresh, on a
   * range and on a tokenize.
   */
  public void testLastOfComputedSequenceInFor () throws IOException
  {
    String t = document ("t.xml", "<r><t>a b c</t><t>d</t><t>e f</t></r>");
    run (new String [] {query ("last.xq", "for $n in (3, 1, 2) return (1 to $n)[last()], for $t in " + t
      + "//t return tokenize($t, \" \")[last()]")});
    // Each iteration's last item: 3, 1, 2, then the last words c, d, f.
    assertEquals (m_errors, "3 1 2 c d f \n", m_output);
  }

  /**
   * A last() after a position predicate counts again from the first item when it restarts for
   * the items the predicate passes, on a path and on a range.
   */
  public void testLastAfterPositionPredicate () throws IOException
  {
    String s = document ("s.xml", "<s><e i='1'/><e i='2'/><e i='3'/><e i='4'/></s>");
    // position() > 1 keeps e2 to e4, so the last is 4. position() < 3 keeps e1 and e2, so the last
    // is 2.
    run (new String [] {query ("last.xq", s + "/s/e[position() > 1][last()]/@i/string(), " + s
      + "/s/e[position() < 3][last()]/@i/string(), (1 to 5)[position() > 1][last()]")});
    assertEquals (m_errors, "4 2 5 \n", m_output);
  }

  /**
   * A predicate on a function call that gives one item, as in a for's return or a parenthesised
   * step, filters the item.
   */
  public void testPredicateOnSingletonCall () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>The Sea</t></b><b><t>Stone</t></b></l>");
    run (new String [] {query ("call.xq", "for $b in " + l + "//b return string($b/t)[1], " + l + "//b/(string(t)[. != \"Stone\"])")});
    // The filter drops Stone, so the parenthesised step gives only "The Sea".
    assertEquals (m_errors, "The Sea Stone The Sea \n", m_output);
  }

  /**
   * A last() over a sequence that holds a function call giving one item, alone or beside another
   * item, finds the call's value again when it restarts the sequence.
   */
  public void testLastOfSingletonCall () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>Sea</t></b><b><t>Stone</t></b></l>");
    run (new String [] {query ("last.xq", "for $b in " + l + "//b return (\"x\", string($b/t))[last()], " + l
      + "//b/string(t)[last()], for $b in " + l + "//b return concat($b/t, \"!\")[last()]")});
    assertEquals (m_errors, "Sea Stone Sea Stone Sea! Stone! \n", m_output);
  }

  /**
   * A last() over a matches of a for item finds the item again when it restarts the sequence.
   */
  public void testLastOfMatches () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>Sea</t></b><b><t>Stone</t></b><b><t>XQuery</t></b></l>");
    run (new String [] {query ("last.xq", "for $b in " + l + "//b return matches($b/t, \"S\")[last()]")});
    // Only Sea and Stone contain "S".
    assertEquals (m_errors, "true true false \n", m_output);
  }

  /**
   * A last() or a position over a parenthesised path that ends in a function step restarts the
   * whole path, and counts afresh for each item of a for.
   */
  public void testLastOfPathEndingInCall () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>Sea</t></b><b><t>Stone</t><t>Sand</t></b></l>");
    run (new String [] {query ("last.xq", "for $b in " + l + "//b return ($b/t/string())[last()], for $b in " + l
      + "//b return ($b/t/string())[1]")});
    // For the second b, [last()] takes Sand and [1] takes Stone.
    assertEquals (m_errors, "Sea Sand Sea Stone \n", m_output);
  }

  /**
   * A last() over a parenthesised path rooted at a document whose final step is a call giving
   * several items for each node counts the whole path and restarts it from its root.
   */
  public void testLastOfRootedPathEndingInSequenceCall () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>The Sea</t><a>Mara</a></b><b><t>Stone Sand</t><a>Tom</a><a>Ana</a></b></l>");
    // The words over the whole document are The, Sea, Stone, Sand, so the last is Sand whether or
    // not it is bound by let.
    run (new String [] {query ("last.xq", "(" + l + "//b/data(a))[last()], (" + l + "//t/tokenize(., \" \"))[last()], let $w := "
      + l + "//t/tokenize(., \" \") return $w[last()]")});
    assertEquals (m_errors, "Ana Sand Sand \n", m_output);
  }

  /**
   * A last() over a parenthesised path rooted at a document or a constructed element that ends in
   * a function step counts the whole path and restarts it from its root.
   */
  public void testLastOfRootedPathEndingInCall () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>Sea</t></b><b><t>Stone</t><t>Sand</t></b></l>");
    run (new String [] {query ("last.xq", "(" + l + "//t/string())[last()], (" + l
      + "/l/b/t/string())[last() - 1], (<a><b>1</b><b>2</b></a>/b/string())[last()]")});
    // The strings are Sea, Stone, Sand in that order, so last() - 1 is Stone.
    assertEquals (m_errors, "Sand Stone 2 \n", m_output);
  }

  /**
   * A last() over a parenthesised path rooted at a document or a constructed element whose final
   * step gives several items for each node counts the whole path and restarts it from its root.
   */
  public void testLastOfRootedPathEndingInSequence () throws IOException
  {
    String l = document ("l.xml", "<l><b i=\"1\" y=\"9\"><t>Sea</t><a>Mara</a></b>"
      + "<b i=\"2\" y=\"8\"><t>Stone</t><a>Tom</a></b></l>");
    // The attributes run i=1, y=9, i=2, y=8, so the last is 8. The constructed path gives 1, 2, 3.
    run (new String [] {query ("last.xq", "(" + l + "//b/(t, a))[last()]/string(), for $r in " + l
      + "/l return ($r/b/(t, a))[last() - 1]/string(), data((" + l + "//b/(@i, @y))[last()]),"
      + " (<a><b><c>1</c><c>2</c></b><b><c>3</c></b></a>/b/(c/string()))[last()]")});
    assertEquals (m_errors, "Tom Stone 8 3 \n", m_output);
  }

  /**
   * A last() over a parenthesised path rooted at a document whose function step follows a
   * parenthesised sequence step counts the whole path and restarts it from its root.
   */
  public void testLastOfRootedPathWithCallAfterSequence () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>Sea</t><a>Mara Lind</a></b><b><t>Stone</t><a>Tom</a></b></l>");
    // The words are Sea, Mara, Lind, Stone, Tom, so last() - 1 is Stone.
    run (new String [] {query ("last.xq", "(" + l + "//b/(t, a)/string())[last()], (" + l
      + "//b/(t, a)/tokenize(., \" \"))[last() - 1]")});
    assertEquals (m_errors, "Tom Stone \n", m_output);
  }

  /**
   * A last() over a parenthesised path from a for item whose final step gives several items for
   * each node rewinds that step's paths for its second pass.
   */
  public void testLastOfItemPathEndingInSequence () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>Sea</t><a>Mara</a></b><b><t>Stone</t><a>Tom</a><a>Ana</a></b></l>");
    // The first b has one a, so last() - 1 is 0 and it prints nothing. The second gives Tom.
    run (new String [] {query ("last.xq", "for $b in " + l + "//b return ($b/(t, a))[last()]/string(), for $b in "
      + l + "//b return ($b/data(a))[last() - 1]")});
    assertEquals (m_errors, "Mara Ana Tom \n", m_output);
  }

  /**
   * A last() over a parenthesised step whose step before is the root of the path, a document or a
   * constructed element, counts the whole path on the root and restarts it from there.
   */
  public void testLastOfSequenceOverRoot () throws IOException
  {
    String l = document ("l.xml", "<l><b i=\"1\"><t>Sea</t><a>Mara</a></b><b i=\"2\"><t>Stone</t><a>Tom</a></b></l>");
    // data(l) joins every text of l into a single value, SeaMaraStoneTom.
    run (new String [] {query ("last.xq", "(" + l + "/(l/b/data(@i)))[last()], (" + l + "/(l/b/t, l/b/a))[last() - 1]/string(), ("
      + l + "/data(l))[last()], (" + l + "/(l/b/t, l/b/a)/string())[last()], (<a><b>1</b><c>2</c></a>/(b, c))[last()]/string()")});
    assertEquals (m_errors, "2 Mara SeaMaraStoneTom Tom 2 \n", m_output);
  }

  /**
   * A position predicate on a function-call step that gives one item keeps the item of each item
   * of the step before.
   */
  public void testPositionOnSingletonCallStep () throws IOException
  {
    String l = document ("l.xml", "<l><b><t>The Sea</t><a>Mara</a></b><b><t>Stone</t><a>Tom</a><a>Ana</a></b></l>");
    // Each a gives its own upper-cased value, and each b its t's string.
    run (new String [] {query ("step.xq", l + "//a/upper-case(.)[1], " + l + "//b/string(t)[1]")});
    assertEquals (m_errors, "MARA TOM ANA The Sea Stone \n", m_output);
  }

  /**
   * A where that reads only the second of three joined for clauses is moved after that clause,
   * not after a step of its join predicate, and still filters once the join is hashed.
   */
  public void testWhereAfterThreeClauseJoin () throws IOException
  {
    // The b records have n, k, v values of (1, a, 5), (2, b, 9) and (1, a, 7). Only the one with v
    // = 9, the maximum, passes the where.
    String b = document ("b.xml", "<bs><b><n>1</n><k>a</k><v>5</v></b><b><n>2</n><k>b</k><v>9</v></b>"
      + "<b><n>1</n><k>a</k><v>7</v></b></bs>");
    String fors = "for $i in " + document ("i.xml", "<is><i><n>1</n></i><i><n>2</n></i></is>")
      + "//i, $b in " + b + "//b[n = $i/n], $u in ";
    String where = " where $b/v = max(" + b + "//v) return ";
    String u = document ("u.xml", "<us><u><k>a</k><m>Ann</m></u><u><k>b</k><m>Bob</m></u></us>");
    // With $u over the constant (1), the where alone picks v = 9. In the join, k = b picks Bob.
    run (new String [] {query ("constant.xq", fors + "(1)" + where + "string($b/v)"),
      query ("join.xq", fors + u + "//u[k = $b/k]" + where + "string($u/m)")});
    assertEquals (m_errors, "9 \nBob \n", m_output);
  }
}
