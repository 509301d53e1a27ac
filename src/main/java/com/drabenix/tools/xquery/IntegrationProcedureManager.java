package com.drabenix.tools.xquery;

import com.drabenix.error.TLException;
import com.drabenix.parser.semtex.NullOutputSequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.framework.InsertOutputSequenceWrapper;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.streaming.FileDescriptor;
import com.drabenix.xquery.streaming.XMLInputSequence;

import java.io.File;

/**
 * Dummy procedure manager for use during integration testing of the
 * query interface and the procedure interface.
 * 
 */
public class IntegrationProcedureManager implements ProcedureManager
{
  /**
   * The Writeable used to create, update and drop procedure files comes from the runtime, so the
   * engine's wrapper of the context serves the file URIs.
   */
  public IntegrationProcedureManager ()
  {
  }

  public InputSequence listStoredProcedures (QueryRuntime runtime)
    throws TLException
  {
    Queriable queriable =
      runtime.getQueriable (new CharString (PATH_WITH_WILDCARD));
    return queriable.loadCollection (runtime);
  }

  public OutputSequence createStoredProcedure (
    QueryRuntime runtime, CharArrayReference name)
    throws TLException
  {
    Writeable writeable =
      runtime.getWriteable (getProcedureURI (name));
    OutputSequence output = writeable.getOutputSequence (0, new XSString ());
    // New procedures are written with mode 0 and updates with mode 1, both wrapped for insertion.
    // A file that exists gives the null sequence, and no target.
    return (output instanceof NullOutputSequence) ? null : InsertOutputSequenceWrapper.wrap (
      runtime, output);
  }

  public boolean dropStoredProcedure (
    QueryRuntime runtime, CharArrayReference name)
    throws TLException
  {
    // Returns false without touching storage when the procedure file is absent.
    if (storedProcedureExists (runtime, name))
    {
      CharArrayReference uri = getProcedureURI (name);
      Writeable writeable =
        runtime.getWriteable (uri);
      writeable.delete (uri);

      return true;
    }

    return false;
  }

  public InputSequence getStoredProcedure (
    QueryRuntime runtime, CharArrayReference name)
    throws TLException
  {
    return new XMLInputSequence (
      runtime, new GenericSchemaDefinition (),
      new FileDescriptor (getProcedureURI (name)));
  }

  /**
   * Existence is checked on the plain file path, while reads and writes use the file URI form of
   * the same location.
   */
  public boolean storedProcedureExists (
    QueryRuntime runtime,CharArrayReference name)
    throws TLException
  {
    return new File (getProcedurePath (name).toString ()).exists ();
  }

  public OutputSequence updateStoredProcedure (
    QueryRuntime runtime, CharArrayReference name)
    throws TLException
  {
    Writeable writeable =
      runtime.getWriteable (getProcedureURI (name));
    return InsertOutputSequenceWrapper.wrap (runtime, writeable.getOutputSequence (
      1, new XSString ()));
  }

  public boolean checkPermission (QueryRuntime runtime)
  {
    return true;
  }

  private CharArrayReference getProcedureURI (CharSequence name)
  {
    return new CharString (URI_PREFIX+name+".xml");
  }

  private CharArrayReference getProcedurePath (CharSequence name)
  {
    return new CharString (PATH+name+".xml");
  }

  /**
   * The procedures folder, under the working directory at the time the manager is made.
   */
  private final String PATH =
    System.getProperty ("user.dir").replace ('\\', '/')+"/xmlquery/test/data/procedures/";
  private final String URI_PREFIX =
    "file://"+(PATH.startsWith ("/") ? "" : "/")+PATH;
  /**
   * Wildcard URI that lists every .xml file in the procedures directory.
   */
  private final String PATH_WITH_WILDCARD =
    URI_PREFIX+"*.xml";
}
