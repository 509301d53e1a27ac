package com.drabenix.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * An unsynchronized writer that writes characters as UTF-8 straight to an output stream, without
 * buffering, so nothing waits for a flush.
 */
public class OutputStreamWriter extends Writer
{
    /**
     * This field contains the stream written to.
     */
    private final OutputStream m_stream;

    /**
     * This constructor creates a writer onto a stream.
     * @param stream the stream
     */
    public OutputStreamWriter(OutputStream stream)
    {
        // Checked only when assertions are enabled.
        assert stream != null : "OutputStreamWriter(): stream is null.";
        m_stream = stream;
    }

    /**
     * Writes characters as UTF-8.
     * @param text the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     * @exception IOException if the stream fails
     */
    public void write(char[] text, int offset, int length) throws IOException
    {
        // Each call is converted and written whole, so nothing is held back for a later write or a
        // flush. The unchecked encoding exception is an IOException and is declared.
        m_stream.write(new String(text, offset, length).getBytes("UTF-8"));
    }

    /**
     * Flushes the stream.
     * @exception IOException if the stream fails
     */
    public void flush() throws IOException
    {
        // Flushing and closing go straight to the stream.
        m_stream.flush();
    }

    /**
     * Closes the stream.
     * @exception IOException if the stream fails
     */
    public void close() throws IOException
    {
        m_stream.close();
    }
}
