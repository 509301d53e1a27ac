package com.drabenix.util;

/**
 * A window onto a character array that compares its characters the way XQuery separates
 * tokens: white space between two name characters counts as a single space, and white space
 * anywhere else does not count. So "declare  variable" equals "declare variable", and
 * "element{" equals "element {", but "orderby" does not equal "order by". The hash code follows
 * the same rule. The characters are not copied; the window can be moved with
 * {@link #retarget(int, int)} and emptied with {@link #reset()}.
 */
public class NormalizedCompareCharArraySequence extends CharArrayWindow
{
    /**
     * This constructor creates a reference holding the characters of the string.
     * @param s the string
     */
    public NormalizedCompareCharArraySequence(String s)
    {
        this(s.toCharArray());
    }

    /**
     * This constructor creates a reference onto the whole array.
     * @param array the array
     */
    public NormalizedCompareCharArraySequence(char[] array)
    {
        this(array, 0, array.length);
    }

    /**
     * This constructor creates a reference onto a window of the array.
     * @param array the array
     * @param offset the offset of the window
     * @param length the length of the window
     */
    public NormalizedCompareCharArraySequence(char[] array, int offset, int length)
    {
        super(array, offset, length);
    }

    /**
     * Moves the window within the array.
     * @param offset the new offset
     * @param length the new length
     */
    public void retarget(int offset, int length)
    {
        // Bounds are not checked; offset + length must stay within the array.
        m_offset = offset;
        m_length = length;
    }

    /**
     * Empties the window.
     */
    public void reset()
    {
        m_offset = 0;
        m_length = 0;
    }

    /**
     * A deep copy copies the characters; a shallow copy is a new window onto the same array.
     */
    public CharArrayReference copy(boolean deep)
    {
        // A deep copy starts at offset 0 of its own array, so later changes to the source array do
        // not reach it.
        if (deep) {
            char[] array = new char[m_length];
            System.arraycopy(m_array, m_offset, array, 0, m_length);
            return new NormalizedCompareCharArraySequence(array, 0, m_length);
        }
        return new NormalizedCompareCharArraySequence(m_array, m_offset, m_length);
    }

    /**
     * Returns whether the sequence holds the same characters under the white space rule of this
     * class.
     */
    public boolean equals(CharSequence cs)
    {
        if (cs == null) {
            return false;
        }
        int i = 0;
        int j = 0;
        while (true) {
            int a = nextNormalized(this, i);
            int b = nextNormalized(cs, j);
            // The sequences are equal only when both run out of normalized characters together.
            if (a < 0 || b < 0) {
                return a < 0 && b < 0;
            }
            if (normalizedChar(this, a) != normalizedChar(cs, b)) {
                return false;
            }
            // Each side steps past a whole white space run, so a run of any length compares as one
            // space.
            i = skip(this, a);
            j = skip(cs, b);
        }
    }

    /**
     * Returns the hash code of the normalized characters, computed as String.hashCode() does.
     */
    public int hashCode()
    {
        int hash = 0;
        int i = 0;
        while (true) {
            int a = nextNormalized(this, i);
            if (a < 0) {
                return hash;
            }
            // White space contributes ' ', so the hash equals String.hashCode() of the normalized
            // text: "a  b" hashes like "a b". Sequences that are equal here walk the same
            // characters and so get equal hashes.
            hash = 31 * hash + normalizedChar(this, a);
            i = skip(this, a);
        }
    }

    CharArrayReference share(int offset, int length)
    {
        // A new window onto the same array; the characters are not copied.
        return new NormalizedCompareCharArraySequence(m_array, offset, length);
    }

    /**
     * Returns the index of the next normalized character at or after i, or -1 at the end. A run
     * of white space between two name characters is a normalized character (a space) at the
     * start of the run; any other run of white space is skipped.
     */
    private static int nextNormalized(CharSequence cs, int i)
    {
        // White space at the very start (i == 0) or end (end == length) of the sequence never
        // counts.
        int length = cs.length();
        while (i < length) {
            if (!CharacterClasses.isWhitespace(cs.charAt(i))) {
                return i;
            }
            int end = i;
            while (end < length && CharacterClasses.isWhitespace(cs.charAt(end))) {
                end++;
            }
            // Both neighbours of the run must be name characters. "order  by" yields one space. In
            // "element {" the run is skipped because '{' is not a name character.
            if (i > 0 && end < length && CharacterClasses.isNameCharacter(cs.charAt(i - 1))
                && CharacterClasses.isNameCharacter(cs.charAt(end))) {
                return i;
            }
            i = end;
        }
        return -1;
    }

    /**
     * Returns the normalized character at index i: a space for white space, else the character.
     */
    private static char normalizedChar(CharSequence cs, int i)
    {
        char c = cs.charAt(i);
        // Whatever the run holds, a tab for instance, it compares as a single ' '.
        return CharacterClasses.isWhitespace(c) ? ' ' : c;
    }

    /**
     * Returns the index after the normalized character at index i.
     */
    private static int skip(CharSequence cs, int i)
    {
        // A non-white character is one unit; a white space run is consumed whole.
        if (!CharacterClasses.isWhitespace(cs.charAt(i))) {
            return i + 1;
        }
        int length = cs.length();
        while (i < length && CharacterClasses.isWhitespace(cs.charAt(i))) {
            i++;
        }
        return i;
    }
}
