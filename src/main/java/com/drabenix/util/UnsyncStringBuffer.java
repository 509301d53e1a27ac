package com.drabenix.util;

import java.io.Writer;

/**
 * A growable, unsynchronized character buffer. It is a Writer, so text can be written into it,
 * and a character array reference onto its current content.
 */
public class UnsyncStringBuffer extends Writer implements CharArrayReference
{
    /**
     * This field contains the characters.
     */
    private char[] m_buffer;

    /**
     * This field contains the number of characters in use.
     */
    private int m_length;

    /**
     * This constructor creates an empty buffer.
     */
    public UnsyncStringBuffer()
    {
        this(64);
    }

    /**
     * This constructor creates an empty buffer with the given initial capacity.
     * @param capacity the initial capacity in characters
     */
    public UnsyncStringBuffer(int capacity)
    {
        // A capacity of zero or less falls back to 16, so doubling in ensureCapacity always grows
        // the array.
        m_buffer = new char[(capacity > 0) ? capacity : 16];
        m_length = 0;
    }

    /**
     * This constructor creates a buffer holding the characters of the string.
     * @param s the string
     */
    public UnsyncStringBuffer(String s)
    {
        // The string fits, with 16 characters to spare before the first growth.
        this(s.length() + 16);
        append(s);
    }

    /**
     * Makes room for at least the given number of further characters.
     */
    private void ensureCapacity(int extra)
    {
        int required = m_length + extra;
        if (required > m_buffer.length) {
            // Doubles, or grows to exactly the required size: length 50 of 64 plus 100 characters
            // gives 150, not 128.
            int size = m_buffer.length * 2;
            if (size < required) {
                size = required;
            }
            char[] buffer = new char[size];
            System.arraycopy(m_buffer, 0, buffer, 0, m_length);
            m_buffer = buffer;
        }
    }

    /**
     * Appends a character.
     * @param c the character
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(char c)
    {
        // The full check skips the call on the common path, where there is room.
        if (m_length == m_buffer.length) {
            ensureCapacity(1);
        }
        m_buffer[m_length++] = c;
        return this;
    }

    /**
     * Appends the characters of the array.
     * @param characters the characters
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(char[] characters)
    {
        return append(characters, 0, characters.length);
    }

    /**
     * Appends part of the array.
     * @param characters the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(char[] characters, int offset, int length)
    {
        ensureCapacity(length);
        System.arraycopy(characters, offset, m_buffer, m_length, length);
        m_length += length;
        return this;
    }

    /**
     * Appends the characters of the reference.
     * @param reference the reference
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(CharArrayReference reference)
    {
        // The backing window is copied with one arraycopy instead of one charAt per character.
        return appendChars(reference.getArray(), reference.getOffset(), reference.getLength());
    }

    /**
     * Appends part of the reference.
     * @param reference the reference
     * @param offset the offset relative to the reference
     * @param length the number of characters
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(CharArrayReference reference, int offset, int length)
    {
        // offset is relative to the reference, so it is shifted by the reference's own offset in
        // its array.
        return appendChars(reference.getArray(), reference.getOffset() + offset, length);
    }

    /**
     * Appends the characters of the string.
     * @param s the string
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(String s)
    {
        // null is appended as the text "null", as StringBuilder does.
        if (s == null) {
            s = "null";
        }
        return append(s, 0, s.length());
    }

    /**
     * Appends part of the string.
     * @param s the string
     * @param offset the offset of the first character
     * @param length the number of characters
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(String s, int offset, int length)
    {
        ensureCapacity(length);
        // getChars copies straight into the buffer, with no temporary array.
        s.getChars(offset, offset + length, m_buffer, m_length);
        m_length += length;
        return this;
    }

    /**
     * Appends the characters of the sequence.
     * @param cs the sequence
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(CharSequence cs)
    {
        if (cs == null) {
            return append("null");
        }
        return append(cs, 0, cs.length());
    }

    /**
     * Appends the characters of the sequence from start (inclusive) to end (exclusive), as
     * {@link Writer#append(CharSequence, int, int)} does.
     * @param cs the sequence
     * @param start the start index
     * @param end the end index
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(CharSequence cs, int start, int end)
    {
        // As Writer.append requires, null is treated as the text "null", and start and end then
        // index into it.
        if (cs == null) {
            cs = "null";
        }
        // Room for the whole range is made once; the characters are then copied one by one.
        ensureCapacity(end - start);
        for (int i = start; i < end; i++) {
            m_buffer[m_length++] = cs.charAt(i);
        }
        return this;
    }

    /**
     * Appends the decimal form of the number.
     * @param i the number
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(int i)
    {
        return append(Integer.toString(i));
    }

    /**
     * Appends the decimal form of the number.
     * @param l the number
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(long l)
    {
        return append(Long.toString(l));
    }

    /**
     * Appends the text of the object; a character sequence is appended character by character.
     * @param o the object
     * @return UnsyncStringBuffer this buffer
     */
    public UnsyncStringBuffer append(Object o)
    {
        // A CharSequence is appended directly without building a String. Any other object, and
        // null, goes through String.valueOf, so null gives "null".
        if (o instanceof CharSequence) {
            return append((CharSequence) o);
        }
        return append(String.valueOf(o));
    }

