package com.drabenix.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for streams.
 */
public final class StreamHelper
{
    /**
     * Disallow construction of utility class.
     */
    private StreamHelper()
    {
    }

    /**
     * Copies an input stream to its end into an output stream. Neither stream is closed.
     * @param input the stream read
     * @param output the stream written
     * @exception IOException if a stream fails
     */
    public static void copy(InputStream input, OutputStream output) throws IOException
    {
        // Checked only when assertions are enabled; the streams stay with the caller, who must
        // close them.
        assert input != null : "StreamHelper::copy(): input is null.";
        assert output != null : "StreamHelper::copy(): output is null.";
        // Eight kilobytes at a time, so memory use does not grow with the stream's length.
        byte[] buffer = new byte[8192];
        // read returns -1 only at the end; a short count is written and the loop goes on.
        for (int count; (count = input.read(buffer)) != -1;) {
            output.write(buffer, 0, count);
        }
    }

    /**
     * Reads an input stream to its end and returns its bytes as UTF-8 text. The stream is not
     * closed.
     * @param input the stream read
     * @return String the text
     * @exception IOException if the stream fails
     */
    public static String copyToString(InputStream input) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        // All bytes are decoded at once, so a multi-byte UTF-8 sequence split between two reads
        // stays whole.
        return output.toString("UTF-8");
    }
}
