/*
 * The engine is started as the command-line tool starts it, and queries are run against a
 * StandaloneQueryContext built by each test. One engine is created in setUp and shut down in
 * tearDown. Each test creates a statement and then prepares, executes, lexxes or parses it, and
 * closes it where it opens one. Results are printed to an in-memory stream, and the tests compare
 * them as UTF-8 strings. Atomic values are separated by spaces and followed by a trailing space
 * and newline, and each node goes on its own line.
 */
package com.drabenix.tools.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequencePrettyPrinter;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.framework.StagedXQueryStatement;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.language.Token;
import com.drabenix.xquery.language.TokenModel;
import com.drabenix.xquery.streaming.parser.html.HTMLParserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import junit.framework.TestCase;

/**
 * A program embeds the engine as the command line does, with the command line's execution
 * context, and hands in its own query context: streams for user:// and fn:input(), external
 * variables, prepared and staged statements.
 */
public class EmbeddingTest extends TestCase
{
  /**
   * Started in setUp and shut down in tearDown, so every test gets an engine that is running.
   */
  private XQueryEngine m_engine;

  protected void setUp () throws TLException
  {
    m_engine = new XQueryEngine ();
    m_engine.initialize (new CommandLineExecutionContext (0), new FunctionRegistry ());
    m_engine.startup ();
  }

  protected void tearDown () throws TLException
  {
    m_engine.shutdown ();
  }

  /**
   * A query context that binds the globals the command-line execution context declares.
   */
  private static StandaloneQueryContext context ()
  {
    // The tig:session-id and tig:user-id globals are bound here, because testIgnoreSystemGlobals
    // shows that a context without them fails with XPDY0002.
    StandaloneQueryContext context = new StandaloneQueryContext (new CharString ("file:///"));
    context.bind ("tig:session-id", "xs:string", "session");
    context.bind ("tig:user-id", "xs:string", "user");
    return context;
  }

  private static String execute (XQueryStatement statement, StandaloneQueryContext context)
    throws TLException, UnsupportedEncodingException
  {
    // Characteristics 0 asks for no special handling; testIgnoreSystemGlobals passes
    // IGNORE_SYSTEM_GLOBALS through the other overload.
    return execute (statement, context, 0);
  }

  private static String execute (XQueryStatement statement, StandaloneQueryContext context,
                                 long characteristics)
    throws TLException, UnsupportedEncodingException
  {
    ByteArrayOutputStream output = new ByteArrayOutputStream ();
    // The pretty printer writes through an autoflushing PrintStream into the byte buffer, and the
    // result is decoded with the same UTF-8 encoding.
    statement.execute (context, new OutputSequencePrettyPrinter (new PrintStream (output, true), "UTF-8"),
                       characteristics);
    return output.toString ("UTF-8");
  }

  /**
   * Runs a transient query over two caller-supplied streams.
   */
  private String run (String query) throws Exception
  {
    StandaloneQueryContext context = context ();
    context.setUserStream (0, new ByteArrayInputStream ("<a><b>1</b><b>2</b></a>".getBytes ("UTF-8")));
    context.setUserStream (1, new ByteArrayInputStream ("<c>x</c>".getBytes ("UTF-8")));
    XQueryStatement statement = m_engine.createTransientQuery (new CharString (query));
    try
    {
      statement.prepare (context);
      return execute (statement, context);
    }
    finally
    {
      // The statement is closed even when prepare or execute throws, so that assertFails can catch
      // the TLException without leaking the statement.
      statement.close ();
    }
  }

  private void assertFails (String query, String code) throws Exception
  {
    try
    {
      run (query);
      // Reached only if the query succeeded, and then the test fails with the query text as its
      // message.
      fail (query);
    }
    catch (TLException x)
    {
      // Only the message's start is compared: the error code followed by its text.
      assertTrue (x.getMessage (), x.getMessage ().startsWith (code));
    }
  }

  public void testUserStreams () throws Exception
  {
    assertEquals ("<c>x</c>\n<b>2</b>\n", run ("doc(\"user://2\"), doc(\"user://1\")/a/b[2]"));
    assertEquals ("<b>1</b>\n<b>2</b>\n", run ("fn:input()//b"));
    assertFails ("doc(\"user://3\")", "xq-dynamic-20002: No user stream defined at index 3.");
    assertFails ("doc(\"user://0\")", "xq-dynamic-20000: user://0 is not a well-formed URI.");
  }

