package com.drabenix.util.io;

import com.drabenix.util.ByteArrayReference;

/**
 * Decodes text into binary data. The text is fed in pieces through {@link #decode}; the bytes made
 * so far are taken with {@link #getEncodedCharacters}, and {@link #end} completes the text, after
 * which the decoder can be used for new text.
 */
public interface Decoder
{
    /**
     * Decodes characters. The decoder may take fewer characters than offered when its byte buffer
     * is full; the caller then takes the bytes and offers the remaining characters again.
     * @param text the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     * @return int the number of characters taken
     * @exception IllegalArgumentException if the text is not in the encoding
     */
    int decode(char[] text, int offset, int length);

    /**
     * Returns the bytes made since the last call and empties the byte buffer.
     * @return ByteArrayReference the bytes
     */
    ByteArrayReference getEncodedCharacters();

    /**
     * Completes the text.
     * @exception IllegalArgumentException if the text ends in the middle of an encoded unit
     */
    void end();
}
