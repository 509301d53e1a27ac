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
    String f = new File (query ("f.xml", "<r><a><b>1</b></a><c><b>3</b></c></r>")).toURI ().toString ();
    String d = new File (query ("d.xml", "<a><b>9</b></a>")).toURI ().toString ();
    run (new String [] {
      query ("for.xq", "for $x in (doc(\"" + f + "\")//a, doc(\"" + d + "\")/a) return $x/b"),
      query ("path.xq", "(doc(\"" + f + "\")//a, doc(\"" + f + "\")//c)/b")});
    assertEquals (m_errors, "<b>1</b>\n<b>9</b>\n<b>1</b>\n<b>3</b>\n", m_output);
  }

  public void testPathOverDocumentAndConstructor () throws IOException
  {
    String f = new File (query ("f.xml", "<r><a><b>1</b></a></r>")).toURI ().toString ();
    run (new String [] {query ("mixed.xq", "(doc(\"" + f + "\")//a, <a><b>2</b></a>)/b")});
    assertEquals (m_errors, "<b>1</b>\n<b>2</b>\n", m_output);
  }
}