  public void testPreparedQueryAndExternalVariables () throws Exception
  {
    XQueryStatement statement = m_engine.createPreparedQuery (new CharString (
      "declare variable $n as xs:integer external; declare variable $w external;"+
      " for $i in (1, 2) return ($w, $n * $i)"));
    // A prepared query is not registered with the engine until prepare succeeds, and closing it
    // removes it again, as checked below.
    assertNull (m_engine.retrievePreparedQuery (statement.getUniqueId ()));
    StandaloneQueryContext context = context ();
    context.bind ("n", "xs:integer", new Integer (5));
    context.bind ("w", "xs:string", "a");
    assertTrue (statement.prepare (context));
    assertSame (statement, m_engine.retrievePreparedQuery (statement.getUniqueId ()));

    ExternalVariable [] variables = statement.getMetaData ().getExternalVariables ();
    assertEquals (2, variables.length);
    // The externals come back in declaration order. $w has no declared type, so it reports
    // item()*.
    assertEquals ("n xs:integer w item()*", variables [0].getName ()+" "+variables [0].getType ()+
                  " "+variables [1].getName ()+" "+variables [1].getType ());

    // With $n=5 and $w="a", the loop over (1, 2) yields ("a", 5, "a", 10). Running it twice shows
    // that the prepared statement can be reused.
    assertEquals ("a 5 a 10 \n", execute (statement, context));
    assertEquals ("a 5 a 10 \n", execute (statement, context));
    assertEquals (2, statement.getExecutionCount ());
    statement.close ();
    assertNull (m_engine.retrievePreparedQuery (statement.getUniqueId ()));

    StandaloneQueryContext wrong = context ();
    wrong.bind ("n", "xs:integer", "x");
    wrong.bind ("w", "xs:string", "a");
    // The same query text is run as a transient statement without prepare, so the bad value "x"
    // for xs:integer is only detected during execute.
    statement = m_engine.createTransientQuery (statement.getStatement ());
    try
    {
      execute (statement, wrong);
      fail ();
    }
    catch (TLException x)
    {
      assertTrue (x.getMessage (), x.getMessage ().startsWith ("xq-type-00018: FORG0001: x is not a valid lexical form of xs:integer."));
    }
    finally
    {
      statement.close ();
    }
  }

  /**
   * The globals the execution context declares need values, unless the caller asks to ignore them.
   */
  public void testIgnoreSystemGlobals () throws Exception
  {
    // No base URI is given and nothing is bound, so the system globals have no value.
    StandaloneQueryContext bare = new StandaloneQueryContext ();
    XQueryStatement statement = m_engine.createTransientQuery (new CharString ("1 + 2"));
    try
    {
      execute (statement, bare);
      fail ();
    }
    catch (TLException x)
    {
      assertTrue (x.getMessage (), x.getMessage ().startsWith ("xq-dynamic-00003: XPDY0002: The variable {"));
    }
    statement.close ();
    statement = m_engine.createTransientQuery (new CharString ("1 + 2"));
    // The flag has to be passed to both prepare and execute for the query to run on a bare
    // context.
    assertTrue (statement.prepare (bare, XQueryStatement.IGNORE_SYSTEM_GLOBALS));
    assertEquals ("3 \n", execute (statement, bare, XQueryStatement.IGNORE_SYSTEM_GLOBALS));
    statement.close ();
  }

  private static String tokens (TokenModel model)
  {
    StringBuffer result = new StringBuffer ();
    for (Iterator iter = model.iterator (); iter.hasNext (); )
    {
      Token token = (Token) iter.next ();
      result.append (token.getValue ()).append ('@').append (token.getLineNumber ()).append (':')
        .append (token.getLineOffset ()).append (' ');
    }
    return result.toString ();
  }

  /**
   * An editor lexxes and parses a staged statement again and again; the token positions stay the
   * same, and a syntax error leaves the tokens read so far.
   */
  public void testStagedQuery () throws TLException
  {
    // Token lines and columns both count from 0. The "declare variable $" keyword prefix is one
    // token, and g follows at column 18.
    StagedXQueryStatement statement = m_engine.createStagedQuery (
      new CharString ("declare variable $g := 1;\n$g + 2"));
    String expected = "declare variable $@0:0 g@0:18 :=@0:20 1@0:23 ;@0:24 $@1:0 g@1:1 +@1:3 2@1:5 EOF@1:6 ";
    statement.lexx (context ());
    assertEquals (expected, tokens (statement.getTokenModel ()));
    // Parsing after lexxing must not move any token, so the same expected string is checked again.
    statement.parse (context ());
    assertEquals (expected, tokens (statement.getTokenModel ()));
    // The declared $g shows up as a global once the statement has been parsed.
    assertTrue (statement.getGlobals ().hasNext ());

    statement = m_engine.createStagedQuery (new CharString ("for $x in return"));
    try
    {
      statement.parse (context ());
      fail ();
    }
    catch (TLException x)
    {
      assertTrue (x.getMessage (), x.getMessage ().startsWith ("xq-parse-00001: XPST0003: Syntax error at line 1, column 11"));
    }
    // The tokens read before the failure, including EOF, stay in the model for the editor.
    assertEquals ("for $@0:0 x@0:5 in@0:7 return@0:10 EOF@0:16 ", tokens (statement.getTokenModel ()));
  }

  public void testParserFactories ()
  {
    // A known media type maps to the HTML parser factory, and an unknown one gives null rather
    // than an error.
    assertTrue (m_engine.getParserFactory (new CharString ("text/html")) instanceof HTMLParserFactory);
    assertNull (m_engine.getParserFactory (new CharString ("image/png")));
  }
}
