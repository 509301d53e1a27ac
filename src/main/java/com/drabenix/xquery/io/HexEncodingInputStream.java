package com.drabenix.xquery.io;

import java.io.IOException;
import java.io.InputStream;

/*
 * Wrap an InputStream storing Hex values in place of the raw (binary) data.
 */
public class HexEncodingInputStream extends AbstractCoderInputStream
{
    /**
     * Each raw byte becomes two ASCII hex digits, so the coded output is twice the size of the
     * input.
     */
    private static final int BYTES_PER_CODED = 2;
    private static final int BYTES_PER_RAW = 1;
    private static final int QUANTA_PER_CHUNK = 4096;

    public HexEncodingInputStream(InputStream inputStream)
    {
        m_inputStream = inputStream;

        initialize(BYTES_PER_RAW, BYTES_PER_CODED, QUANTA_PER_CHUNK);
    }

    public int available() throws IOException
    {
        // The estimate counts two coded bytes for each raw byte still available in the wrapped
        // stream.
        return super.available() + (BYTES_PER_CODED * m_inputStream.available());
    }

    protected boolean codeMore() throws IOException
    {
        // New raw data is read only when the buffered raw bytes have all been coded; false is
        // returned at end of input.
        if (m_rawEnd == m_lastRawIndex)
        {
            // Read more.
            if (!readMore())
            {
                // Reading more failed!
                return false;
            }
        }

        // Next position to fill in.
        int codedIndx = -1;

        // Go through whatever is available in the read raw data.
        while (m_lastRawIndex < m_rawEnd)
        {
            // Get one raw byte to code and use.
            int myByte = nextRaw();

            // @NOTE : 2*BYTES_PER_RAW == BYTES_PER_CODED !
            // Top nibble.
            m_coded[++codedIndx] = HEX_LOOKUP[myByte >> 4];
            // Bottom nibble.
            m_coded[++codedIndx] = HEX_LOOKUP[myByte & 0x0f];
        }

        coded(codedIndx);

        return true;
    }

    /*
     * Convenience mapping of nibble-value to ASCII code for hexadecimal
     * digits.
     */
    private static final byte[] HEX_LOOKUP =
    { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

} // end class HexEncodingInputStream.
