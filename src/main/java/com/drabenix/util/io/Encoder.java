package com.drabenix.util.io;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;

/**
 * Encodes binary data as text. The data is fed in pieces through {@link #encode}; the text made so
 * far is taken with {@link #getEncodedBytes}, and {@link #end} completes the data, after which the
 * encoder can be used for new data.
 */
public interface Encoder
{
    /**
     * Encodes bytes. The encoder may take fewer bytes than offered when its text buffer is full;
     * the caller then takes the text and offers the remaining bytes again.
     * @param data the bytes
     * @param offset the offset of the first byte
     * @param length the number of bytes
     * @return int the number of bytes taken
     * @exception IOException if the bytes cannot be encoded
     */
    int encode(byte[] data, int offset, int length) throws IOException;

    /**
     * Returns the text made since the last call and empties the text buffer.
     * @return CharArrayReference the text
     */
    CharArrayReference getEncodedBytes();

    /**
     * Completes the data: the text for any bytes still held (with padding where the encoding has
     * it) is added to the text buffer.
     * @exception IOException if the bytes cannot be encoded
     */
    void end() throws IOException;
}
