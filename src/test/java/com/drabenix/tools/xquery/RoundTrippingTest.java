package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The option tig:round-tripping keeps the markup of a parsed document.
 */
public class RoundTrippingTest extends QueryTestCase
{
  public void testMarkupKeptOnlyWhenAsked () throws IOException
  {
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

  /**
   * A document with 64000 entity references reaches the JDK's limit of entity expansions; read
   * with round tripping it is refused with the same message as without.
   */
  public void testEntityExpansionsLimited () throws IOException
  {
    StringBuffer references = new StringBuffer ();
    for (int ii = 0; ii < 64000; ++ii)
    {
      references.append ("&e;");
    }
    String d = document ("d.xml", "<!DOCTYPE r [<!ENTITY e \"x\">]><r>" + references + "</r>");
    run (new String [] {
      query ("kept.xq", "declare option tig:round-tripping \"true\"; " + d),
      query ("plain.xq", d)});
    String limit = "JAXP00010001: The parser has encountered more than \"64000\" entity expansions in this document;";
    int first = m_errors.indexOf (limit);
    assertTrue (m_errors, first >= 0 && m_errors.indexOf (limit, first + 1) > first);
  }
}
