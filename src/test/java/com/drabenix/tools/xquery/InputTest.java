package com.drabenix.tools.xquery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Local files, directories and wildcards, and content parsed by content type, from files written
 * by the test.
 */
public class InputTest extends QueryTestCase
{
  /** A folder inside m_directory, read as a collection. */
  private File m_folder;

  protected void setUp () throws IOException
  {
    super.setUp ();
    m_folder = new File (m_directory, "folder");
    m_folder.mkdir ();
  }

  protected void tearDown ()
  {
    File [] files = m_folder.listFiles ();
    for (int ii = 0; ii < files.length; ++ii)
    {
      files [ii].delete ();
    }
    m_folder.delete ();
    super.tearDown ();
  }

  /**
   * Writes a file into the folder.
   */
  private void file (String name, String text) throws IOException
  {
    FileOutputStream stream = new FileOutputStream (new File (m_folder, name));
    stream.write (text.getBytes ("UTF-8"));
    stream.close ();
  }

  /**
   * The folder's file URI.
   */
  private String folder ()
  {
    return "file://" + m_folder.getPath ();
  }

  public void testDocumentWildcardAndDirectory () throws IOException
  {
    file ("a.xml", "<a><b>1</b></a>");
    file ("b.xml", "<a><b>2</b></a>");
    String stable = "declare general-option \"stable-file-collection=true\"; ";
    run (new String [] {
      query ("doc.xq", "doc(\"" + folder () + "/a.xml\")//b"),
      query ("wild.xq", stable + "collection(\"" + folder () + "/?.xml\")//b/text()"),
      query ("dir.xq", stable + "for $d in collection(\"" + folder () + "\") return document-uri($d)")});
    assertEquals (m_errors,
                  "<b>1</b>\n12\n" + folder () + "/a.xml " + folder () + "/b.xml \n", m_output);
  }

  public void testDocumentByVariableItemReadTwice () throws IOException
  {
    file ("a.xml", "<a><b>1</b><b>2</b></a>");
    String each = "let $f := \"" + folder () + "/a.xml\" for $x in doc($f)/a/b return ";
    run (new String [] {
      query ("string.xq", each + "(string($x), string($x))"),
      query ("data.xq", each + "(data($x), data($x))")});
    assertEquals (m_errors, "1 1 2 2 \n1 1 2 2 \n", m_output);
  }

  public void testCollectionItemReadTwice () throws IOException
  {
    file ("a.xml", "<a/>");
    file ("b.xml", "<b/>");
    run (new String [] {"-opt", "0", query ("order.xq", "for $d in collection(\"" + folder ()
      + "\") order by document-uri($d) return document-uri($d)")});
    assertEquals (m_errors, folder () + "/a.xml " + folder () + "/b.xml \n", m_output);
  }

  public void testRelativeUriAgainstWorkingDirectory () throws IOException
  {
    file ("a.xml", "<a/>");
    String directory = System.getProperty ("user.dir");
    String relative =
      new File (directory).toPath ().relativize (m_folder.toPath ()).toString ();
    run (new String [] {
      query ("rel.xq", "document-uri(doc(\"" + relative + "/a.xml\"))")});
    // The base URI and the reference are joined as they stand.
    assertEquals (m_errors, "file://" + directory + "/" + relative + "/a.xml \n", m_output);
  }

  public void testMissingAndMalformedFiles () throws IOException
  {
    file ("t.txt", "plain");
    run (new String [] {
      "-error",
      query ("missing.xq", "doc(\"" + folder () + "/none.xml\")"),
      query ("text.xq", "doc(\"" + folder () + "/t.txt\")"),
      query ("folder.xq", "doc(\"" + folder () + "\")"),
      query ("file.xq", "collection(\"" + folder () + "/t.txt\")")});
    assertEquals ("", m_output);
    assertTrue (m_errors, m_errors.indexOf (
      "xq-io-00020: FODC0002: " + folder () + " is not a document.") >= 0);
    assertTrue (m_errors, m_errors.indexOf (
      "xq-io-00019: FODC0004: " + folder () + "/t.txt is not a collection.") >= 0);
    assertTrue (m_errors, m_errors.indexOf (
      "xq-io-00021: FODC0002: " + folder () + "/none.xml could not be loaded.") >= 0);
    assertTrue (m_errors, m_errors.indexOf (
      "xml-wellformed-10000: The document " + folder () + "/t.txt is not well-formed") >= 0);
  }

