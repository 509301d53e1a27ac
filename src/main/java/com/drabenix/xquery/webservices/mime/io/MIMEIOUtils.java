/*
 * Writes the framing of a multipart MIME message to a Writer: the boundary line and headers that
 * open each part, and the closing marker that ends the message. It also fills a byte buffer from
 * an InputStream, looping until the requested length is read or the stream ends. A caller writes
 * each part's headers with writePartStart, then the part body, and finally writeMultipartEOM,
 * which also flushes the writer.
 */
package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.mime.MIMEConstants;
import com.drabenix.xquery.webservices.mime.MIMEEncodingTranslator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class MIMEIOUtils {
  public static final void writeLineBreak(Writer writer) throws IOException {
    writer.write(MIMEConstants.LINE_BREAK_STRING.getArray());
  }

  public static final void writeMultipartBoundary(Writer writer) throws IOException {
    writer.write(MIMEConstants.START_PART_BOUNDARY_STRING.getArray());
  }

  /**
   * contentType must be non-null because its array is written directly. The
   * Content-Transfer-Encoding header appears only when the translator maps the content type to an
   * encoding, and Content-ID only when contentId is given. The two closing line breaks end the
   * last header line and then add the blank line that separates the headers from the part body.
   */
  public static void writePartStart(CharArrayReference contentType,
                                    CharArrayReference contentId,
                                    Writer writer) throws IOException {
    writeMultipartBoundary(writer);
    writeLineBreak(writer);

    writer.write(MIMEConstants.CONTENT_TYPE_TAG.getArray());
    writer.write(':');
    writer.write(' ');
    writer.write(contentType.getArray());

    CharArrayReference encoding = MIMEEncodingTranslator.getEncoding(contentType);
    if (encoding != null) {
      writeLineBreak(writer);

      writer.write(MIMEConstants.CONTENT_TRANSFER_ENCODING_TAG.getArray());
      writer.write(':');
      writer.write(' ');

      writer.write(encoding.getArray());
    }

    if (contentId != null) {
      writeLineBreak(writer);

      writer.write(MIMEConstants.CONTENT_ID_TAG.getArray());
      writer.write(':');
      writer.write(' ');
      writer.write(contentId.getArray());
    }

    writeLineBreak(writer);
    writeLineBreak(writer);
  }

  public static final void writeMultipartEOM(Writer writer) throws IOException {
    writer.write(MIMEConstants.END_PARTS_STRING.getArray());
    writer.flush();
  }

  public static final int readFully(InputStream inputStream, byte[] byteBuffer)
    throws IOException
  {
      return readFully(inputStream, byteBuffer, 0, byteBuffer.length);
  }

  /**
   * Repeats reads because a single InputStream.read may return fewer bytes than asked for. It
   * returns bufferSize when the region is filled, the shorter count if the stream ends part way,
   * and -1 only when the stream ends before any byte is read. For example, with bufferSize 100 and
   * reads returning 60 and then end of stream, it returns 60.
   */
  public static int readFully(InputStream inputStream,
                              byte[] byteBuffer,
                              int bufferOffset,
                              int bufferSize)
    throws IOException
  {
    int len;
    int offset = 0;
    for (;;) {
      len = inputStream.read(byteBuffer, bufferOffset + offset, bufferSize - offset);
      if (len < 0)
        return (offset == 0)? -1 : offset;

      offset += len;
      if (offset == bufferSize)
        return offset;
    }
  }
}
