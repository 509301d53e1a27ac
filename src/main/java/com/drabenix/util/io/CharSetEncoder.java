package com.drabenix.util.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Turns binary data into the text it encodes in a character set, for example UTF-8 bytes into
 * characters. Byte sequences that are not valid in the character set become U+FFFD. A character
 * split across two pieces of data is kept until its last byte comes.
 */
public class CharSetEncoder implements Encoder
{
    /**
     * The number of characters the text buffer takes before encode stops taking bytes.
     */
    private static final int CAPACITY = 8192;

    /**
     * This field contains the decoder of the character set.
     */
    private final CharsetDecoder m_decoder;

    /**
     * This field contains the bytes taken but not yet turned into text (in write mode).
     */
    private final ByteBuffer m_bytes = ByteBuffer.allocate(CAPACITY);

    /**
     * This field contains the text made so far (in write mode).
     */
    private CharBuffer m_text = CharBuffer.allocate(CAPACITY);

    /**
     * This constructor creates an encoder for a character set.
     * @param charset the name of the character set
     * @exception java.nio.charset.UnsupportedCharsetException if the character set is not
     *   supported
     */
    public CharSetEncoder(String charset)
    {
        // With REPLACE, decode never reports an error, so the loop in encode only has to watch for
        // overflow.
        m_decoder = Charset.forName(charset).newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /**
     * Implements {@link Encoder#encode}.
     */
    public final int encode(byte[] data, int offset, int length)
    {
        int taken = 0;
        CoderResult result;
        do {
            // Only as many bytes as m_bytes can hold are taken. The rest are offered again by the
            // caller.
            int count = Math.min(length - taken, m_bytes.remaining());
            m_bytes.put(data, offset + taken, count);
            taken += count;
            m_bytes.flip();
            // With endOfInput false, an incomplete sequence at the end stays in m_bytes instead of
            // becoming U+FFFD.
            result = m_decoder.decode(m_bytes, m_text, false);
            // This moves the undecoded bytes to the front and puts the buffer back in write mode
            // for the next put.
            m_bytes.compact();
        } while (taken < length && !result.isOverflow());
        return taken;
    }

    /**
     * Implements {@link Encoder#getEncodedBytes}.
     */
    public final CharArrayReference getEncodedBytes()
    {
        // The buffer is flipped to read the text, then cleared back to write mode for new text.
        m_text.flip();
        CharArrayReference result = new CharString(m_text.toString());
        m_text.clear();
        return result;
    }

    /**
     * Implements {@link Encoder#end}.
     */
    public final void end()
    {
        // The bytes still held may need more room than the text buffer has left.
        int needed = 2 * m_bytes.position() + 16;
        // For example, 5 held bytes ask for 26 characters of room.
        if (m_text.remaining() < needed) {
            // The text made so far is copied into the larger buffer, which replaces the old one.
            CharBuffer text = CharBuffer.allocate(m_text.position() + needed);
            m_text.flip();
            text.put(m_text);
            m_text = text;
        }
        m_bytes.flip();
        // With endOfInput true, an incomplete trailing sequence becomes U+FFFD instead of being
        // kept.
        m_decoder.decode(m_bytes, m_text, true);
        m_decoder.flush(m_text);
        m_bytes.clear();
        // Resetting after flush clears the decoder state, so the next data starts fresh.
        m_decoder.reset();
    }
}
