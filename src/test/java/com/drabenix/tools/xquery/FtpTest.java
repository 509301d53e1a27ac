/*
 * Starts an embedded Apache FtpServer on the loopback address with a port the system picks and one
 * user whose home folder holds a.xml and a directory dir with c.xml, d.xml and an empty sub. It
 * then runs queries through the inherited run and query helpers against ftp URLs built from m_url.
 * Each test checks what the queries printed to m_output and m_errors. Tests that write also read
 * the stored files straight from the home folder with readFromHome. setUp fills the folder before
 * it starts the server, and tearDown stops the server before deleting the folder.
 */
package com.drabenix.tools.xquery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Queries read and write documents over FTP on a stand-in server (Apache FtpServer) on
 * 127.0.0.1 whose user u has a temporary home folder.
 */
public class FtpTest extends QueryTestCase
{
  /** The stand-in server. */
  private FtpServer m_server;

  /** The home folder of the user u. */
  private File m_home;

  /** The URL of the home folder, with user, password and port. */
  private String m_url;

  protected void setUp () throws IOException
  {
    super.setUp ();
    // createTempFile gives a unique name by making an empty file; deleting it frees that path so
    // mkdirs below can create a directory there instead.
    m_home = File.createTempFile ("ftp", "");
    m_home.delete ();
    // mkdirs also creates the home folder itself; sub is a directory with no document, so dir has
    // three entries but only two documents, which the counts in later tests rely on.
    new File (m_home, "dir/sub").mkdirs ();
    write ("a.xml", "<a><b>1</b><b>2</b></a>");
    write ("dir/c.xml", "<c>3</c>");
    write ("dir/d.xml", "<c>4</c>");

    FtpServerFactory factory = new FtpServerFactory ();
    ListenerFactory listener = new ListenerFactory ();
    listener.setServerAddress ("127.0.0.1");
    // Port 0 asks the system for any free port; the real port is read back from the listener once
    // the server has started.
    listener.setPort (0);
    factory.addListener ("default", listener.createListener ());
    BaseUser user = new BaseUser ();
    user.setName ("u");
    user.setPassword ("p");
    user.setHomeDirectory (m_home.getPath ());
    // WritePermission is the only authority, so user u may store files; the insert and replace
    // tests depend on it.
    List authorities = new ArrayList ();
    authorities.add (new WritePermission ());
    user.setAuthorities (authorities);
    try
    {
      factory.getUserManager ().save (user);
      m_server = factory.createServer ();
      m_server.start ();
    }
    catch (FtpException e)
    {
      // setUp declares only IOException, so the FtpException is rethrown as one, keeping just its
      // message.
      throw new IOException (e.getMessage ());
    }
    // The URL carries user, password and the actual port and ends in a slash, so tests append
    // relative names such as a.xml or dir.
    m_url = "ftp://u:p@127.0.0.1:" + factory.getListener ("default").getPort () + "/";
  }

  protected void tearDown ()
  {
    // The server is stopped before its home folder is deleted.
    m_server.stop ();
    remove (m_home);
    super.tearDown ();
  }

  private void write (String name, String text) throws IOException
  {
    FileWriter writer = new FileWriter (new File (m_home, name));
    writer.write (text);
    writer.close ();
  }

  private String readFromHome (String name) throws IOException
  {
    BufferedReader reader = new BufferedReader (new FileReader (new File (m_home, name)));
    // Only the first line is read; every file the tests check holds a single line, so this is its
    // whole content.
    String text = reader.readLine ();
    reader.close ();
    return text;
  }

  private static void remove (File file)
  {
    // listFiles gives null for a plain file, which skips the loop; a directory is emptied depth
    // first because delete fails on a directory that still has entries.
    File [] files = file.listFiles ();
    for (int ii = 0; files != null && ii < files.length; ++ii)
    {
      remove (files [ii]);
    }
    file.delete ();
  }

