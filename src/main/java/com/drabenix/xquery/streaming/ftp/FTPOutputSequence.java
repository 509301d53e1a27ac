package com.drabenix.xquery.streaming.ftp;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import com.drabenix.xquery.streaming.ftp.FTPClient.FtpClient;

public class FTPOutputSequence
  extends OutputSequenceSerializer
{
  /**
   * Completes the sequence and uploads the buffered document.
   */
      
  public final void setComplete()
    throws TLException
  {
    // The base class is completed before the upload, so anything it still holds is written out
    // first.
    super.setComplete();

    try
    {
      // The upload starts only now, after the content (which may read the target) is complete.
      OutputStream upload = m_ftpClient.put(m_id.toString());
      ((ByteArrayOutputStream)m_outputStream).writeTo(upload);
      upload.close();
    }
    catch (IOException e)
    {
      throw QueryIOException.streamError(e);
    }
    finally
    {
      // The buffer is dropped once it is uploaded.
      m_outputStream = null;
    }
  }

  /**
   * Redirects the sequence to a new buffer for the given file on the same session.
   */

  public final void setFileName(
    QueryRuntime queryRuntime,
    CharArrayReference dest)
    throws TLException
  {
    try
    {
      m_id = dest;
      retarget(new ByteArrayOutputStream(),
               "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      assert false
        : "FTPOutputSequence::setFileName(): UTF-8 should be intrinsically supported by the system."
        ;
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
    // The document is buffered and uploaded by setComplete.
    super(new ByteArrayOutputStream(), "UTF-8");
    m_ftpClient = session;
    m_id = id;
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

  /**
   * The name of the document written.
   */

  private CharArrayReference m_id;
}