  public void testHtmlAndPlainText () throws IOException
  {
    file ("p.html", "<html><body><p>Hello<br>world<p>two</body></html>");
    file ("t.txt", "a < b & c\n");
    run (new String [] {
      query ("html.xq", "doc(\"" + folder () + "/p.html\", \"text/html\")//*:p/string()"),
      query ("text.xq", "string(doc(\"" + folder () + "/t.txt\", \"text/plain\"))")});
    assertEquals (m_errors, "Helloworld two \na < b & c\n \n", m_output);
  }

  public void testZipReadAsCollection () throws IOException
  {
    ZipOutputStream zip = new ZipOutputStream (new FileOutputStream (new File (m_folder, "z.zip")));
    zip.putNextEntry (new ZipEntry ("one.xml"));
    zip.write ("<one>1</one>".getBytes ("UTF-8"));
    zip.putNextEntry (new ZipEntry ("two.xml"));
    zip.write ("<two>2</two>".getBytes ("UTF-8"));
    zip.close ();
    run (new String [] {
      query ("zip.xq", "collection(\"" + folder () + "/z.zip\", \"application/zip\")/*/text()")});
    assertEquals (m_errors, "12\n", m_output);
  }

  public void testZipEntriesKeepTheirUris () throws IOException
  {
    ZipOutputStream zip = new ZipOutputStream (new FileOutputStream (new File (m_folder, "z.zip")));
    String [] names = {"a.xml", "sub/c.xml"};
    for (int ii = 0; ii < names.length; ++ii)
    {
      zip.putNextEntry (new ZipEntry (names [ii]));
      zip.write (("<rec n=\"" + (ii + 1) + "\"/>").getBytes ("UTF-8"));
    }
    zip.close ();
    String uri = folder () + "/z.zip";
    run (new String [] {query ("zip.xq", "for $d in collection(\"" + uri
      + "\", \"application/zip\") return (document-uri($d), $d/rec/@n/string())")});
    assertEquals (m_errors, uri + "#a.xml 1 " + uri + "#sub/c.xml 2 \n", m_output);
  }

  /**
   * An empty zip, or a file that is no zip, read as a zip collection holds no document.
   */
  public void testEmptyOrNoZipReadAsCollection () throws IOException
  {
    new ZipOutputStream (new FileOutputStream (new File (m_folder, "e.zip"))).close ();
    file ("t.txt", "plain");
    run (new String [] {
      query ("empty.xq", "count(collection(\"" + folder () + "/e.zip\", \"application/zip\"))"),
      query ("text.xq", "count(collection(\"" + folder () + "/t.txt\", \"application/zip\"))")});
    assertEquals (m_errors, "0 \n0 \n", m_output);
  }

  public void testParseBinary () throws IOException
  {
    file ("p.html", "<p>Hello<br>world<p>two");
    file ("a.xml", "<a><b>1</b></a>");
    String html = "doc(\"" + folder () + "/p.html\", \"application/octet-stream\")/node()";
    String xml = "doc(\"" + folder () + "/a.xml\", \"application/octet-stream\")/node()";
    run (new String [] {
      query ("html.xq", "tig:parse-binary(" + html + ", \"text/html\")//*:p/string()"),
      query ("xml.xq", "tig:parse-binary(" + xml + ")//b"),
      query ("bad.xq", "tig:parse-binary(" + xml + ", \"foo/bar\")")});
    assertEquals (m_errors, "Helloworld two \n<b>1</b>\n", m_output);
    assertTrue (m_errors, m_errors.indexOf (
      "xq-io-00001: FODC0002: The content type foo/bar is not supported") >= 0);
  }

  public void testBinaryContent () throws IOException
  {
    file ("b.bin", "AB\u0001C");
    run (new String [] {
      query ("bin.xq", "doc(\"" + folder () + "/b.bin\", \"application/octet-stream\")")});
    assertEquals (m_errors, "AB\u0001C\n", m_output);
  }

  public void testParseBinaryNotNodes () throws IOException
  {
    run (new String [] {"-error",
      query ("string.xq", "tig:parse-binary(\"<a><b>x</b></a>\")//b"),
      query ("empty.xq", "count(tig:parse-binary(()))")});
    assertEquals (m_errors, "0 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("xq-type-00017: XPTY0004: The function "
      + "{http://www.rainingdata.com/TigerLogic/namespaces/tig}parse-binary") >= 0);
  }
}
