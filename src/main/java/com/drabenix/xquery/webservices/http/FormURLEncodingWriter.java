/*
 * Wraps an output stream in an OutputStreamWriter that uses the platform default charset, and
 * URL-encodes every character written through it. A CR immediately followed by LF becomes one
 * encoded line break. Separators such as '&' and '=' are written straight to the inner writer so
 * they stay unescaped.
 */
package com.drabenix.xquery.webservices.http;

import com.drabenix.xquery.webservices.encoding.URLEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** Implements an application/x-www-form-urlencoded stream. */
public class FormURLEncodingWriter extends Writer {

final OutputStream m_outputStream;
  /**
   * Package-visible so FormURLEncoder can write raw separators past the escaping in the write
   * methods.
   */
  final OutputStreamWriter m_writer;

  /** Construct an application/x-www-form-urlencoded stream. */
  public FormURLEncodingWriter(OutputStream outputStream) {
	m_outputStream = outputStream;
	m_writer = new OutputStreamWriter(m_outputStream);
  }

  public void write(int c) throws IOException {
	URLEncoder.encode((char)c, m_writer);
  }

  public void write(char[] cbuf) throws IOException {
	write(cbuf, 0, cbuf.length);
  }

  public void write(char[] cbuf, int off, int len) throws IOException {
	int lim = off + len;
	for (int i = off; i < lim; i++) {
	  char c = cbuf[i];
	  /* Check to see if we have a DOS style CRLF */
	  if ((c == '\r') && ((i + 1) < lim) && cbuf[i + 1] == '\n') {
		// For "a\r\nb" this emits a, one encoded line break, then b, and skips the '\n'. A '\r'
		// that is the last character of the range is encoded on its own.
		URLEncoder.encodeLineBreak(m_writer);
		i++;
		continue;
	  }
	  URLEncoder.encode(c, m_writer);
	}
  }

  public void close() throws IOException {
	m_writer.close();
  }

  public void flush() throws IOException {
	m_writer.flush();
  }

}
