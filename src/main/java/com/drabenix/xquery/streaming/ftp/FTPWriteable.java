package com.drabenix.xquery.streaming.ftp;

import com.drabenix.error.TLException;
import com.drabenix.parser.semtex.NullOutputSequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.MutableInteger;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.update.UpdateProcessor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import com.drabenix.xquery.streaming.ftp.FTPClient.FtpClient;

/**
 * Target object for generating an output sequence to write
 * to a document accessible by the ftp protocol.
 */

public class FTPWriteable
    implements Writeable
{
  /**
   * The full ftp url to the target ("doc(...)") of the update location.
   */
  
  private CharArrayReference m_uri;

  /**
   * The ftp url to the target ("doc(...)") of the update location.
   */
  
  private FTPUrl m_ftpUrl;

  /**
   * Id of the target.
   */

  private CharArrayReference m_documentId;

  /**
   * Set of existing document identifiers from ftp server.
   */

  private Set m_existingDocuments;

  /**
   * Sets <tt>id</tt> to the current document id, or empties it
   * if there is none.
   */

  private final void getUniqueId(XSString id)
  {
    if (m_documentId != null)
    {
      id.attach(m_documentId);
    } else id.makeEmpty();
  }  

  public OutputSequence getOutputSequence(int operation,
                                          XSString uniqueId)
      throws TLException
  {
    // Operation 0 is an insert; anything else is a replace.
    return operation == 0 ?
        getOutputSequenceForInsert(uniqueId) :
        getOutputSequenceForReplace(uniqueId);
  }

  public final boolean delete(CharArrayReference name)
    throws TLException
  {
    throw QueryIOException.ftpOperationNotSupported(m_uri.toString());
  }

  public final boolean clear()
    throws TLException
  {
    throw QueryIOException.ftpOperationNotSupported(m_uri.toString());
  }
    
  public UpdateProcessor getUpdateProcessor(Queriable q)
  {
    return null;
  }

  public Object discover(QName feature)
    throws TLException
  {
    return this;
  }

  public boolean isFeatureSupported(QName logicalFeature,
                                    QName physicalFeature,
                                    Object physicalDescriptor)
  {
    return false;
  }    

  public OutputSequence targetDocument(QueryRuntime runtime,
                                       OutputSequence os,
                                       CharArrayReference url,
                                       int opType,
                                       XSString uniqueid)
    throws TLException
  {
    CharArrayReference target = null;

    // Start off with a validation of the url denoting the target.
    try
    {
      FTPUrl u = new FTPUrl(url);
      target = u.getTarget();
      m_documentId = target;

      // Only the file name may differ from the primary URL; the session is already in that
      // directory. A first session opens in the directory of the target, which differs from the
      // primary URL's when that is a collection.
      assert m_ftpUrl == null || FTPUrl.areEqualUpToFileName(m_ftpUrl, u)
          : "FTPWriteable::targetDocument(): url passed is not consistent with the primary URL.";
      if (m_ftpUrl == null)
      {
        m_ftpUrl = u;
      }
    }
    catch (MalformedURLException e)
    {
      assert false
          : "FTPWriteable::targetDocument(): targeted URIs should be well-formed.";
    }
    
    OutputSequence s = null;

    // An existing sequence keeps its session and only switches files, avoiding a new login for
    // each target.
    if (os != null)
    {
      // Reuse the existing sequence for the new target file.
      ((FTPOutputSequence)os).setFileName(runtime, target);
      s = os;
    }
    else
    {
      try
      {
        // A fresh session is opened without classifying the target, so no existence check is made
        // on this path.
        s = new FTPOutputSequence(openSession(null, null),
                                  m_documentId);
      }
      catch (IOException e)
      {
        // A null sequence is returned so the caller can continue after the error is reported.
        s = NullOutputSequence.getInstance();
        runtime.error(QueryIOException.streamError(e));
      }
    }

    getUniqueId(uniqueid);
    return s;
  }
  
   
  public void release(OutputSequence os)
  {
    ((FTPOutputSequence)os).release();
  }

  /**
   * Simple version of the constructor for this class.
   */

  public FTPWriteable(CharArrayReference uri)
  {
    // Keep a deep copy of the url `uri`.
    m_uri = uri.copy(true);
  }

  /**
   * Listing result if the target was not found.
   */

  private static final int TARGET_UNKNOWN = 0;

  /**
   * Listing result if the target is a directory.
   */

  private static final int TARGET_DIRECTORY = 1;

  /**
   * Listing result if the target is an existing file.
   */

  private static final int TARGET_FILE = 2;

  /**
   * Creates a new output sequence for an insert operation.
   */

  private final OutputSequence getOutputSequenceForInsert(
    XSString uniqueid)
    throws TLException
  {
    // The set is kept across calls and filled by openSession, so each insert sees at least the
    // names listed so far.
    if (m_existingDocuments == null)
    {
      m_existingDocuments = new HashSet();
    }

    MutableInteger response = new MutableInteger(TARGET_UNKNOWN);
    FtpClient session = openSession(response, m_existingDocuments);

    // An unknown target is created under its own name; a directory gets a generated name; an
    // existing file is refused.
    switch (response.getValue())
    {
      case TARGET_UNKNOWN:
        m_documentId = m_ftpUrl.getTarget();
        break;
      
      case TARGET_DIRECTORY:
        // Insert into a directory under a newly generated name.
        m_documentId = createUniqueId();
        break;
        
      case TARGET_FILE:
        closeSession(session);
        throw QueryIOException.
            ftpInsertExists(m_ftpUrl.getTarget().toString());
    }

    try
    {
      // A generated name is written inside the target directory.
      if (response.getValue() == TARGET_DIRECTORY)
      {
        session.cd(m_ftpUrl.getTarget().toString());
      }
      getUniqueId(uniqueid);
      return new FTPOutputSequence(session, m_documentId);
    }
    catch (IOException e)
    {
      throw QueryIOException.streamError(e);
    }
  }

  
  /**
   * Creates a new output sequence for a replace operation.
   */

  private final OutputSequence getOutputSequenceForReplace(XSString uniqeid)
    throws TLException
  {
    // Open a session to the host in order to establish
    //   up-front feasibility of the desired replace.
    
    MutableInteger response = new MutableInteger(TARGET_UNKNOWN);
    // No listing is collected for a replace, so the scan may stop as soon as the target is found.
    FtpClient session = openSession(response, null);
    
    switch (response.getValue())
    {
      case TARGET_UNKNOWN:
        closeSession(session);
        throw QueryIOException.ftpTargetUnknown(m_ftpUrl.getTarget().toString(),
                                                m_uri.toString());
      
      case TARGET_DIRECTORY:
        closeSession(session);
        throw QueryIOException.ftpReplaceIsDirectory(m_ftpUrl.getTarget().toString());
        
      case TARGET_FILE:
        m_documentId = m_ftpUrl.getTarget();
        break;
    }
    
    try
    {
      getUniqueId(uniqeid);
      return new FTPOutputSequence(session, m_documentId);
    }
    catch (IOException e)
    {
      throw QueryIOException.streamError(e);
    }
  }

  /**
   * Opens a session to the server, changes to the target directory and
   * classifies the target; the session is left open.
   */

  private final FtpClient openSession(
      MutableInteger targetClass,
      Set enumerationListing)
      throws TLException
  {
    FtpClient ftp;

    // Initialize parameters based on state info.
    
    if (targetClass != null)
    {
      // The class is reset to TARGET_UNKNOWN so a target absent from the listing is reported as
      // unknown.
      targetClass.setValue(0);
    }

    // The URL is parsed lazily on first use and then kept for later sessions.
    if (m_ftpUrl == null)
    {
      try
      {
        m_ftpUrl = new FTPUrl(m_uri);
      }
      catch (MalformedURLException e)
      {
        throw QueryIOException.malformedUri(e,m_uri.toString());
      }
    }
    
    try
    {
      ftp = new FtpClient(
              m_ftpUrl.getHost(),
              m_ftpUrl.getPort());
  
      ftp.login(
        m_ftpUrl.getUserName(),
        m_ftpUrl.getPassword());	

      // Always binary.
      ftp.binary();
    }
    catch (UnknownHostException e)
    {
      throw QueryIOException.ftpConnectFailure(m_ftpUrl.getHost());
    }
    catch (IOException e)
    {
      throw QueryIOException.streamError(e);
    }

    if (ftp != null)
    {
      try
      {
        ftp.cd(m_ftpUrl.getDirectories());
        FTPListing listing = new FTPListing(false /*hasGroup*/);
        listing.parse(ftp.list());

        try
        {
          FTPEntry e = (FTPEntry)listing.next();

          while (e != null)
          {
            // Only file names are collected, since generated ids must not clash with existing
            // files.
            if (enumerationListing != null && !e.isDirectory())
            {
              // Deep copy since the buffer associated
              //  with `listing` returned strings is
              //  reused.
              enumerationListing.add(e.getName().copy(true));
            }

            if (e.getName().equals(m_ftpUrl.getTarget()))
            {
              if (targetClass != null)
              {
                targetClass.setValue(
                  e.isDirectory() ? TARGET_DIRECTORY : TARGET_FILE);
              }
              
              // When a listing is being built the loop goes on past the target to record every
              // name.
              if (enumerationListing == null)
              {
                // Target found, exit if no enum to build.
                break;
              }
            }
            
            e = (FTPEntry)listing.next();
          }
        }
        finally
        {
          listing.close();
        }
      } 
      catch (IOException e)
      {
        throw QueryIOException.streamError(e);
      }
    }
    
    return ftp;
  }

  /**
   * Closes a session whose target is refused; a failure to close
   * is ignored, as the refusal is reported.
   */

  private static final void closeSession(FtpClient session)
  {
    try
    {
      session.closeServer();
    }
    catch (IOException e)
    { }
  }
  
  
  /**
   * Temporary header for a document id.
   */
  
  private static final String HEADER = "xquery-temp";

  /**
   * Builds a document id from the header and the current time that
   * is not among the existing documents.
   */
  
  private final CharArrayReference createUniqueId()
  {
    UnsyncStringBuffer s =
        new UnsyncStringBuffer(HEADER.length() + 20);
    
    long t = System.currentTimeMillis();
    s.append(HEADER);
    s.append(t);

    // Start with the current millisecond and count up until the name is free, e.g.
    // "xquery-temp1000" taken gives "xquery-temp1001".
    while (m_existingDocuments.contains(s))
    {
      // Only the number after the header is removed before the next one is appended.
      s.deleteLast(s.length() - HEADER.length());
      s.append(++t);
    }
    
    return s;
  }

  
  static Class ftpWriteableClass;

  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
