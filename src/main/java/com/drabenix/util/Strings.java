package com.drabenix.util;

/**
 * Static helpers on character sequences and character array references.
 */
public final class Strings
{
    /**
     * Disallow construction of utility class.
     */
    private Strings()
    {
    }

    /**
     * Returns whether the characters of a from start (inclusive) to end (exclusive) equal b.
     * @param a the sequence to look into
     * @param start the start index in a
     * @param end the end index in a
     * @param b the sequence to compare with
     * @return boolean false also when the range lies outside a
     */
    public static boolean equalsSubsequence(CharSequence a, int start, int end, CharSequence b)
    {
        assert a != null : "Strings::equalsSubsequence(): a is null.";
        assert b != null : "Strings::equalsSubsequence(): b is null.";
        int length = end - start;
        // length < 0 covers an end before the start. A range that reaches past a gives false
        // instead of an exception.
        if (start < 0 || length < 0 || end > a.length() || length != b.length()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a.charAt(start + i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the length characters of a at offset equal the characters of b.
     * @param a the array to look into
     * @param offset the offset in a
     * @param length the number of characters
     * @param b the characters to compare with
     * @return boolean false also when the range lies outside a
     */
    public static boolean equalsSubsequence(char[] a, int offset, int length, char[] b)
    {
        assert a != null : "Strings::equalsSubsequence(): a is null.";
        assert b != null : "Strings::equalsSubsequence(): b is null.";
        // As with the CharSequence form: a bad range gives false, not an exception.
        if (offset < 0 || length < 0 || offset + length > a.length || length != b.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a[offset + i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the reference without leading and trailing white space; the result shares the
     * characters of the argument.
     * @param reference the reference
     * @return CharArrayReference
     */
    public static CharArrayReference trim(CharArrayReference reference)
    {
        assert reference != null : "Strings::trim(): reference is null.";
        int start = 0;
        int end = reference.length();
        // A reference made only of white space ends with start == end, which gives an empty
        // result.
        while (start < end && CharacterClasses.isWhitespace(reference.charAt(start))) {
            start++;
        }
        while (end > start && CharacterClasses.isWhitespace(reference.charAt(end - 1))) {
            end--;
        }
        // Nothing to trim: the same reference is returned.
        if (start == 0 && end == reference.length()) {
            return reference;
        }
        return reference.getSubSequence(start, end);
    }

    /**
     * Returns the reference with leading and trailing white space removed and every inner run of
     * white space replaced by a single space.
     * @param reference the reference
     * @return CharArrayReference
     */
    public static CharArrayReference normalize(CharArrayReference reference)
    {
        assert reference != null : "Strings::normalize(): reference is null.";
        CharArrayReference trimmed = trim(reference);
        int length = trimmed.length();
        boolean normal = true;
        // A trimmed reference is already normal when its only white space is single ' '
        // characters. trim leaves no white space at the end, so white space at i is never the last
        // character and i + 1 is in range.
        for (int i = 0; i < length && normal; i++) {
            char c = trimmed.charAt(i);
            if (CharacterClasses.isWhitespace(c)
                && (c != ' ' || CharacterClasses.isWhitespace(trimmed.charAt(i + 1)))) {
                normal = false;
            }
        }
        if (normal) {
            return trimmed;
        }
        // Collapsing only shrinks, so length bounds the result. Example: "  a \t b " trims to "a
        // \t b" and becomes "a b", with count 3.
        char[] result = new char[length];
        int count = 0;
        boolean inSpace = false;
        for (int i = 0; i < length; i++) {
            char c = trimmed.charAt(i);
            if (CharacterClasses.isWhitespace(c)) {
                if (!inSpace) {
                    result[count++] = ' ';
                    inSpace = true;
                }
            }
            else {
                result[count++] = c;
                inSpace = false;
            }
        }
        return new CharString(result, 0, count);
    }

    /**
     * Returns the hash code of the characters, computed as String.hashCode() does.
     * @param cs the characters
     * @return int
     */
    public static int hashCode(CharSequence cs)
    {
        int hash = 0;
        int length = cs.length();
        for (int i = 0; i < length; i++) {
            // The String.hashCode() formula: "ab" gives 31 * 97 + 98 = 3105, the same as
            // "ab".hashCode().
            hash = 31 * hash + cs.charAt(i);
        }
        return hash;
    }

    /**
     * Returns the index of the first occurrence of the character at or after from, or -1.
     * @param reference the reference to search
     * @param c the character
     * @param from the index to start at
     * @return int the index relative to the reference
     */
    public static int indexOf(CharArrayReference reference, char c, int from)
    {
        return indexOf(reference.getArray(), reference.getOffset(), reference.getLength(), c, from);
    }

    /**
     * Returns the index of the first occurrence of the string, or -1.
     * @param reference the reference to search
     * @param s the string
     * @return int the index relative to the reference
     */
    public static int indexOf(CharArrayReference reference, String s)
    {
        int length = reference.length();
        int sLength = s.length();
        // An empty s matches at 0. An s longer than the reference gives -1 without reading any
        // character.
        for (int i = 0; i + sLength <= length; i++) {
            int j = 0;
            while (j < sLength && reference.charAt(i + j) == s.charAt(j)) {
                j++;
            }
            if (j == sLength) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index, relative to the window, of the first occurrence of the character at or
     * after from in the window of the array, or -1.
     */
    static int indexOf(char[] array, int offset, int length, char c, int from)
    {
        // A negative from is treated as 0; a from at or past length gives -1.
        if (from < 0) {
            from = 0;
        }
        for (int i = from; i < length; i++) {
            if (array[offset + i] == c) {
                // The returned index is relative to the window, not to the array.
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns whether the window of the array holds the same characters as the sequence.
     */
    static boolean equals(char[] array, int offset, int length, CharSequence cs)
    {
        // Null or a different length is rejected before any character is compared.
        if (cs == null || cs.length() != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (array[offset + i] != cs.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the window of the array with a CharSequence by UTF-16 unit, a shorter prefix
     * ordering first.
     * @throws UnsupportedOperationException when o is not a CharSequence
     */
    static int compare(char[] array, int offset, int length, Object o)
    {
        if (!(o instanceof CharSequence)) {
            // Only character sequences can be ordered against the window.
            throw new UnsupportedOperationException("compareTo");
        }
        CharSequence cs = (CharSequence) o;
        int oLength = cs.length();
        int min = (length < oLength) ? length : oLength;
        for (int i = 0; i < min; i++) {
            char c0 = array[offset + i];
            char c1 = cs.charAt(i);
            if (c0 != c1) {
                // The result is always -1, 0 or 1, never a difference. "ab" against "abc" gives -1
                // through the length test.
                return (c0 < c1) ? -1 : 1;
            }
        }
        return (length < oLength) ? -1 : ((length > oLength) ? 1 : 0);
    }

    /**
     * Returns the hash code of the window of the array, computed as String.hashCode() does.
     */
    static int hashCode(char[] array, int offset, int length)
    {
        int hash = 0;
        for (int i = 0; i < length; i++) {
            hash = 31 * hash + array[offset + i];
        }
        return hash;
    }
}
