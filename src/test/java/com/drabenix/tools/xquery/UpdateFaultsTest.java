/*
 * Runs update queries against document files, then checks the printed output and the file contents
 * read back afterwards. Where a query's result is a set of updates, the expected output is their
 * count, one line per query in run order. Later queries see the changes that earlier ones wrote to
 * the file. The tests cover updates in for and let clauses, conditional branches, empty targets,
 * unsupported forms that must end with coded errors, and update functions called twice.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Node updates inside for expressions: conditional branches, statically empty targets, order by,
 * a second update of one node and the join error text.
 */
public class UpdateFaultsTest extends QueryTestCase
{
  public void testCachedTargetReleasesItsBuffer () throws IOException
  {
    String d = document ("d.xml", "<a/>");
    // Both queries insert into the same a across loop rounds. The file must end with two n and
    // then one m, and the errors must not mention a buffer.
    run (new String [] {
      query ("1.xq", "for $i in (1, 2) return insert <n/> as last into " + d + "/a"),
      query ("2.xq", "for $i in (1, 2) let $x := $i return if ($x = 1) then insert <m/> as last into "
             + d + "/a else ()")});
    assertEquals (m_errors, "2 \n1 \n", m_output);
    assertEquals ("<a><n/><n/><m/></a>", read ("d.xml"));
    assertTrue (m_errors, m_errors.indexOf ("buffer") < 0);
  }

  public void testLetTargetsInForUpdateEachRow () throws IOException
  {
    String d = document ("d.xml", "<a><b><t>x</t><p>5</p><w>m</w></b><b><t>y</t><p>30</p><w>n</w><w>o</w></b></a>");
    String f = "for $b in " + d + "/a/b ";
    // The expected counts show each update applying once per matching b. 1.xq uppercases both t
    // values; 2.xq doubles only p 30 to 60; 3.xq adds n="2" to the b with two w; 4.xq renames only
    // the w equal to m.
    run (new String [] {
      query ("1.xq", f + "let $t := $b/t return replace value of $t with upper-case($t)"),
      query ("2.xq", f + "let $p := $b/p where $p > 20 return replace $p with <p>{$p * 2}</p>"),
      query ("3.xq", f + "let $n := count($b/w) where $n > 1 return insert attribute n {$n} into $b"),
      query ("4.xq", f + "let $w := $b/w[1] where $w = 'm' return rename $w as v")});
    assertEquals (m_errors, "2 \n1 \n1 \n1 \n", m_output);
    assertEquals ("<a><b><t>X</t><p>5</p><v>m</v></b><b n=\"2\"><t>Y</t><p>60</p><w>n</w><w>o</w></b></a>", read ("d.xml"));
  }

  public void testLetOfAnAggregatePrintsOneCount () throws IOException
  {
    String d = document ("d.xml", "<a><b><p>5</p><c>1</c></b><b><p>30</p><c>2</c></b></a>");
    // An aggregate bound by let is one value, so each query makes one update. 1.xq deletes c from
    // the b whose p is the maximum, 30. 2.xq renames the c under the minimum p, 5, to k.
    run (new String [] {
      query ("1.xq", "let $m := max(" + d + "/a/b/p) for $b in " + d + "/a/b where $b/p = $m return delete $b/c"),
      query ("2.xq", "let $m := max(" + d + "/a/b/p) let $n := min(" + d + "/a/b/p) return rename "
             + d + "/a/b[p = $n]/c as k")});
    assertEquals (m_errors, "1 \n1 \n", m_output);
    assertEquals ("<a><b><p>5</p><k>1</k></b><b><p>30</p></b></a>", read ("d.xml"));
  }

  public void testBothBranchesReachTheDocument () throws IOException
  {
    String d = document ("d.xml", "<a><b>1</b><c>2</c><e>3</e></a>");
    // The renames give p for 1 and q for the rest. The second query's delete () for the q holding
    // 2 does nothing, while n goes into the other two, counting 2.
    run (new String [] {
      query ("1.xq", "for $x in " + d + "/a/* return if ($x = '1') then rename $x as p else rename $x as q"),
      query ("2.xq", "for $x in " + d + "/a/* return if ($x = '2') then delete () else insert <n/> into $x")});
    assertEquals (m_errors, "3 \n2 \n", m_output);
    assertEquals ("<a><p>1<n/></p><q>2</q><q>3<n/></q></a>", read ("d.xml"));
  }

  public void testSequenceOfUpdatesInABranch () throws IOException
  {
    String d = document ("d.xml", "<a><b><t>x</t></b><b><t>y</t></b></a>");
    String f = "for $b in " + d + "/a/b return if ($b/t = 'x') then ";
    // A branch may hold a sequence of updates. 1.xq inserts p into the first b, then replaces t
    // with Y and inserts q in the second. 2.xq inserts r and s into the first b and u into the
    // second. Each query makes 3 updates.
    run (new String [] {"-error",
      query ("1.xq", f + "insert <p/> into $b else (replace value of $b/t with 'Y', insert <q/> into $b)"),
      query ("2.xq", f + "(insert <r/> into $b, insert <s/> into $b) else insert <u/> into $b")});
    assertEquals (m_errors, "3 \n3 \n", m_output);
    assertEquals ("<a><b><t>x</t><p/><r/><s/></b><b><t>Y</t><q/><u/></b></a>", read ("d.xml"));
  }

