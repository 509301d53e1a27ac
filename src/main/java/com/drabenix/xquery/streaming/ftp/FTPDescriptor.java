package com.drabenix.xquery.streaming.ftp;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

/**
 * FTPDescriptor is a stream descriptor for a document or a directory on an
 * FTP server.  When the target is a directory, each file in it is returned
 * in turn, and the name of the current file is appended to the document URI.
 */
public class FTPDescriptor implements StreamDescriptor {
  /**
   * The URL of the target.
   */
  private CharArrayReference m_uri;
  /**
   * The FTP session used to read the target.
   */
  private FTPClient m_ftpClient;
  /**
   * The FTP URL representation of the target's URL, which is decomposed.
   */
  private FTPUrl m_ftpUrl;
  /**
   * To support multiple returned documents, jam the returned document URI
   * into the mutable m_documentURI.
   */
  private UnsyncStringBuffer m_documentURI;
  /**
   * Stores the length of the file last read as a document in the document set.
   */
  private int m_lastDocumentNameLength;
  /**
   * The listing of files when the target is a directory.
   */
  private FTPListing m_ftpListing;
  /**
   * A cached exception capturing a malformed URI.
   */
  private TLException m_tlException;
  /**
   * Determines whether or not the document has been accessed.
   */
  private boolean m_isDocumentAccessed;
  /**
   * Determines whether or not the target of the descriptor is a directory.
   */
  private boolean m_isDirectory;
  /**
   * Determines whether or not the descriptor is intended as a document; if
   * false and the target is a directory, the session enters that directory.
   */
  private final boolean m_isDocument;

  /**
   * Construct a stream descriptor identified by the given URI.
   */
  public FTPDescriptor(CharArrayReference uri) {
    // A descriptor built from a URI alone is meant as a document.
    this(uri, true);
  }

  /**
   * Construct a stream descriptor identified by the given URI that asserts
   * whether the descriptor is intended as a document or a directory.
   */
  public FTPDescriptor(CharArrayReference uri, boolean isDocument) {
    m_uri = uri.copy(true);
    m_isDocument = isDocument;

    // Starts as the full URI. For a directory, a '/' and then entry names are appended.
    m_documentURI = new UnsyncStringBuffer(uri.length()).append(uri);

    try {
      // A parse failure is kept instead of thrown. getStream reports it through the runtime, and
      // openSession throws it.
      m_ftpUrl = new FTPUrl(m_uri);
    } catch (MalformedURLException malformedURLException) {
      m_tlException = QueryIOException.malformedUri(malformedURLException,
          uri.toString());
    }
  }

  /**
   * Returns true if the target is not a directory, opening a session to
   * find out if none is open and closing it again.
   */
  public final boolean isDocument()
      throws TLException {
    // With no open session, one is opened only to learn the target's type and closed again. Throws
    // if the target is not listed.
    if (m_ftpClient == null) {
      openSession();
      closeSession();
    }

    return !m_isDirectory;
  }

  /**
   * Return the URI of the target addressed by this descriptor.
   */
  public final CharArrayReference getOriginatingURI() {
    return m_ftpUrl.getURI();
  }

  /**
   * Return the URI of the last document read from the requested target.
   */
  public final CharArrayReference getDocumentURI() {
    return m_documentURI;
  }

