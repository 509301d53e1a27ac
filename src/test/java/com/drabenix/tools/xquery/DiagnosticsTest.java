package com.drabenix.tools.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.framework.StagedXQueryStatement;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.language.Token;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The diagnostics chosen by system properties, and the token positions an editor reads. The
 * engine reads the properties once per JVM, so each such run starts the program in a JVM of its
 * own.
 */
public class DiagnosticsTest extends QueryTestCase
{
  public void testCodeDumpFollowsTheLevel () throws Exception
  {
    String file = query ("flwor.xq", "for $i in (1, 2, 3) return $i * 2");
    File code = new File (m_directory, "code");
    code.mkdir ();
    fork ("-Dxquery.code="+code.getPath (), new String [] {"-op", file});
    assertEquals ("[unoptimized.java, unoptimized.xml]", dumped (code));
    fork ("-Dxquery.code="+code.getPath (), new String [] {"-cg", file});
    assertEquals ("[$$xq.class, $$xq.java, mapped.xml, unmapped.xml, unoptimized.java, unoptimized.xml]",
                  dumped (code));
    File [] files = code.listFiles ();
    for (int ii = 0; ii < files.length; ++ii)
    {
      files [ii].delete ();
    }
    code.delete ();
  }

  /**
   * The plans of a query that calls a document-style operation, whose argument is an element of an
   * anonymous type, are dumped whole, on the web service tests' stand-in.
   */
  public void testCodeDumpOfWebServiceCall () throws Exception
  {
    WebServiceTest service = new WebServiceTest ();
    service.setUp ();
    File code = new File (m_directory, "code");
    code.mkdir ();
    try
    {
      fork ("-Dxquery.code="+code.getPath (), new String [] {"-opt", "0", query ("ws.xq",
        "import service namespace c = \"file://"+new File (service.m_directory, "calc.wsdl").getPath ()
        +"\"; count(c:add(<c:add><c:a>10</c:a><c:b>3</c:b></c:add>)/c:sum)")});
    }
    finally
    {
      service.tearDown ();
    }
    assertEquals (m_errors, -1, m_errors.indexOf ("Exception"));
    assertTrue (m_output, m_output.endsWith ("1 \n"));
    assertTrue (new File (code, "com.drabenix.xquery.gen.unoptimized.xml").length () > 0);
    dumped (code);
    code.delete ();
  }

  public void testTiming () throws Exception
  {
    fork ("-Dxquery.timing", new String [] {query ("sum.xq", "sum((1, 2, 3))")});
    assertTrue (m_output, m_output.endsWith ("6 \n"));
    assertTrue (m_errors, m_errors.indexOf ("Execution time: ") >= 0);
    // The per-path report follows the execution time.
    assertTrue (m_output, m_output.indexOf ("<timing path=\"") >= 0);
  }

  /**
   * A hash join reports its table's statistics.
   */
  public void testStats () throws Exception
  {
    query ("bib.xml", "<bib><book year=\"1994\"><title>A</title></book>"
           +"<book year=\"2000\"><title>B</title></book></bib>");
    fork ("-Dxquery.stats", new String [] {"-opt", "2", query ("join.xq",
      "for $a in doc(\"bib.xml\")//book, $b in doc(\"bib.xml\")//book"
      +" where $a/title = $b/title return string($b/@year)")});
    assertEquals (m_errors, "\nMapped 2 TypedValue(s).\nMapped 0 InputSequence(s).\n"
      +"Matched 2 TypedValue(s).\nMatched 0 InputSequence(s).\n"
      +"Used 2 headers, averaging 1.0 entries each.\n1994 2000 \n",
      m_output.substring (m_output.indexOf ("\nMapped")));
  }

  /**
   * A hash join profiled through the test option loads, gives its result and reports the profile.
   */
  public void testHashProfiling () throws IOException
  {
    String d = document ("bib.xml", "<bib><book year=\"1994\"><title>A</title></book>"
                         +"<book year=\"2000\"><title>B</title></book></bib>");
    run (new String [] {"-opt", "2", query ("profile.xq",
      "declare namespace t = \"test\"; declare option t:hash-profiling \"true\";\n"
      +"for $a in "+d+"//book, $b in "+d+"//book where $a/title = $b/title return string($b/@year)")});
    assertTrue (m_errors + m_output, m_output.startsWith ("1994 2000 \n"));
    assertTrue (m_errors, m_errors.indexOf ("Hash profile for:") >= 0);
  }

  /**
   * An editor's staged query gives the multiplying '*' its own line and column.
   */
  public void testStagedTokenPositions () throws TLException
  {
    XQueryEngine engine = new XQueryEngine ();
    engine.initialize (new CommandLineExecutionContext (0), new FunctionRegistry ());
    engine.startup ();
    StagedXQueryStatement statement = engine.createStagedQuery (new CharString ("let $a := 4\nreturn $a * 3"));
    statement.lexx (new StandaloneQueryContext (new CharString ("file:///")));
    engine.shutdown ();
    StringBuffer tokens = new StringBuffer ();
    for (Iterator iter = statement.getTokenModel ().iterator (); iter.hasNext (); )
    {
      Token token = (Token) iter.next ();
      tokens.append (token.getValue ()).append ('@').append (token.getLineNumber ()).append (':')
        .append (token.getLineOffset ()).append (' ');
    }
    assertEquals ("let $@0:0 a@0:5 :=@0:7 4@0:10 return@1:0 $@1:7 a@1:8 *@1:10 3@1:12 EOF@1:13 ",
                  tokens.toString ());
  }

  /**
   * Lists the dumped files without the class prefix and the query's generated id, then removes
   * them.
   */
  private String dumped (File code)
  {
    File [] files = code.listFiles ();
    String [] names = new String [files.length];
    for (int ii = 0; ii < files.length; ++ii)
    {
      names [ii] = files [ii].getName ().replaceFirst ("^com\\.drabenix\\.xquery\\.gen\\.", "")
        .replaceFirst ("_[0-9]+", "");
      files [ii].delete ();
    }
    Arrays.sort (names);
    return Arrays.asList (names).toString ();
  }

  /**
   * Runs the command-line program in a new JVM with one system property.
   */
  private void fork (String property, String [] args) throws Exception
  {
    List command = new ArrayList ();
    command.add (System.getProperty ("java.home")+File.separator+"bin"+File.separator+"java");
    command.add ("-ea");
    command.add (property);
    command.add ("-cp");
    command.add (System.getProperty ("java.class.path"));
    command.add (CommandLineXQuery.class.getName ());
    command.addAll (Arrays.asList (args));
    ProcessBuilder builder = new ProcessBuilder (command);
    builder.directory (m_directory);
    builder.redirectError (new File (m_directory, "errors.txt"));
    Process process = builder.start ();
    m_output = read (process.getInputStream ());
    process.waitFor ();
    File errors = new File (m_directory, "errors.txt");
    m_errors = new String (java.nio.file.Files.readAllBytes (errors.toPath ()), "UTF-8");
    errors.delete ();
  }

  private static String read (InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream ();
    byte [] buffer = new byte [4096];
    for (int count = in.read (buffer); count >= 0; count = in.read (buffer))
    {
      out.write (buffer, 0, count);
    }
    return out.toString ("UTF-8");
  }
}