  public void testIfOfUpdatesInABranch () throws IOException
  {
    String d = document ("d.xml", "<a><b><p>5</p><c>3</c></b><b><p>30</p><c>1</c></b><b><p>40</p><c>0</c></b></a>");
    String f = "for $b in " + d + "/a/b ";
    // Each query works on the file as the one before left it. 1.xq deletes the third b's c and
    // sets the second's to 5. 2.xq renames the first c to n, inserts x and deletes the third p.
    // 3.xq deletes that n.
    run (new String [] {"-error",
      query ("1.xq", f + "let $c := $b/c where $b/p > 20 return if ($c = 0) then delete $c else replace value of $c with 5"),
      query ("2.xq", f + "return if ($b/c = 3) then rename $b/c as n else if ($b/c = 5) then insert <x/> into $b else delete $b/p"),
      query ("3.xq", "let $a := " + d + "/a where $a/b return if ($a/b[1]/n = 3) then delete $a/b[1]/n else rename $a/b[1]/n as m")});
    assertEquals (m_errors, "2 \n3 \n1 \n", m_output);
    assertEquals ("<a><b><p>5</p></b><b><p>30</p><c>5</c><x/></b><b/></a>", read ("d.xml"));
  }

  public void testStaticallyEmptyTarget () throws IOException
  {
    String d = document ("d.xml", "<a><b/><c/></a>");
    // delete () names no node, so 1.xq counts 0 and leaves the file alone, while 2.xq counts only
    // its two renames.
    run (new String [] {
      query ("1.xq", "for $x in " + d + "/a/* return delete ()"),
      query ("2.xq", "for $x in " + d + "/a/* return (delete (), rename $x as q)")});
    assertEquals (m_errors, "0 \n2 \n", m_output);
    assertEquals ("<a><q/><q/></a>", read ("d.xml"));
  }

  public void testUnsupportedUpdatesEndWithErrors () throws IOException
  {
    String d = document ("d.xml", "<a><b>1</b><c>2</c></a>");
    // Three forms must stop with coded errors: updates under order by, an insert and a rename of
    // one node in the same for, and a rename in a for that also ranges over a second sequence.
    run (new String [] {"-error",
      query ("1.xq", "for $x in " + d + "/a/* order by string($x) descending return rename $x as w"),
      query ("2.xq", "for $x in " + d + "/a/b return (insert <n/> into $x, rename $x as w)"),
      query ("3.xq", "for $x in " + d + "/a/b, $y in " + d + "/a/c return rename $x as w")});
    assertTrue (m_errors, m_errors.indexOf ("xq-update-00009: The updates of for $x in " + d
      + "/a/* order by string($x) descending return rename $x as w cannot be ordered") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("xq-update-00008: The node 3 of the document file://") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("return rename $x as w, which also ranges over " + d + "/a/c, is not supported.") >= 0);
    // Only one count is printed, and the file keeps b's inserted n with no rename, so no query's
    // rename reached the file.
    assertEquals ("1 \n", m_output);
    assertEquals ("<a><b>1<n/></b><c>2</c></a>", read ("d.xml"));
  }

  public void testFunctionOfUpdatesCalledTwice () throws IOException
  {
    String r = "<r><a>1</a><a>2</a><a>3</a></r>";
    String u = "(\"file://" + query ("r.xml", r) + "\")";
    String f = "declare function local:f($u as xs:string) as element()* { transform { for $x in doc($u)/r return ";
    String calls = " } }; (count(local:f" + u + "/a), count(local:f" + u + "/a))";
    String d = document ("d.xml", "<a><b>0</b><b>1</b></a>");
    // Each call of local:f copies r.xml afresh, so both calls count 2, then 1, and r.xml stays
    // unchanged. local:g updates d.xml directly, and its second call finds no b equal to 0, giving
    // 1 and 0.
    run (new String [] {"-error",
      query ("1.xq", f + "delete $x/a[1]" + calls),
      query ("2.xq", f + "(delete $x/a[1], delete $x/a[2])" + calls),
      query ("3.xq", "declare function local:g() { for $b in " + d + "/a/b where $b = 0 return "
             + "replace value of $b with 5 }; (local:g(), local:g())")});
    assertEquals (m_errors, "2 2 \n1 1 \n1 0 \n", m_output);
    assertEquals (r, read ("r.xml"));
    assertEquals ("<a><b>5</b><b>1</b></a>", read ("d.xml"));
  }

  public void testUpdateWithFalseWhereCountsZero () throws IOException
  {
    String d = document ("d.xml", "<a><b>1</b></a>");
    // A where that never holds still prints a count, 0, and leaves the file unchanged.
    run (new String [] {query ("1.xq", "for $b in " + d + "/a/b where 1 = 2 return delete $b")});
    assertEquals (m_errors, "0 \n", m_output);
    assertEquals ("<a><b>1</b></a>", read ("d.xml"));
  }
}
