package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * A character writer onto a stream encoded with a MIME transfer encoding such as base64 or
 * quoted-printable; the twin of MIMEDecodingReader.
 */
public class MIMEEncodingWriter extends Writer
{
    final CharArrayReference m_encoding;
    final OutputStream m_outputStream;
    final OutputStreamWriter m_writer;

    /**
     * The text of encoding names the transfer encoding, for example "base64". An unknown name
     * throws WSDLRuntimeException.
     */
    public MIMEEncodingWriter(CharArrayReference encoding,
                              OutputStream destination)
    {
        try {
            m_encoding = encoding;
            // The transfer encoding happens here. Characters are written as bytes using the
            // platform default charset, as MIMEDecodingReader reads them.
            m_outputStream = MimeUtility.encode(destination, m_encoding.toString());
            m_writer = new OutputStreamWriter(m_outputStream);
        } catch(MessagingException e){
            // An unsupported encoding surfaces as an unchecked WSDLRuntimeException with no
            // originator attached.
            throw new WSDLRuntimeException(null);
        }
    }

    public void write(int c) throws IOException
    {
        // As with any Writer, only the low 16 bits of c are written.
        m_writer.write(c);
    }

    public void write(char[] cbuf, int off, int len) throws IOException
    {
        m_writer.write(cbuf, off, len);
    }

    /**
     * Writes the pending characters through the encoder; encoders that work in blocks (base64)
     * complete their last block only on close.
     */
    public void flush() throws IOException
    {
        m_writer.flush();
        // Pushes the encoder's complete output to the destination. A partial base64 block still
        // waits for close().
        m_outputStream.flush();
    }

    public void close() throws IOException {
        // Closing ends the encoding, which writes any partial final block, and closes the
        // destination.
        m_writer.close();
    }
}