  public void testReadDocumentAndDirectory () throws IOException
  {
    run (new String [] {
      query ("read.xq", "sum(doc(\"" + m_url + "a.xml\")//b), sum(collection(\"" + m_url + "dir\")/c)")});
    // The b values 1 + 2 give 3, and the c documents of dir give 3 + 4 = 7; sub adds nothing to
    // the collection.
    assertEquals ("3 7 \n", m_output);
  }

  public void testInsertReplaceThenRead () throws IOException
  {
    run (new String [] {
      query ("insert.xq", "insert document <n>{ 1 + 1 }</n> into \"" + m_url + "new.xml\""),
      query ("replace.xq", "replace document \"" + m_url + "a.xml\" with <a><b>5</b></a>"),
      query ("directory.xq", "insert document <m/> into \"" + m_url + "dir\""),
      query ("read.xq", "doc(\"" + m_url + "new.xml\"), sum(doc(\"" + m_url + "a.xml\")//b), "
        + "count(collection(\"" + m_url + "dir\"))")});
    // Each update query prints the name it wrote, and an insert into a directory picks a name
    // xquery-temp plus digits. The final read prints the new document, 5, and 3 for c.xml, d.xml
    // and the new member.
    assertTrue (m_output, m_output.matches (
      "new\\.xml \na\\.xml \nxquery-temp[0-9]+ \n<n>2</n>5 3 \n"));
    assertEquals ("<n>2</n>", readFromHome ("new.xml"));
    assertEquals ("<a><b>5</b></a>", readFromHome ("a.xml"));
    // Four entries: c.xml, d.xml, sub and the file the directory insert created.
    assertEquals (4, new File (m_home, "dir").list ().length);
  }

  public void testNodeInsertThenRead () throws IOException
  {
    run (new String [] {
      query ("update.xq", "insert <x/> into doc(\"" + m_url + "a.xml\")/a"),
      query ("read.xq", "doc(\"" + m_url + "a.xml\")")});
    // The read serializes the document indented, while the stored file at the next step stays on
    // one line.
    assertEquals ("1 \n<a>\n  <b>1</b>\n  <b>2</b>\n  <x/>\n</a>\n", m_output);
    assertEquals ("<a><b>1</b><b>2</b><x/></a>", readFromHome ("a.xml"));
  }

  public void testUpdateOfCollectionMember () throws IOException
  {
    run (new String [] {query ("member.xq", "for $c in collection(\"" + m_url
      + "dir\")/c[. = 4] return replace value of $c with \"7\"")});
    assertEquals (m_errors, "1 \n", m_output);
    assertEquals ("<c>7</c>", readFromHome ("dir/d.xml"));
    // The new value goes back to the member's own path under dir, not to a file of that name in
    // the home folder.
    assertFalse (new File (m_home, "d.xml").exists ());
  }

  public void testWriteErrors () throws IOException
  {
    run (new String [] {
      query ("exists.xq", "insert document <a/> into \"" + m_url + "a.xml\""),
      query ("missing.xq", "replace document \"" + m_url + "missing.xml\" with <a/>"),
      query ("directory.xq", "replace document \"" + m_url + "dir\" with <a/>"),
      query ("delete.xq", "delete document \"" + m_url + "a.xml\"")});
    assertTrue (m_errors, m_errors.indexOf ("The FTP document a.xml already exists") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("The FTP target missing.xml of " + m_url
      + "missing.xml does not exist") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("The FTP location dir is a directory") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("not supported for the FTP location") >= 0);
    assertEquals ("", m_output);
    assertEquals ("<a><b>1</b><b>2</b></a>", readFromHome ("a.xml"));
    assertFalse (new File (m_home, "missing.xml").exists ());
  }

