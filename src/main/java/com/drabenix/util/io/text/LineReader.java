package com.drabenix.util.io.text;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads text line by line. A line ends with "\n", "\r" or "\r\n", which is not part of the line.
 */
public class LineReader
{
    /**
     * This field contains the reader read from.
     */
    private final Reader m_reader;

    /**
     * This field contains the characters read but not yet returned.
     */
    private final char[] m_buffer = new char[4096];

    /**
     * This field contains the position of the next character in the buffer.
     */
    private int m_position;

    /**
     * This field contains the number of characters in the buffer.
     */
    private int m_count;

    /**
     * This field is true when the last line ended with '\r', so a following '\n' is skipped.
     */
    private boolean m_skipLineFeed;

    /**
     * This constructor creates a line reader.
     * @param reader the reader read from
     */
    public LineReader(Reader reader)
    {
        assert reader != null : "LineReader(): reader is null.";
        m_reader = reader;
    }

    /**
     * Reads the next line.
     * @return CharArrayReference the line without its end, or null at the end of the text
     * @exception IOException if the reader fails
     */
    public CharArrayReference readLine() throws IOException
    {
        StringBuffer line = null;
        while (true) {
            // The buffer is refilled only once every character in it has been used.
            if (m_position == m_count) {
                m_count = m_reader.read(m_buffer, 0, m_buffer.length);
                m_position = 0;
                // A count of 0 is treated like the end (-1). A last line without an end is
                // returned; if no character came, null is returned, so text ending in "\n" gives
                // no extra empty line.
                if (m_count <= 0) {
                    m_count = 0;
                    return (line != null) ? new CharString(line.toString()) : null;
                }
            }
            char c = m_buffer[m_position++];
            // The flag outlives refills and calls, so "\r\n" split across either still counts as
            // one line end.
            if (m_skipLineFeed) {
                m_skipLineFeed = false;
                if (c == '\n') {
                    continue;
                }
            }
            // Created after the line feed skip, so a skipped '\n' alone does not start a line,
            // while an empty line between two ends is returned as "".
            if (line == null) {
                line = new StringBuffer();
            }
            if (c == '\n' || c == '\r') {
                // Only '\r' needs the next character checked for '\n'.
                m_skipLineFeed = (c == '\r');
                return new CharString(line.toString());
            }
            line.append(c);
        }
    }

    /**
     * Closes the reader.
     * @exception IOException if the reader fails
     */
    public void close() throws IOException
    {
        m_reader.close();
    }
}
