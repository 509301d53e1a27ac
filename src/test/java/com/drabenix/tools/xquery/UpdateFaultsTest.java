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
    run (new String [] {
      query ("1.xq", "for $i in (1, 2) return insert <n/> as last into " + d + "/a"),
      query ("2.xq", "for $i in (1, 2) let $x := $i return if ($x = 1) then insert <m/> as last into "
             + d + "/a else ()")});
    assertEquals (m_errors, "2 \n1 \n", m_output);
    assertEquals ("<a><n/><n/><m/></a>", read ("d.xml"));
    assertTrue (m_errors, m_errors.indexOf ("buffer") < 0);
  }

  public void testBothBranchesReachTheDocument () throws IOException
  {
    String d = document ("d.xml", "<a><b>1</b><c>2</c><e>3</e></a>");
    run (new String [] {
      query ("1.xq", "for $x in " + d + "/a/* return if ($x = '1') then rename $x as p else rename $x as q"),
      query ("2.xq", "for $x in " + d + "/a/* return if ($x = '2') then delete () else insert <n/> into $x")});
    assertEquals (m_errors, "3 \n2 \n", m_output);
    assertEquals ("<a><p>1<n/></p><q>2</q><q>3<n/></q></a>", read ("d.xml"));
  }

  public void testStaticallyEmptyTarget () throws IOException
  {
    String d = document ("d.xml", "<a><b/><c/></a>");
    run (new String [] {
      query ("1.xq", "for $x in " + d + "/a/* return delete ()"),
      query ("2.xq", "for $x in " + d + "/a/* return (delete (), rename $x as q)")});
    assertEquals (m_errors, "0 \n2 \n", m_output);
    assertEquals ("<a><q/><q/></a>", read ("d.xml"));
  }

  public void testUnsupportedUpdatesEndWithErrors () throws IOException
  {
    String d = document ("d.xml", "<a><b>1</b><c>2</c></a>");
    run (new String [] {"-error",
      query ("1.xq", "for $x in " + d + "/a/* order by string($x) descending return rename $x as w"),
      query ("2.xq", "for $x in " + d + "/a/b return (insert <n/> into $x, rename $x as w)"),
      query ("3.xq", "for $x in " + d + "/a/b, $y in " + d + "/a/c return rename $x as w")});
    assertTrue (m_errors, m_errors.indexOf ("xq-update-00009: The updates of for $x in " + d
      + "/a/* order by string($x) descending return rename $x as w cannot be ordered") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("xq-update-00008: The node 3 of the document file://") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("return rename $x as w, which also ranges over " + d + "/a/c, is not supported.") >= 0);
    assertEquals ("1 \n", m_output);
    assertEquals ("<a><b>1<n/></b><c>2</c></a>", read ("d.xml"));
  }
}
