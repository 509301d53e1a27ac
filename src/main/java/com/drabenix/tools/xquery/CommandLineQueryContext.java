/*
 * Supplies the query context the command-line tool gives each query: a base URI built from the
 * working directory, messages to standard error filtered by a severity mask, a map of options, and
 * three fixed external variable bindings. It provides no input streams and no implicit context.
 * The three log methods share the mask from the constructor; each prints a severity prefix through
 * preamble and then the message.
 */
package com.drabenix.tools.xquery;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.framework.ExternalVariableFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Query context for the command-line XQuery tool.
 */
class CommandLineQueryContext implements QueryContext
{
  /**
   * Options keyed by QName; a later setOption with an equal key replaces the earlier value, and a
   * key never set reads back as null.
   */
  private Map   m_options;
  /**
   * Severity bits to print, as preamble names them: 1 fatal, 2 error, 4 warning, 8 info, 16 debug.
   * CommandLineXQuery builds it from its flags.
   */
  private int   m_priorityMask;

  /**
   * Constructor.
   */
  CommandLineQueryContext (int priorityMask)
  {
    m_priorityMask = priorityMask;
    m_options = new HashMap ();
  }

  public final CharArrayReference getBaseURI ()
  {
    String currentDirectory =
      System.getProperty (CURRENT_DIRECTORY);
    // Checked only when assertions are enabled; without them a missing property fails at its first
    // use below with a NullPointerException.
    assert (currentDirectory != null) :
      ("CommandLineQueryContext::getBaseURI():"+
       " no current directory");

    // Capacity is only an initial size; a leading slash before a drive letter and the trailing
    // slash grow the buffer as needed.
    int length =
      currentDirectory.length ()+
      "file".length ()+
      "://".length ();
    UnsyncStringBuffer uri =
      new UnsyncStringBuffer (length);

    uri.append ("file");
    uri.append ("://");
    // Paths that do not start with a slash, such as drive-letter paths, get one, so the URI has
    // three slashes after the scheme.
    if (!currentDirectory.startsWith ("/"))
    {
      uri.append ('/');
    }

    // Convert backslash separators to forward slashes.
    int pos = 0;
    // Each pass appends the text from pos up to the next backslash, then a forward slash; pos is
    // moved past that backslash before the next search.
    for (int nextPos = currentDirectory.indexOf ('\\');
         nextPos >= 0;
         nextPos =
           currentDirectory.indexOf ('\\', pos))
    {
      uri.append (currentDirectory, pos, nextPos - pos);
      uri.append ('/');

      pos = nextPos+1;
    }

    uri.append (currentDirectory, pos,
                currentDirectory.length ()-pos);
    uri.append ('/');

    return uri;
  }

  /**
   * A message is printed only if its severity shares a bit with the mask. The result depends on
   * severity alone, not on whether anything was printed: false for 1, true otherwise.
   */
  public final boolean log (int severity, String message)
  {
    if ((m_priorityMask & severity) != 0)
    {
      preamble (severity);
      System.err.println (message);
    }

    return (severity != 1);
  }

  public final boolean log (int severity,
                            CharArrayReference reference)
  {
    if ((m_priorityMask & severity) != 0)
    {
      preamble (severity);
      System.err.println (reference);
    }

    return (severity != 1);
  }

  public final boolean log (int severity, TLMessageEnabled message)
  {
    if ((m_priorityMask & severity) != 0)
    {
      preamble (severity);
      System.err.println (message.getMessage ());
      System.err.println ();
    }

    return (severity != 1);
  }

  public final InputStream getStream (int dataSourceIndex)
    throws IOException
  {
    return null;
  }

  public int getStreamCount () throws IOException
  {
    return 0;
  }

  /**
   * Builds a new list on each call, holding three external variables, each typed xs:string with a
   * fixed value.
   */
  public final Iterator getBindings ()
  {   // external bindings.
    ArrayList bindings = new ArrayList (3);
    bindings.add (
      ExternalVariableFactory.create ("tig:session-id",
                                      "xs:string",
                                      "sessionID"));
    bindings.add (
      ExternalVariableFactory.create ("sample-external",
                                      "xs:string",
                                      "external-value"));
    bindings.add (
      ExternalVariableFactory.create ("tig:user-id",
                                      "xs:string",
                                      "userID"));
    return bindings.iterator ();
  }

  public final CharArrayReference getOption (QName key)
  {
    return (CharArrayReference) m_options.get (key);
  }

  public void setOption (QName key, CharArrayReference value)
  {
    m_options.put (key, value);
  }

  public final Queriable getImplicitContext ()
  {
    return null;
  }

  /**
   * Severity must be exactly one of the mask bits 1, 2, 4, 8 or 16; a combined or other value throws.
   */
  private void preamble (int severity)
  {
    switch (severity)
    {
    case 1:
      System.err.print ("[fatal]: ");
      break;
    case 2:
      System.err.print ("[error]: ");
      break;
    case 4:
      System.err.print ("[warning]: ");
      break;
    case 8:
      System.err.print ("[info]: ");
      break;
    case 16:
      System.err.print ("[debug]: ");
      break;
    default:
      throw new RuntimeException ("unknown priority");
    }
  }
  
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
   * same message.
   */
  static Class classForName(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
   }
    
  private static final String CURRENT_DIRECTORY = "user.dir";
}
