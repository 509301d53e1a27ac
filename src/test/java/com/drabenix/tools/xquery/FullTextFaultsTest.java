package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Full-text negation inside an or, and the language error raised when the query runs.
 */
public class FullTextFaultsTest extends QueryTestCase
{
  public void testNotInsideOr () throws IOException
  {
    run (new String [] {
      query ("1.xq", "<p>The quick brown fox</p> ftcontains \"cat\" || ! \"fox\""),
      query ("2.xq", "<p>The quick brown fox</p> ftcontains \"cat\" || ! \"dog\"")});
    assertEquals (m_errors, "false \ntrue \n", m_output);
  }

  public void testUnknownLanguageAtRunTime () throws IOException
  {
    run (new String [] {"-error", query ("1.xq", "<p>The fox</p> ftcontains \"fox\" language \"xx\"")});
    assertTrue (m_errors, m_errors.indexOf ("FTST0009: The language \"xx\" is not supported.") >= 0);
  }
}
