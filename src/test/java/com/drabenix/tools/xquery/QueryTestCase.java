package com.drabenix.tools.xquery;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * Base of the tests that run query files through the command-line program's own start, as a
 * user does, and compare what it prints.
 */
public abstract class QueryTestCase extends TestCase
{
  /** The folder of the query files, removed after each test. */
  protected File m_directory;

  /** What the last run printed to standard output. */
  protected String m_output;

  /** What the last run printed to standard error. */
  protected String m_errors;

  protected void setUp () throws IOException
  {
    // The temporary file is deleted and made a folder of the same name, so each test gets a name
    // no other run uses.
    m_directory = File.createTempFile ("xquery", "");
    m_directory.delete ();
    m_directory.mkdirs ();
  }

  protected void tearDown ()
  {
    // Every file is deleted first, because delete removes only an empty folder. Files must sit
    // directly in this folder, since subfolders are not emptied.
    File [] files = m_directory.listFiles ();
    for (int ii = 0; ii < files.length; ++ii)
    {
      files [ii].delete ();
    }
    m_directory.delete ();
  }

  /**
   * Writes a query file and returns its path.
   */
  protected String query (String name, String text) throws IOException
  {
    File file = new File (m_directory, name);
    // FileWriter writes in the platform's default charset.
    FileWriter writer = new FileWriter (file);
    writer.write (text);
    writer.close ();
    return file.getPath ();
  }

  /**
   * Runs the command-line program with the given arguments.
   */
  protected void run (String [] args)
  {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream output = new ByteArrayOutputStream ();
    ByteArrayOutputStream errors = new ByteArrayOutputStream ();
    try
    {
      System.setOut (new PrintStream (output, true));
      System.setErr (new PrintStream (errors, true));
      // The program runs in this JVM with both streams captured. The finally restores them even
      // when main throws.
      CommandLineXQuery.main (args);
    }
    finally
    {
      System.setOut (out);
      System.setErr (err);
    }
    m_output = output.toString ();
    m_errors = errors.toString ();
  }

  /**
   * Writes a document file and returns its doc() call.
   */
  protected String document (String name, String text) throws IOException
  {
    query (name, text);
    return "doc(\"file://" + new File (m_directory, name).getPath () + "\")";
  }

  /**
   * Reads a file written by the program.
   */
  protected String read (String name) throws IOException
  {
    BufferedReader reader = new BufferedReader (new FileReader (new File (m_directory, name)));
    // Only the first line is returned, or null when the file is empty.
    String text = reader.readLine ();
    reader.close ();
    return text;
  }
}
