package com.drabenix.xquery.streaming.ftp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.facets.simple.XSDInt;

import java.net.MalformedURLException;

/**
 * Class for manipulating query URIs where they denote files
 * accessible over FTP (as opposed to the local file system).
 */

public class FTPUrl
{
  /**
   * Full original url.
   */
  
  private CharArrayReference m_uri;

  /**
   * Host portion of the url.
   */
  
  private String m_host;

  /**
   * Port portion of the url.
   */
  
  private int m_port;

  /**
   * Path-to-target (i.e., all of the directories along the
   * path up to, &amp; NOT including, the target file) portion of the url.
   */
  
  private String m_directories;
  
  /**
   * Name of the target file.
   */

  private CharArrayReference m_fileName;

  /**
   * Name of the user to connect with to the server.
   */
  
  private String m_userName;

  /**
   * Password of the user to connect with to the server.
   */
  
  private String m_password;

  private static final String ANONYMOUS_USERNAME = "anonymous";

  private static final String ANONYMOUS_PASSWORD = "xquery@example.com";

  private static final int DEFAULT_FTP_PORT = 21;

  public FTPUrl(CharArrayReference fullUri)
      throws MalformedURLException
  {
    m_uri = fullUri;
    parseURL();
  }

  public final CharArrayReference getURI()
  {
    return m_uri;
  }

  public final String getHost()
  {
    return m_host;
  }

  public final int getPort()
  {
    return m_port;
  }

  public final String getDirectories()
  {
    return m_directories;
  }

  public final CharArrayReference getTarget()
  {
    return m_fileName;
  }

  public final String getUserName()
  {
    return m_userName;
  }

  public final String getPassword()
  {
    return m_password;
  }

  /**
   * Splits the url into user, password, host, port, directories
   * and file name.
   */

  private final void parseURL()
      throws MalformedURLException
  {
    // At this point we can assume the protocol part
    // of the uri, i.e., everything up to the first ':' char,
    // is "ftp"--(if not, this method should never have been
    // called).

    int eos = m_uri.length();
    int authorityEnd = m_uri.length();

    int p = -1, a = -1, n = "ftp".length() + "://".length();
    int hostStart = n;
    // isMalformed records a second ':' after user and password, a second '@' or a bad port; the error
    // is thrown only after every field is filled.
    boolean isMalformed = false;

    for (int i=n; i < eos; ++i)
    {
      char c = m_uri.charAt(i);

      if (c == ':')
      {
        // After authority or port identifier.
        isMalformed = p > 0 && a > 0;
        // p marks the first char after the latest ':', either the password or the port.
        p = i+1;
      }
      else if (c == '@')
      {
        // After password identifier.
        isMalformed = a > 0;
        // Once '@' is seen the earlier ':' belonged to the password, so it moves to a and the host
        // restarts at hostStart; in the example a is 9 and hostStart is 12.
        hostStart = i+1; a = p; p = -1;
      }
      else if (c == '/')
      {
        // Just about to enter directory part.
        authorityEnd = i;
        break;
      }
    }

    // The host ends before the port separator, if any.
    m_host = m_uri.getSubSequence(hostStart, (p > 0) ? p-1 : authorityEnd).toString();
  
    // The user name runs from n up to the ':' before the password, so a URL with '@' but no ':'
    // makes a zero and yields the anonymous defaults.
    m_userName = (a > 0) ?
                 m_uri.getSubSequence(n, a-1).toString() :
                 ANONYMOUS_USERNAME;

    m_password = (a > 0) ?
                 m_uri.getSubSequence(a, hostStart-1).toString() :
                 ANONYMOUS_PASSWORD;

    try
    {
      // With no port ':' the default is used; in the example the port is read from chars 14 to 16,
      // giving 99.
      m_port = (p < 0) ? DEFAULT_FTP_PORT :
                XSDInt.parseInt(m_uri, p, authorityEnd - p);
    }
    catch (java.lang.NumberFormatException e)
    {
      isMalformed = true;
    }

    // Directories start after the host's '/'; the file name
    // follows the last '/'.
    int start = authorityEnd + 1;
    int i = authorityEnd;

    for (int j=authorityEnd+1; j < eos; ++j)
    {
      // i ends on the last '/', so a path with no further '/' leaves the directories empty.
      i = m_uri.charAt(j)=='/' ? j : i;
    }
  
    m_directories = m_uri.getSubSequence(start, Math.max(start, i)).toString();
    m_fileName = m_uri.getSubSequence(i+1, eos);

    if (isMalformed)
    {
      throw new MalformedURLException(m_uri.toString());
    }
  } 


  public static final boolean areEqualUpToFileName(FTPUrl lhs, FTPUrl rhs)
  {
    boolean eq = false;

    // The file name is deliberately left out, so several files in one directory share a session.
    if (lhs.m_host.equals(rhs.m_host)
        && lhs.m_port == rhs.m_port
        && lhs.m_userName.equals(rhs.m_userName)
        && lhs.m_password.equals(rhs.m_password)
        && lhs.m_directories.equals(rhs.m_directories))
    {
      eq = true;
    }

    return eq;
  }
}
