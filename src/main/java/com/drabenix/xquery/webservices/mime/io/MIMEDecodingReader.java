/*
 * Reader that undoes a MIME transfer encoding with JavaMail's MimeUtility and exposes the decoded
 * bytes as characters through an InputStreamReader using the platform default charset.
 */
package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class MIMEDecodingReader extends Reader
{
    
    final CharArrayReference m_encoding;
    final InputStream m_inputStream;
    final InputStreamReader m_reader;
    
    
    public MIMEDecodingReader(CharArrayReference encoding, 
                              InputStream source)
    {
        
        try {
            m_encoding= encoding;
            // The encoding name, such as base64 or quoted-printable, selects the decoder; a
            // MessagingException for an unknown name becomes a WSDLRuntimeException.
            m_inputStream = MimeUtility.decode(source, m_encoding.toString());
            m_reader = new InputStreamReader(m_inputStream);
            
        } catch(MessagingException e){
            throw new WSDLRuntimeException(null);       
        }
    }
    
    
    /**
     * Both read methods delegate to the character reader and return -1 at end of stream.
     */
    public int read() throws IOException
    {
        return(m_reader.read());
    }
    
    
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        return(m_reader.read(cbuf, off, len));
    }
    
    /**
     * Closes the decoded byte stream underneath the character reader.
     */
    public void close() throws IOException {
        m_inputStream.close();
    }
}
