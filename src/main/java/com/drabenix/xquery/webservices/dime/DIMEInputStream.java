package com.drabenix.xquery.webservices.dime;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class extends an InputStream object by encapsulating data of DIME
 * record.  This way the actual data is not stored in memory.  Instead it is
 * always serialized to a temp file.  This class is used when constructing
 * DIMERecords and parsing XML messages with dime attachments.<br>
 */
public class DIMEInputStream extends InputStream {

  // a reference to the real input stream
  private FileInputStream m_inputStream;

  // the temporary file backing the input stream
  private File m_tempFile;

  // 4K internal read buffer
  private static final int MAX_BUFFER_SIZE = 4096;

  /**
   * Constructs a DIME InputStream
   *
   * @param data the data to be stored in the input stream
   *
   */
  public DIMEInputStream(byte[] data) throws IOException {

    // The whole array is copied to the temp file, so later changes to data do not reach this
    // stream.
    this(new ByteArrayInputStream(data), data.length);

  }

  /**
   * Constructs a DIME InputStream
   *
   * @param inputStream the data to be taken
   * @param length the length to be taken
   *
   */
  public DIMEInputStream(InputStream inputStream, long length)
    throws IOException {

    assert (inputStream != null) :
      "DIMEInputStream::DIMEInputStream(): inputStream is null.";

    assert (length >= 0) :
      "DIMEInputStream::DIMEInputStream(): length is negative.";

    // create a temporary file
    File tempFile = File.createTempFile("tig", "dime");
    // Stored before any data is written, so close() can delete the file once the stream exists.
    m_tempFile = tempFile;
    writeDataToTempFile(inputStream, tempFile, length);
  }

  /**
   * Overrides method in InputStream class.
   *
   * @throws IOException if an I/O error occurs.
   */
  public int available() throws IOException {

    return m_inputStream.available();
  }

  /**
   * Overrides method in InputStream class.
   *
   * @throws IOException if an I/O error occurs.
   */
  public void close() throws IOException {

    try {
      m_inputStream.close();
    }
    finally {
      // Deleted in finally, so the temp file goes away even if closing the stream fails.
      m_tempFile.delete();
    }
  }

  /**
   * Overrides method in InputStream class.
   *
   * @throws IOException if an I/O error occurs.
   */
  public long skip(long n) throws IOException {

    return m_inputStream.skip(n);
  }

  /**
   * Overrides method in InputStream class.
   *
   * @throws IOException if an I/O error occurs.
   */
  public int read() throws IOException {

    return m_inputStream.read();
  }

  /**
   * Overrides method in InputStream class.
   *
   * @throws IOException if an I/O error occurs.
   */
  public int read(byte[] b) throws IOException {

    return m_inputStream.read(b);
  }

  /**
   * Overrides method in InputStream class.
   *
   * @throws IOException if an I/O error occurs.
   */
  public int read(byte[] b, int off, int len) throws IOException {

    return m_inputStream.read(b, off, len);
  }

  /**
   * Reads specified number of data bytes from the input stream into the
   * temp file
   *
   * @throws IOException if an I/O error occurs.
   */
  private void writeDataToTempFile(InputStream inputStream, File tempFile,
                                   long length) throws IOException {

    boolean completed = false;
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
      try {
        int bytesRead = 0;
        int bytesToRead = 0;
        long bytesWritten = 0;

        byte[] buffer = new byte[MAX_BUFFER_SIZE];

        // Reads exactly length bytes and no more, leaving whatever follows unread in inputStream.
        // For example, 10000 bytes are copied as 4096, 4096 and 1808.
        while (bytesWritten < length) {
          // determine how much we need to read
          bytesToRead = (length - bytesWritten > MAX_BUFFER_SIZE) ?
                        MAX_BUFFER_SIZE : (int)(length - bytesWritten);

          // read may return fewer bytes than asked; the loop keeps going until length bytes are
          // written.
          bytesRead = inputStream.read(buffer, 0, bytesToRead);

          // check if we reached end of stream
          if (bytesRead == -1)
            throw new EOFException();

          // write data into temp file
          fileOutputStream.write(buffer, 0, bytesRead);
          bytesWritten += bytesRead;
        }
        buffer = null;
      }
      finally {
        fileOutputStream.close();
      }

      // Opened only after the output stream is closed, so every written byte is in the file.
      m_inputStream = new FileInputStream(tempFile);
      completed = true;
    }
    finally {
      // On any failure, including input shorter than length, the partial temp file is removed and
      // the exception propagates.
      if (!completed)
        tempFile.delete();
    }
  }
}
