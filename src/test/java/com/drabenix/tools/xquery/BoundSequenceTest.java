/*
 * Each test starts an engine, binds an external string sequence in a standalone context and runs a
 * small query against it. setUp initializes and starts the engine and tearDown shuts it down, so
 * every test gets its own engine. The run helper prepares the query, executes it twice into one
 * buffer and returns the printed text.
 */
package com.drabenix.tools.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequencePrettyPrinter;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.functions.FunctionRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * An embedding program binds an external variable to several values; the query sees each value
 * as its own item.
 */
public class BoundSequenceTest extends TestCase
{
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

  private String run (String query, Object [] values) throws Exception
  {
    StandaloneQueryContext context = new StandaloneQueryContext (new CharString ("file:///"));
    context.bind ("tig:session-id", "xs:string", "session");
    context.bind ("tig:user-id", "xs:string", "user");
    // The array is bound as type xs:string*, and each of its elements reaches the query as a
    // separate item.
    context.bind ("v", "xs:string*", values);
    XQueryStatement statement = m_engine.createPreparedQuery (new CharString (query));
    try
    {
      // A second execution with the same context sees the values again.
      ByteArrayOutputStream output = new ByteArrayOutputStream ();
      // Both executions write into the same buffer, so every expected string holds the result
      // twice, as in "3 \n3 \n".
      for (int i = 0; i < 2; i++)
        statement.execute (context, new OutputSequencePrettyPrinter (new PrintStream (output, true), "UTF-8"));
      return output.toString ("UTF-8");
    }
    finally
    {
      // The statement is closed in finally, so it is closed even when an execution throws.
      statement.close ();
    }
  }

  public void testSeveralValues () throws Exception
  {
    String declare = "declare variable $v as xs:string* external; ";
    assertEquals ("3 \n3 \n", run (declare + "count($v)", new Object [] {"a", "b", "c"}));
    // Sorting descending gives "c b a " only if a, b and c are three separate strings, not one
    // joined value.
    assertEquals ("c b a \nc b a \n", run (declare + "for $s in $v order by $s descending return $s",
                                           new Object [] {"a", "b", "c"}));
    assertEquals ("1 \n1 \n", run (declare + "count($v)", new Object [] {"a"}));
  }
}
