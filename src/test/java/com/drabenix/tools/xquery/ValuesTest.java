package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The values of nodes read from documents: string() of the nodes of a node() step and the
 * atomized value of an empty element.
 */
public class ValuesTest extends QueryTestCase
{
  public void testStringOfEveryChildKind () throws IOException
  {
    query ("a.xml", "<a>hello<!--c--><b>x</b></a>");
    String uri = "file:" + m_directory.getPath () + "/a.xml";
    run (new String [] {
      query ("step.xq", "doc(\"" + uri + "\")/a/node()/string()"),
      query ("for.xq", "for $n in doc(\"" + uri + "\")/a/node() return string-length($n)")});
    assertEquals (m_errors, "hello c x \n5 1 1 \n", m_output);
  }

  public void testDataOfEmptyElement () throws IOException
  {
    query ("e.xml", "<a><e/><f></f></a>");
    String uri = "file:" + m_directory.getPath () + "/e.xml";
    run (new String [] {
      query ("data.xq", "for $v in data(doc(\"" + uri + "\")/a/*)"
             + " return ($v instance of xdt:untypedAtomic, string-length($v))"),
      query ("constructed.xq", "count(data(<e/>))")});
    assertEquals (m_errors, "true 0 true 0 \n1 \n", m_output);
  }
}
