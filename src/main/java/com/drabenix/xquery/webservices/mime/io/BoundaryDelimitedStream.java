package com.drabenix.xquery.webservices.mime.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads one part of a MIME multipart body: the bytes up to the next occurrence of the boundary
 * delimiter. The boundary is given as it appears between parts, CR LF followed by "--" and the
 * boundary string. getNextStream() moves past the delimiter line to the next part.
 */
public class BoundaryDelimitedStream extends FilterInputStream
{
    /**
     * The shared source, which can give back bytes read ahead while looking for the boundary.
     */
    private final PushbackInputStream m_source;
    /**
     * The delimiter that ends this part.
     */
    private final byte[] m_boundary;
    /**
     * The size of the buffers used to read ahead.
     */
    private final int m_bufferSize;
    /**
     * Scratch buffer for the bytes compared with the boundary.
     */
    private final byte[] m_lookAhead;
    /**
     * Whether the end of this part has been reached.
     */
    private boolean m_isEnd;
    /**
     * Whether the part ended with the boundary rather than with the end of the source.
     */
    private boolean m_isBoundaryFound;

    /**
     * Creates the stream of the first part.
     *
     * @param source The stream positioned just after the opening delimiter line.
     * @param boundary The delimiter between parts (CR LF "--" boundary).
     * @param bufferSize The size of the read-ahead buffer.
     */
    public BoundaryDelimitedStream(InputStream source, byte[] boundary, int bufferSize)
    {
        // The pushback buffer must hold the bytes isBoundaryAhead gives back, up to
        // boundary.length - 1 of them.
        this(new PushbackInputStream(source, boundary.length + bufferSize), boundary, bufferSize, true);
    }

    /**
     * Creates the stream of a later part over the same source.
     */
    private BoundaryDelimitedStream(PushbackInputStream source, byte[] boundary, int bufferSize, boolean isFirst)
    {
        super(source);
        assert boundary != null && boundary.length > 0 : "BoundaryDelimitedStream(): boundary is empty.";
        m_source = source;
        m_boundary = boundary;
        m_bufferSize = bufferSize;
        // Shared by every look-ahead of this stream; only its first boundary.length - 1 bytes are
        // used.
        m_lookAhead = new byte[boundary.length];
    }

    /**
     * Reads the next byte of this part.
     *
     * @return The byte, or -1 at the end of the part.
     */
    public int read() throws IOException
    {
        if (m_isEnd)
            return -1;
        int c = m_source.read();
        if (c == -1)
        {
            m_isEnd = true;
            return -1;
        }
        // The cast lets bytes from 0x80 up compare equal to the signed bytes of the boundary. The
        // rest is read ahead only when the first byte matches.
        if ((byte)c == m_boundary[0] && isBoundaryAhead())
        {
            m_isEnd = true;
            m_isBoundaryFound = true;
            return -1;
        }
        return c;
    }

    /**
     * Reads bytes of this part.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        if (m_isEnd)
            return -1;
        int count = 0;
        while (count < length)
        {
            int c = read();
            if (c == -1)
                break;
            buffer[offset + count++] = (byte)c;
            // Returns what is there rather than blocking for more once some data was read.
            if (m_source.available() == 0)
                break;
        }
        // With length 0 this returns 0, not -1, unless the part has already ended.
        return (count == 0 && m_isEnd) ? -1 : count;
    }

    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    public long skip(long n) throws IOException
    {
        long skipped = 0;
        // Skips byte by byte through read(), so the boundary is still detected rather than skipped
        // over.
        while (skipped < n && read() != -1)
            skipped++;
        return skipped;
    }

    public int available() throws IOException
    {
        // Bytes of the source may belong to the delimiter, so none are promised.
        return 0;
    }

    public boolean markSupported()
    {
        return false;
    }

    /**
     * Closing a part does not close the source, which holds the parts that follow.
     */
    public void close() throws IOException
    {
        // Skips the rest of the part so that the delimiter and the next part can be found.
        skip(Long.MAX_VALUE);
    }

    /**
     * Moves past the delimiter that ends this part.
     *
     * @return The stream of the next part, or <code>null</code> after the closing delimiter or at
     * the end of the source.
     * @throws IOException When the source cannot be read.
     */
    public BoundaryDelimitedStream getNextStream() throws IOException
    {
        // Skips what is left of this part.
        byte[] buffer = new byte[m_bufferSize > 0 ? m_bufferSize : 1024];
        // After this loop m_isBoundaryFound tells whether the part ended at a delimiter or at the
        // end of the source.
        while (read(buffer, 0, buffer.length) != -1)
        {
            // Nothing to do; the data is discarded.
        }
        if (!m_isBoundaryFound)
            return null;

        // The two bytes after the delimiter are either "--" or the start of the line end.
        int c1 = m_source.read();
        int c2 = (c1 == -1) ? -1 : m_source.read();
        // "--" after the boundary marks the closing delimiter.
        if (c1 == -1 || (c1 == '-' && c2 == '-'))
            return null;
        // c2 is given back before c1 because pushback is last in, first out, so c1 is read again
        // first.
        if (c2 != -1)
            m_source.unread(c2);
        // Example: with CR LF after the boundary, both bytes are given back, and the loop below
        // reads CR and stops at LF.
        if (c1 != '\n')
        {
            m_source.unread(c1);
            // Transport padding may follow the boundary; the delimiter line ends with LF.
            int c;
            while ((c = m_source.read()) != -1 && c != '\n')
            {
                // Skips the rest of the delimiter line.
            }
            if (c == -1)
                return null;
        }
        // This stream stays at its end. The next part reads on from the same source and pushback
        // buffer.
        return new BoundaryDelimitedStream(m_source, m_boundary, m_bufferSize, false);
    }

    /**
     * Tells whether the source continues with the rest of the boundary; the first byte has already
     * been read and matched. The bytes read ahead are given back when they do not match.
     */
    private boolean isBoundaryAhead() throws IOException
    {
        // Example: for CR LF "--" and a 3-byte boundary (7 bytes), 6 bytes are compared after the
        // matched CR.
        int length = m_boundary.length - 1;
        int count = 0;
        // A read may return fewer bytes than asked, so reading goes on until all are there or the
        // source ends.
        while (count < length)
        {
            int n = m_source.read(m_lookAhead, count, length - count);
            if (n == -1)
                break;
            count += n;
        }
        boolean isMatch = count == length;
        for (int i = 0; isMatch && i < length; i++)
            isMatch = m_lookAhead[i] == m_boundary[i + 1];
        // On a match the bytes stay consumed, so the source continues just after the delimiter.
        if (!isMatch && count > 0)
            m_source.unread(m_lookAhead, 0, count);
        return isMatch;
    }
}
