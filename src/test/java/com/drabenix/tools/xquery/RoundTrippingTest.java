package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The option tig:round-tripping keeps the markup of a parsed document.
 */
public class RoundTrippingTest extends QueryTestCase
{
  public void testMarkupKeptOnlyWhenAsked () throws IOException
  {
    // The declaration's double space, the spaces around = and the single quotes are what
    // round-tripping must keep unchanged. The plain run prints single spaces and double quotes.
    String d = "doc(\"file://"
      + query ("d.xml", "<?xml version=\"1.0\"  encoding=\"UTF-8\"?>\n<r  a = \"1\" b='x'/>") + "\")";
    run (new String [] {
      query ("kept.xq", "declare option tig:round-tripping \"true\"; " + d),
      query ("plain.xq", d)});
    assertEquals (m_errors,
                  "<?xml version=\"1.0\"  encoding=\"UTF-8\"?>\n<r  a = \"1\" b='x'/>\n"
                  + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r a=\"1\" b=\"x\"/>\n",
                  m_output);
  }
}
