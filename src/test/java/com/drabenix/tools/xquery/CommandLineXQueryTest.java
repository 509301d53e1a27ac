/*
 * Each test writes one or more query files, runs them through the command-line program in order
 * and then checks what it printed and what it reported as errors.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The command-line program runs a query through every stage and prints its result.
 */
public class CommandLineXQueryTest extends QueryTestCase
{
  public void testFlworBuildsElements () throws IOException
  {
    run (new String [] {
      query ("flwor.xq", "for $i in (1, 2, 3) return <n>{ $i * 2 }</n>")});
    assertEquals ("<n>2</n>\n<n>4</n>\n<n>6</n>\n", m_output);
  }

  public void testPathOverSampleDocument () throws IOException
  {
    run (new String [] {
      query ("bib.xq", "doc(\"test://xmp/bib.xml\")//book[price < 50]/title")});
    assertEquals ("<title>Data on the Web</title>\n", m_output);
  }

  public void testSyntaxErrorThenNextFile () throws IOException
  {
    run (new String [] {
      query ("error.xq", "1 +"), query ("next.xq", "1 + 2")});
    assertTrue (m_errors, m_errors.indexOf ("XPST0003") >= 0);
    // "1 +" ends after column 2, so the error is placed at column 3, where the missing operand
    // should begin.
    assertTrue (m_errors, m_errors.indexOf ("line 1, column 3") >= 0);
    assertEquals ("3 \n", m_output);
  }

  /**
   * With -cg the file goes through the stages but is not executed, so nothing is printed and no
   * error is reported.
   */
  public void testLevelFlagStopsBeforeRunning () throws IOException
  {
    String file = query ("flwor.xq", "for $i in (1, 2, 3) return $i");
    run (new String [] {"-cg", file});
    assertEquals ("", m_output);
    assertEquals (-1, m_errors.indexOf ("error"));
  }
}
