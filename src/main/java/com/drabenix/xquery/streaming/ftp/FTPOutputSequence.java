package com.drabenix.xquery.streaming.ftp;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import com.drabenix.xquery.streaming.ftp.FTPClient.FtpClient;

public class FTPOutputSequence
  extends OutputSequenceSerializer
{
  /**
   * Completes the sequence and closes the underlying output stream.
   */
      
  public final void setComplete()
    throws TLException
  {
    // The base class is completed before the stream is closed, so anything it still holds is
    // written out first.
    super.setComplete();

    try
    {
      m_outputStream.close();
    }
    catch (IOException e)
    { }
    finally
    {
      // Clearing the field lets setFileName skip a second close of a stream already closed here.
      m_outputStream = null;
    }
  }

  /**
   * Closes the current output stream and redirects the sequence
   * to the given file on the same session.
   */

  public final void setFileName(
    QueryRuntime queryRuntime,
    CharArrayReference dest)
    throws TLException
  {
    // The previous target's stream is closed first; the server takes a new put on the same session
    // only after the earlier transfer ends.
    if (m_outputStream != null)
    {
      try
      {
        m_outputStream.close();
      }
      catch (IOException e)
      { }
      finally
      {
        m_outputStream = null;
      }
    }

    try
    {
      retarget(m_ftpClient.put(dest.toString()),
               "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      assert false
        : "FTPOutputSequence::setFileName(): UTF-8 should be intrinsically supported by the system."
        ;
    }
    catch (IOException e)
    {
      // The error goes to the runtime rather than being thrown, so the stream stays null after a
      // failed put.
      queryRuntime.error(QueryIOException.streamError(e));
    }
  }
  
  /**
   * Closes the session with the server.
   */

  public final void release()
  {
    try
    {
      m_ftpClient.closeServer();
    }
    catch (IOException e)
    { }
    finally
    {
      // The session is dropped even when closeServer fails, so release is not retried on a broken
      // connection.
      m_ftpClient = null;
    }
  }
    
  /**
   * Creates a new output sequence that writes the document
   * <tt>id</tt> over the given ftp session.
   */

  public FTPOutputSequence(
    FtpClient       session,
    CharArrayReference id)
    throws IOException
  {
    // The put is issued before the session is stored, so a failing put leaves no half-built
    // sequence.
    super(session.put(id.toString()), "UTF-8");
    m_ftpClient = session;
  }

  static Class ftpOutputSequenceClass;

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

  /**
   * The connection session with the server.
   */

  private FtpClient m_ftpClient;
}
