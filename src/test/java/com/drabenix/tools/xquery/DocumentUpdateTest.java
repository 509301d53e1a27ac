/*
 * Queries are run through the shared harness to create, replace, delete and clear documents in a
 * scratch folder. Each test then checks the printed results, the error messages or what is left in
 * the folder. setUp makes the folder under m_directory after the superclass has set up, and
 * tearDown empties and removes it before the superclass tears down. A new folder is therefore made
 * for each test and removed after it.
 */
package com.drabenix.tools.xquery;

import java.io.File;
import java.io.IOException;

/**
 * Whole documents created, replaced, deleted and cleared in files under m_directory.
 */
public class DocumentUpdateTest extends QueryTestCase
{
  /** A folder inside m_directory that the queries write into. */
  private File m_folder;

  protected void setUp () throws IOException
  {
    super.setUp ();
    m_folder = new File (m_directory, "folder");
    m_folder.mkdir ();
  }

  /**
   * Only entries one level deep are deleted, so a subfolder left by a query would make the final
   * m_folder.delete fail, because File.delete does not remove a non-empty directory.
   */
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

  public void testInsertReplaceDeleteClear () throws IOException
  {
    String x = "file://" + m_folder.getPath () + "/x.xml";
    run (new String [] {
      query ("1.xq", "insert document <n>1</n> into \"" + x + "\""),
      query ("2.xq", "replace document \"" + x + "\" with <n>2</n>"),
      query ("3.xq", "tig:insert-document(\"file://" + m_folder.getPath () + "/y.xml\", <m/>)"),
      query ("4.xq", "declare general-option \"stable-file-collection=true\"; "
                     + "collection(\"file://" + m_folder.getPath () + "\")"),
      query ("5.xq", "delete document \"" + x + "\""),
      query ("6.xq", "clear collection \"file://" + m_folder.getPath () + "\"")});
    // Each insert, replace and delete prints the document's URI, the collection query prints the
    // two stored documents, and clearing the collection prints true; x is printed once more by
    // 5.xq after the contents.
    assertEquals (m_errors,
                  x + " \n" + x + " \n" + "file://" + m_folder.getPath () + "/y.xml \n"
                  + "<n>2</n>\n<m/>\n" + x + " \ntrue \n",
                  m_output);
    // By now 5.xq has removed x.xml and 6.xq has removed y.xml, so nothing is left.
    assertEquals (0, m_folder.list ().length);
  }

  public void testInsertIntoDirectoryNamesTheFile () throws IOException
  {
    run (new String [] {
      query ("1.xq", "insert document <n/> into \"file://" + m_folder.getPath () + "\"")});
    // The engine chooses the file name, so the test reads it back from the folder and requires
    // exactly one entry.
    String [] names = m_folder.list ();
    assertEquals (1, names.length);
    assertEquals (m_errors, "file://" + m_folder.getPath () + "/" + names [0] + " \n", m_output);
  }

  public void testDeleteDocuments () throws IOException
  {
    String x = "\"file://" + m_folder.getPath ();
    run (new String [] {
      query ("1.xq", "tig:insert-document(" + x + "/a.xml\", <a/>), "
                     + "tig:insert-document(" + x + "/b.xml\", <b/>)"),
      query ("2.xq", "tig:delete-documents((" + x + "/a.xml\", " + x + "/b.xml\"))")});
    // One call removes both documents given as a two-item sequence, so the folder must end up
    // empty.
    assertEquals (m_errors, 0, m_folder.list ().length);
  }

  public void testWriteErrors () throws IOException
  {
    String x = "file://" + m_folder.getPath () + "/x.xml";
    // With -error the failures are printed. The second insert hits an existing file, then a
    // missing file and the folder itself are deleted, and a plain file is cleared as if it were a
    // collection.
    run (new String [] {
      "-error",
      query ("1.xq", "insert document <n/> into \"" + x + "\""),
      query ("2.xq", "insert document <n/> into \"" + x + "\""),
      query ("3.xq", "delete document \"file://" + m_folder.getPath () + "/none.xml\""),
      query ("4.xq", "delete document \"file://" + m_folder.getPath () + "\""),
      query ("5.xq", "clear collection \"" + x + "\"")});
    assertTrue (m_errors, m_errors.indexOf (
      "xq-io-00004: The file " + m_folder.getPath () + "/x.xml already exists.") >= 0);
    assertTrue (m_errors, m_errors.indexOf (
      "xq-io-00006: The file " + m_folder.getPath () + "/none.xml could not be deleted.") >= 0);
    assertTrue (m_errors, m_errors.indexOf (
      "xq-io-00005: " + m_folder.getPath () + " is a directory and cannot be deleted") >= 0);
    assertTrue (m_errors, m_errors.indexOf (
      "xq-io-00003: " + m_folder.getPath () + "/x.xml is not a directory and cannot be cleared.")
      >= 0);
  }
}