  /**
   * Return a stream to read the contents of the specified URI.
   */
  public final InputStream getStream(QueryRuntime queryRuntime)
      throws TLException {

    // A malformed URI is reported to the runtime and yields no stream, not an exception.
    if (m_tlException != null) {
      queryRuntime.error(m_tlException);
      return null;
    }

    if (m_ftpClient == null) {
      openSession();
    }

    InputStream result = null;

    if (m_ftpClient != null) {
      if (m_isDirectory) {
        // List the files in the directory.
        if (m_ftpListing == null) {
          try {
            // The listing is created on the first call and reused, so each call returns the next
            // file.
            m_ftpListing = m_ftpClient.listFiles();
          } catch (IOException ioException) {
            throw QueryIOException.streamError(ioException);
          }
        }

        if (m_ftpListing != null) {
          // If the directory is exhausted of entries, then return null,
          // otherwise return a stream to read the current document.
          FTPEntry ftpEntry = (FTPEntry) m_ftpListing.next();

          if (ftpEntry != null) {
            // To support multiple documents in the URI, fix the URI by
            // removing the last part of the previous and appending the current
            // entry name.
            m_documentURI.deleteLast(m_lastDocumentNameLength);
            m_documentURI.append(ftpEntry.getName());

            m_lastDocumentNameLength = ftpEntry.getName().length();

            try {
              // The stream must be closed through close() before the next call, because the
              // session cannot start another transfer until then.
              return m_ftpClient.get(ftpEntry.getName().toString());
            } catch (IOException ioException) {
              // The entry could not be read; report the failure.
              throw QueryIOException.streamError(ioException);
            }
          }
        }
      } else {
        // The document is only returned once.
        if (!m_isDocumentAccessed) {
          // m_isDocumentAccessed is set even when the read fails, so every later call returns
          // null.
          try {
            return m_ftpClient.get(m_ftpUrl.getTarget().toString());
          } catch (IOException ioException) {
            // Any read failure of a single document is reported as the URI not naming a document.
            throw QueryIOException.uriNotDocument(m_uri.toString());
          } finally {
            m_isDocumentAccessed = true;
          }
        }
      }
    }

    // Reached only when the directory has no more files or the document was already read, so the
    // result is null.
    return result;
  }

  /**
   * Return true if the resource (URI) referenced by this descriptor exists.
   */
  public final boolean exists(QueryRuntime queryRuntime) throws TLException {
    // Opening fails for an unlisted target as well as for a connection failure, and both report
    // false.
    if (m_ftpClient == null) {
      try {
        openSession();
      } catch (TLException tlException) {
        // A target the session cannot find or reach does not exist.
        return false;
      }
    }

    // A directory target exists without further listing.
    boolean result = m_isDirectory;

    if (!result) {
      FTPListing ftpListing = null;

      try {
        ftpListing = m_ftpClient.listFiles();

        try {
          // Iterate through the documents in the directory.
          for (FTPEntry ftpEntry = (FTPEntry) ftpListing.next();
               ftpEntry != null;
               ftpEntry = (FTPEntry) ftpListing.next()) {
            if (ftpEntry.getName().equals(m_ftpUrl.getTarget())) {
              result = true;
              break;
            }
          }
        } finally {
          // Closed here and again below. A repeated close does nothing because the listing drops
          // its reader.
          ftpListing.close();
        }
      } catch (IOException ioException) {
        // A failed listing leaves the target reported as missing.
      } finally {
        if (ftpListing != null) {
          ftpListing.close();
        }
      }
    }

    // The session is closed on every path that reaches here, including one opened before this
    // call.
    closeSession();
    return result;
  }

  /**
   * Always returns true.
   */
  public final boolean isWellFormed() {
    return true;
  }

  /**
   * Closes the input stream and, unless more directory entries remain,
   * the FTP session.
   */
  public final void close(InputStream inputStream) throws TLException {
    // Close the stream.
    try {
      // Closing an FTP stream completes its transfer, which must happen before the session lists
      // again or closes.
      inputStream.close();
    } catch (IOException ioException) {
      // Nothing more can be done.
    }

    // If we are not returning directory entries, or the directory has no
    // more entries, close the FTP session.
    boolean closeServer = !m_isDirectory;

    // hasNext reads one entry ahead, which next() then returns, and closes the listing once none
    // remain.
    if (m_isDirectory) {
      // The listing stays open for the next entries; hasNext closes it once exhausted.
      closeServer = !m_ftpListing.hasNext();
    }

    if (closeServer) {
      try {
        m_ftpClient.close();
      } catch (IOException ioException) {
        // Nothing more can be done.
      }
    }
  }

