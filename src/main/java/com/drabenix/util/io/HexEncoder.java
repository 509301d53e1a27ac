package com.drabenix.util.io;

/**
 * Encodes binary data as hexadecimal digits (two upper-case digits per byte), the canonical
 * lexical form of xs:hexBinary.
 */
public class HexEncoder extends BufferedEncoder
{
    /**
     * The hexadecimal digits.
     */
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Implements {@link Encoder#encode}.
     */
    public final int encode(byte[] data, int offset, int length)
    {
        int taken = 0;
        // Two free slots are needed, so a byte's digits are never split between calls.
        while (taken < length && m_count + 2 <= CAPACITY) {
            // The byte is sign-extended here; the masks below drop the extra bits, so byte -1
            // gives "FF".
            int b = data[offset + taken++];
            m_text[m_count++] = DIGITS[(b >> 4) & 0x0F];
            m_text[m_count++] = DIGITS[b & 0x0F];
        }
        return taken;
    }

    /**
     * Implements {@link Encoder#end}; every byte is already encoded.
     */
    public final void end()
    {
    }
}
