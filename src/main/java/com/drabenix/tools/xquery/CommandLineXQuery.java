/*
 * Runs XQuery files from the command line. main reads the flags into an execution level, a message
 * mask, an optimization level, a store name and a memory-monitoring switch, and collects the other
 * arguments as file names. It then starts one engine, runs each file through process with a fresh
 * context, and shuts the engine down in a finally block. process reads the file, creates a
 * transient statement or, with -store, a stored one, and echoes the query to standard error. It
 * then prepares the statement, stores and reloads it when storing, and executes it into
 * pretty-printed UTF-8 on standard output.
 */
package com.drabenix.tools.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.event.EventNotifier;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequencePrettyPrinter;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.framework.stored.StoredProcedure;
import com.drabenix.xquery.functions.FunctionRegistry;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * XQuery utility class for the command-line.
 * 
 */
public class CommandLineXQuery
{
  private CommandLineXQuery ()
  {
  }

  public static void main (String [] args)
  {
    // Severity bits OR-ed together from the message flags, so -fatal -warning gives 5. No single
    // flag sets 8; only -all (0x1f) does. The mask is passed to both contexts.
    int priorityMask = 0;
    // Execution level, -1 until a level flag is seen: pa 1, sa 2, ep 3, op 4, cg 5, da 6. A second
    // level flag prints an error and ends the program.
    int mode = -1;

    String storeQuery = null;
    boolean monitorMemory = false;

    ArrayList files = new ArrayList ();
    // -1 means no -opt was given, so no option is set; an explicit -opt -1 has the same effect.
    int optimizationLevel = -1;
    for (int ii = 0; ii < args.length; ++ii)
    {
      String arg = args [ii];

      // Any argument starting with a dash is a flag; every other argument is a query file name.
      if (arg.charAt (0) == '-')
      {
        if (Strings.equalsSubsequence (arg, 1, arg.length (), PARSING))
        {
          if (mode > 0)
          {
            System.err.println ();
            System.err.println ("error: Query Level can only be set once.");
            System.err.println ();
            return;
          }

          mode = 1;
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), STATIC_ANALYSIS))
        {
          if (mode > 0)
          {
            System.err.println ();
            System.err.println ("error: Query Level can only be set once.");
            System.err.println ();
            return;
          }

          mode = 2;
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), EXECUTION_PLAN))
        {
          if (mode > 0)
          {
            System.err.println ();
            System.err.println ("error: Query Level can only be set once.");
            System.err.println ();
            return;
          }

          mode = 3;
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), OPTIMIZATION))
        {
          if (mode > 0)
          {
            System.err.println ();
            System.err.println ("error: Query Level can only be set once.");
            System.err.println ();
            return;
          }

          mode = 4;
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), CODE_GENERATION))
        {
          if (mode > 0)
          {
            System.err.println ();
            System.err.println ("error: Query Level can only be set once.");
            System.err.println ();
            return;
          }

          mode = 5;
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), DYNAMIC_ANALYSIS))
        {
          if (mode > 0)
          {
            System.err.println ();
            System.err.println ("error: Query Level can only be set once.");
            System.err.println ();
            return;
          }

          mode = 6;
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), OPT_LEVEL))
        {
          // If -opt is the last argument, it is skipped and the level stays unset. Otherwise the
          // next argument is consumed as the level, and text that is not an integer prints usage
          // and ends the program.
          if (args.length > (ii+1))
          {
            try
            {
              optimizationLevel = Integer.parseInt (args [++ii]);
            }
            catch (NumberFormatException x)
            {
              System.err.println ("Optimization level must be a digit.");
              usage ();
              return;
            }
          }
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), TRACE))
        {
          priorityMask |= 0x10;
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), FATAL))
        {
          priorityMask |= 1;
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), ERROR))
        {
          priorityMask |= 2;
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), STORE_QUERY))
        {
          // -store consumes the next argument as the stored procedure name; with none left, usage
          // is printed and nothing runs.
          ii++;
          if (ii >= args.length)
          {
            usage ();
            return;
          }

          storeQuery = args [ii];
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), WARNING))
        {
          priorityMask |= 4;
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), ALL_MESSAGES))
        {
          priorityMask |= 0x1f;
        }
        else if (Strings.equalsSubsequence (arg, 1, arg.length (), MONITOR_MEMORY))
        {
          monitorMemory = true;
        }
        else
        {
          System.err.println ("error: Unrecognized flag "+
                              arg.substring (1));
          System.err.println ();
          usage ();
        }
      }
      else
      {
        files.add (arg);
      }
    }

    // With no files nothing runs, whatever flags were given.
    if (files.size () == 0)
    {
      usage ();
      return;
    }

    if (mode < 0)
    {
      mode = 6;   // dynamic analysis
    }

    // One engine serves all files. It is created outside the try, so the finally block can shut it
    // down even when initialize or startup failed.
    XQueryEngine engine = new XQueryEngine ();
    try
    {
      // Shared by every file, so the results of successive queries follow one another on standard
      // output.
      OutputSequence output =
        new OutputSequencePrettyPrinter (System.out, "UTF-8");

      engine.initialize (
        new CommandLineExecutionContext (priorityMask),
        new FunctionRegistry ());
      // With -mm the memory pool reports its events to standard error.
      if (monitorMemory && engine.getBufferAllocator () instanceof EventNotifier)
      {
        ((EventNotifier) engine.getBufferAllocator ()).addEventListener (MemoryMonitor.getInstance ());
      }
      engine.startup ();

      // Files are processed in command-line order; a query error is reported and the next file
      // is processed.
      for (Iterator iter = files.iterator (); iter.hasNext (); )
      {
        // Each file gets its own query context, so options one query declares do not carry over
        // to the next.
        QueryContext context =
          new CommandLineQueryContext (priorityMask);
        // The option is set only when -opt was given. If setting it fails, the stack trace is
        // printed and the file still runs without it.
        if (optimizationLevel != -1)
        {
          try
          {
            context.setOption (XQueryOptions.OPTIMIZE,
                               new XSInteger (optimizationLevel));
          }
          catch (TLException x)
          {
            x.printStackTrace ();
          }
        }
        try
        {
          // Only TLException is caught here. An IOException, such as a missing file, reaches the
          // outer Throwable handler, which ends the loop, so later files are not run.
          process (engine, context, output, (String) iter.next (), mode, storeQuery);
        }
        catch (TLException x)
        {
          System.err.println ("error: "+x.getLocalizedMessage ());
          System.err.println ();
        }
      }
    }
    catch (TLException x)
    {
      // A TLException here comes from setting up the engine, before the loop over files.
      System.err.println ("error: "+x.getLocalizedMessage ());
      System.err.println ();
      x.printStackTrace ();
    }
    catch (Throwable t)
    {
      System.err.println ("error: An exception occurred during processing.");
      System.err.println ();
      t.printStackTrace ();
    }
    finally
    {
      try
      {
        // Runs after success or failure; its own errors are reported and not rethrown.
        engine.shutdown ();
      }
      catch (TLException x)
      {
        System.err.println ("error: "+x.getLocalizedMessage ());
        System.err.println ();
        x.printStackTrace ();
      }
      catch (Throwable t)
      {
        System.err.println ("error: An exception occurred during processing.");
        System.err.println ();
        t.printStackTrace ();
      }
    }
  }

  /**
   * mode is the execution level set on the statement. storeQuery, when not null, is the procedure
   * name that every file is stored under, so successive files share one name.
   */
  private static void process (XQueryEngine engine, QueryContext context,
                               OutputSequence output, String fileName,
                               int mode, String storeQuery)
    throws TLException, IOException
  {
    // Reads the whole file before any statement is created; an IOException propagates to main.
    CharArrayReference query = acquireQuery (fileName);

    XQueryStatement queryStatement = null;
    XQueryStatement storedStatement = null;
    // Only statements created here are cast to StoredProcedure below.
    if(storeQuery != null)
      queryStatement = engine.createStoredQuery (getStorageURI (storeQuery), query);
    else
      queryStatement = engine.createTransientQuery (query);

    System.err.println ("Processing next query...");
    System.err.println (query);
    System.err.println ();

    // Set on this first statement here and again on the reloaded one, which is a separate object.
    queryStatement.setExecutionLevel (mode);
    try
    {
      // A query that does not compile is not stored; its run reports its static errors.
      if (queryStatement.prepare (context) && storeQuery != null)
      {
        // Store the query through the procedure manager, which the reload reads from.
        CharArrayReference storageURI = getStorageURI (storeQuery);
        ((StoredProcedure)queryStatement).store (
          engine.getExecutionContext ().getProcedureManager ().updateStoredProcedure (
            engine.getCurrentRuntime (), storageURI));
        // Kept so the finally block can still close the first statement after queryStatement is
        // replaced by the reload.
        storedStatement = queryStatement;

        // Reload the stored query, to run as far as the first; a copy cached from an earlier file
        // is dropped first.
        engine.removeStoredQueryFromCache (storageURI);
        queryStatement = engine.retrieveStoredQuery (storageURI);
        queryStatement.setExecutionLevel (mode);
      }

      // Run the query and populate the output sequence.
      queryStatement.execute (context, output);
    }

    finally
    {
      // After storing, both the stored and the reloaded statement are closed.
      queryStatement.close ();
      // Null unless the query was stored, so without -store only one statement is closed.
      if (storedStatement != null) storedStatement.close ();
    }
  }

  /**
   * Reads the file in 4096-character chunks with the platform default charset until read returns
   * -1; an empty file gives an empty query.
   */
  private static CharArrayReference acquireQuery (String fileName)
    throws IOException
  {
    UnsyncStringBuffer query = new UnsyncStringBuffer ();
    FileReader reader = null;
    try
    {
      reader = new FileReader (fileName);
      char [] array = new char [4096];
      for (int ii = reader.read (array); ii >= 0; ii = reader.read (array))
      {
        query.append (array, 0, ii);
      }
    }
    finally
    {
      // reader is null when the FileReader constructor threw, such as for a missing file;
      // otherwise it is closed whether reading succeeded or not.
      if (reader != null) reader.close ();
    }

    return query;
  }

  private static void usage ()
  {
    System.err.println ("usage: xquery [flags] <file1> <file2> ... <file-n>");
    System.err.println ();

    System.err.println ("flags:");
    System.err.println ();

    System.err.println ("   -pa         Informs the query to only process to the point of ");
    System.err.println ("               parsing.");
    System.err.println ("   -sa         Informs the query to only process to the point of ");
    System.err.println ("               static analysis.");
    System.err.println ("   -ep         Informs the query to only process to the point of ");
    System.err.println ("               plan generation.");
    System.err.println ("   -op         Informs the query to only process to the point of ");
    System.err.println ("               optimization.");
    System.err.println ("   -cg         Informs the query to only process to the point of ");
    System.err.println ("               code generation.");
    System.err.println ("   -da         Informs the query to only process to the point of ");
    System.err.println ("               dynamic analysis.");

    System.err.println ("   -opt N      Sets the optimization level to N (must be a digit).");
    System.err.println ("   -trace      Enables trace-level messages.");
    System.err.println ("   -fatal      Enables fatal-level messages.");
    System.err.println ("   -error      Enables error-level messages.");
    System.err.println ("   -warning    Enables warning-level messages.");
    System.err.println ("   -all        Enables all levels of messages.");

    System.err.println ("   -mm         Monitor memory pooling.");
    System.err.println ("   -store      The file name to which to store.");

    System.err.println ();
  }

  /**
   * The storage URI of a stored query is its procedure name.
   */
  protected static CharArrayReference getStorageURI (String s)
  {
    return new CharString (s);
  }

  /**
   * Flag names as typed after the dash.
   */
  private static final String PARSING = "pa";
  private static final String STATIC_ANALYSIS = "sa";
  private static final String EXECUTION_PLAN = "ep";
  private static final String OPTIMIZATION = "op";
  private static final String OPT_LEVEL = "opt";
  private static final String CODE_GENERATION = "cg";
  private static final String DYNAMIC_ANALYSIS = "da";
  private static final String TRACE = "trace";
  private static final String FATAL = "fatal";
  private static final String ERROR = "error";
  private static final String WARNING = "warning";
  private static final String ALL_MESSAGES = "all";
  private static final String MONITOR_MEMORY = "mm";
  private static final String STORE_QUERY = "store";
}