  public void testReadErrors () throws IOException
  {
    run (new String [] {
      query ("missing.xq", "doc(\"" + m_url + "missing.xml\")"),
      query ("port.xq", "doc(\"ftp://u:p@127.0.0.1:port/a.xml\")"),
      query ("login.xq", "doc(\"" + m_url.replaceFirst (":p@", ":wrong@") + "a.xml\")")});
    assertTrue (m_errors, m_errors.indexOf ("The FTP target missing.xml of") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("FODC0005: ftp://u:p@127.0.0.1:port/a.xml is not a valid URI") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("530") >= 0);
    // Each of the three failures is reported as a message; 530 is the FTP reply for a refused
    // login.
    assertEquals (-1, m_errors.indexOf ("Exception"));
    assertEquals ("", m_output);
  }

  public void testSessionsClosed () throws IOException
  {
    String [] args = new String [8];
    // Four passes fill indexes 0 to 7, a read followed by a failing read of missing.xml; each read
    // must still print 2 for c.xml and d.xml and true.
    for (int ii = 0; ii < args.length; ii += 2)
    {
      args [ii] = query ("read" + ii + ".xq", "count(collection(\"" + m_url
        + "dir\")), tig:document-exists(\"" + m_url + "a.xml\")");
      args [ii + 1] = query ("missing" + ii + ".xq", "doc(\"" + m_url + "missing.xml\")");
    }
    run (args);
    assertEquals (m_errors, "2 true \n2 true \n2 true \n2 true \n", m_output);
  }

  public void testRefusedInsertsCloseSessions () throws IOException
  {
    String [] args = new String [12];
    // Eleven refused inserts run before the read; the sum 3 shows a.xml is unchanged and a new
    // session still works.
    for (int ii = 0; ii < args.length - 1; ++ii)
    {
      args [ii] = query ("exists" + ii + ".xq", "insert document <a/> into \"" + m_url + "a.xml\"");
    }
    args [args.length - 1] = query ("read.xq", "sum(doc(\"" + m_url + "a.xml\")//b)");
    run (args);
    assertEquals (m_errors, "3 \n", m_output);
  }

  public void testRefusedReplacesCloseSessions () throws IOException
  {
    String [] args = new String [12];
    // The pass with ii = 10 sets indexes 10 and 11, and index 11 is then replaced by the read, so
    // six missing and five directory replaces run before it.
    for (int ii = 0; ii < args.length - 1; ii += 2)
    {
      args [ii] = query ("missing" + ii + ".xq", "replace document \"" + m_url + "missing.xml\" with <a/>");
      args [ii + 1] = query ("directory" + ii + ".xq", "replace document \"" + m_url + "dir\" with <a/>");
    }
    args [args.length - 1] = query ("read.xq", "sum(doc(\"" + m_url + "a.xml\")//b)");
    run (args);
    assertEquals (m_errors, "3 \n", m_output);
  }

  public void testMissingDocumentDoesNotExist () throws IOException
  {
    run (new String [] {
      query ("exists.xq", "tig:document-exists(\"" + m_url + "dir/missing.xml\")")});
    // A missing document yields false rather than an error.
    assertEquals (m_errors, "false \n", m_output);
  }

  public void testReplaceDocumentFromItself () throws IOException
  {
    run (new String [] {
      query ("replace.xq", "tig:replace-document(\"" + m_url + "a.xml\", <n>{ doc(\"" + m_url
        + "a.xml\")//b }</n>)")});
    // The new content is built from the old b elements of a.xml, read before the file is replaced.
    assertEquals ("a.xml \n", m_output);
    assertEquals ("<n><b>1</b><b>2</b></n>", readFromHome ("a.xml"));
  }

  /**
   * A member of a directory that the server cannot send, here a link to a missing file, is an
   * error rather than the end of the collection.
   */
  public void testUnreadableCollectionMember () throws IOException
  {
    // gone.xml is never created, so the server lists b.xml in dir but cannot send it.
    Files.createSymbolicLink (new File (m_home, "dir/b.xml").toPath (), new File (m_home, "gone.xml").toPath ());
    run (new String [] {query ("read.xq", "count(collection(\"" + m_url + "dir\"))")});
    assertTrue (m_errors, m_errors.indexOf ("b.xml") >= 0);
    assertEquals ("", m_output);
  }
}