    /**
     * Appends a window of the array without going through the overridable append methods.
     */
    private UnsyncStringBuffer appendChars(char[] characters, int offset, int length)
    {
        ensureCapacity(length);
        System.arraycopy(characters, offset, m_buffer, m_length, length);
        m_length += length;
        return this;
    }

    /**
     * Empties the buffer.
     */
    public void clear()
    {
        m_length = 0;
    }

    /**
     * Removes the last character, if any.
     */
    public void deleteLastChar()
    {
        // An empty buffer stays empty.
        if (m_length > 0) {
            m_length--;
        }
    }

    /**
     * Removes the last n characters, or all if there are fewer.
     * @param n the number of characters
     */
    public void deleteLast(int n)
    {
        // An n at or above the length empties the buffer, e.g. length 5 and n 7 give 0.
        m_length = (n < m_length) ? m_length - n : 0;
    }

    public void write(int c)
    {
        // Writer passes the character in the low 16 bits of the int; the cast drops the rest.
        append((char) c);
    }

    public void write(char[] cbuf)
    {
        // Unlike Writer in general, these write methods never throw IOException.
        appendChars(cbuf, 0, cbuf.length);
    }

    public void write(char[] cbuf, int off, int len)
    {
        appendChars(cbuf, off, len);
    }

    public void write(String s)
    {
        append(s, 0, s.length());
    }

    public void write(String s, int off, int len)
    {
        append(s, off, len);
    }

    /**
     * Does nothing: the buffer holds everything written.
     */
    public void flush()
    {
    }

    /**
     * Does nothing: the buffer stays usable.
     */
    public void close()
    {
    }

    public char[] getArray()
    {
        // This is the live array. Only the first getLength() characters are meaningful, and an
        // append may replace the array.
        return m_buffer;
    }

    public int getOffset()
    {
        return 0;
    }

    public int getLength()
    {
        return m_length;
    }

    public int length()
    {
        return m_length;
    }

    public char charAt(int index)
    {
        // Characters past m_length may be left over from earlier content, so the bound is m_length
        // and not the array length.
        assert index >= 0 && index < m_length : "UnsyncStringBuffer::charAt(): index out of range.";
        return m_buffer[index];
    }

    public CharSequence subSequence(int start, int end)
    {
        return getSubSequence(start, end);
    }

    /**
     * Returns a copy of the characters from start to end, since the buffer may change.
     */
    public CharArrayReference getSubSequence(int start, int end)
    {
        assert start >= 0 && start <= end && end <= m_length : "UnsyncStringBuffer::getSubSequence(): range out of bounds.";
        return new CharString(m_buffer, start, end - start);
    }

    /**
     * Returns a copy of the current characters: the buffer is reused, so even a shallow copy
     * cannot share it.
     */
    public CharArrayReference copy(boolean deep)
    {
        return new CharString(m_buffer, 0, m_length);
    }

    /**
     * Does nothing: the buffer is not shared by count.
     */
    public void release()
    {
    }

    public int indexOf(char c)
    {
        // The buffer always starts at offset 0 of its array, so the indexes are also buffer
        // positions.
        return Strings.indexOf(m_buffer, 0, m_length, c, 0);
    }

    public int indexOf(char c, int from)
    {
        return Strings.indexOf(m_buffer, 0, m_length, c, from);
    }

    public boolean equals(CharSequence cs)
    {
        return Strings.equals(m_buffer, 0, m_length, cs);
    }

    public boolean equals(Object o)
    {
        // Any CharSequence with the same characters is equal, a String included; hashCode uses the
        // String.hashCode() formula to match.
        return (o instanceof CharSequence) && equals((CharSequence) o);
    }

    public int hashCode()
    {
        return Strings.hashCode(m_buffer, 0, m_length);
    }

    public int compareTo(Object o)
    {
        // Throws UnsupportedOperationException for anything that is not a CharSequence; otherwise
        // the result is -1, 0 or 1.
        return Strings.compare(m_buffer, 0, m_length, o);
    }

    public String toString()
    {
        // The String holds the current content; later appends do not change it.
        return new String(m_buffer, 0, m_length);
    }
}