  /**
   * Returns the transformation associated with the this URI, which is never
   * supported for FTP.
   */
  public final CharArrayReference getTransformation(QueryRuntime queryRuntime) {
    return null;
  }

  /**
   * Creates a new instance of this class for the same URI.
   */
  public final StreamDescriptor newInstance(boolean isDocument) {
    // Uses m_uri, which targetDocument may have replaced.
    return new FTPDescriptor(m_uri, isDocument);
  }

  /**
   * Moves the descriptor to the member document of the given URI, so that a new instance for a
   * document reads that document.
   */
  public void targetDocument(QueryRuntime queryRuntime, CharArrayReference documentURI)
      throws TLException {
    // Only the URI and its parsed URL change. Here a parse failure is thrown at once instead of
    // being cached.
    m_uri = documentURI.copy(true);
    try {
      m_ftpUrl = new FTPUrl(m_uri);
    } catch (MalformedURLException malformedURLException) {
      throw QueryIOException.malformedUri(malformedURLException, m_uri.toString());
    }
  }

  /**
   * Open the session and determine whether the target is a directory.
   */
  private final void openSession() throws TLException {
    Boolean isDirectory = null;

    FTPListing ftpListing = null;

    // A malformed URI has no parts to connect with.
    if (m_tlException != null) {
      throw m_tlException;
    }

    try {
      // An unknown host is reported by host name; any other connection failure is reported as a
      // stream error.
      m_ftpClient = new FTPClient(m_ftpUrl);
      m_ftpClient.open();
    } catch (UnknownHostException unknownHostException) {
      throw QueryIOException.ftpConnectFailure(m_ftpUrl.getHost());
    } catch (IOException ioException) {
      throw QueryIOException.streamError(ioException);
    }

    try {
      try {
        // Directories are included so that a directory target can be found by name.
        ftpListing = m_ftpClient.listDirectory();

        // Iterate through the entries in the directory.
        for (FTPEntry ftpEntry = (FTPEntry) ftpListing.next();
             ftpEntry != null; ftpEntry = (FTPEntry) ftpListing.next()) {
          // See if the target is in the list.
          if (ftpEntry.getName().equals(m_ftpUrl.getTarget())) {
            // A symbolic link is resolved to the entry it refers to, which
            // may be a directory.
            if (ftpEntry.isSymbolicLink()) {
              // true leaves the session in the directory that holds the resolved entry.
              ftpEntry = m_ftpClient.resolveSymbolicLink(ftpEntry, true);
            }

            // The FTP server stated whether the target entry found is a
            // directory.
            isDirectory = ftpEntry.isDirectory() ? Boolean.TRUE : Boolean.FALSE;

            // The session enters the target only when the descriptor is used as a directory.
            if (isDirectory.booleanValue() && !m_isDocument) {
              m_ftpClient.changeDirectoryToTarget();
            }

            break;
          }
        }
      } finally {
        if (ftpListing != null) {
          ftpListing.close();
        }
      }
    } catch (IOException ioException) {
      throw QueryIOException.streamError(ioException);
    }

    // null means no entry with the target's name was listed. The session is closed before throwing
    // so no login stays open.
    if (isDirectory == null) {
      closeSession();
      throw QueryIOException.ftpTargetUnknown(m_ftpUrl.getTarget().toString(), m_uri.toString());
    } else {
      m_isDirectory = isDirectory.booleanValue();

      // If the URI of a directory is not terminated with a separator, add one.
      if (m_isDirectory) {
        if (m_documentURI.charAt(m_documentURI.length() - 1) != '/') {
          m_documentURI.append('/');
        }
      }
    }
  }

  /**
   * Closes the FTP session, freeing its login on the server, and forgets
   * it, so that the next use of the descriptor opens a new one.
   */
  private final void closeSession() {
    try {
      m_ftpClient.close();
    } catch (IOException ioException) {
      // Nothing more can be done.
    }

    // Cleared so that isDocument, getStream and exists open a new session on next use.
    m_ftpClient = null;
  }
}
