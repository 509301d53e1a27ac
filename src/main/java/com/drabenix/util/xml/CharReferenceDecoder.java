package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * Replaces XML character references ("&amp;#65;", "&amp;#x41;") and the predefined entity
 * references ("&amp;lt;", "&amp;gt;", "&amp;amp;", "&amp;quot;", "&amp;apos;") by the characters
 * they stand for.
 */
public final class CharReferenceDecoder
{
    /**
     * The names of the predefined entities.
     */
    private static final String[] ENTITY_NAMES = { "lt", "gt", "amp", "quot", "apos" };

    /**
     * The characters of the predefined entities.
     */
    private static final char[] ENTITY_CHARACTERS = { '<', '>', '&', '"', '\'' };

    /**
     * Disallow construction of utility class.
     */
    private CharReferenceDecoder()
    {
    }

    /**
     * Returns the characters with every reference replaced by its character; a reference that
     * cannot be decoded is kept as it is.
     * @param reference the characters
     * @return CharArrayReference the reference itself if it holds no '&amp;', else a new one
     */
    public static CharArrayReference convertRefsToLiterals(CharArrayReference reference)
    {
        assert reference != null : "CharReferenceDecoder::convertRefsToLiterals(): reference is null.";
        // Without '&' there is nothing to decode, and the same reference is returned rather than a
        // copy.
        if (reference.indexOf('&') < 0) {
            return reference;
        }
        int length = reference.length();
        UnsyncStringBuffer buffer = new UnsyncStringBuffer(length);
        int i = 0;
        while (i < length) {
            char c = reference.charAt(i);
            // The nearest ';' after the '&' ends the name, so "&;" has semicolon == i + 1 and is
            // kept as it is.
            int semicolon = (c == '&') ? reference.indexOf(';', i + 1) : -1;
            if (semicolon > i + 1 && decode(reference, i + 1, semicolon, buffer)) {
                i = semicolon + 1;
            }
            else {
                // On failure only the '&' is copied and scanning resumes at the next character, so
                // "&&lt;" gives "&<".
                buffer.append(c);
                i++;
            }
        }
        return buffer.copy(true);
    }

    /**
     * Appends the character of the reference whose name runs from start to end (exclusive).
     * @return boolean false if the reference cannot be decoded
     */
    private static boolean decode(CharArrayReference reference, int start, int end,
                                  UnsyncStringBuffer buffer)
    {
        if (reference.charAt(start) != '#') {
            String name = reference.subSequence(start, end).toString();
            for (int i = 0; i < ENTITY_NAMES.length; i++) {
                if (ENTITY_NAMES[i].equals(name)) {
                    buffer.append(ENTITY_CHARACTERS[i]);
                    return true;
                }
            }
            return false;
        }
        int radix = 10;
        int i = start + 1;
        // Only a lowercase 'x' selects hex, so "&#X41;" is kept as it is.
        if (i < end && reference.charAt(i) == 'x') {
            radix = 16;
            i++;
        }
        // "&#;" and "&#x;" have no digits and are kept.
        if (i == end) {
            return false;
        }
        int codePoint = 0;
        for (; i < end; i++) {
            // Character.digit also accepts non-ASCII Unicode digits and, in radix 16, letters in
            // both cases.
            int digit = Character.digit(reference.charAt(i), radix);
            if (digit < 0) {
                return false;
            }
            codePoint = codePoint * radix + digit;
            // The check after each digit keeps the value within int: at most 0x10FFFF * 16 + 15.
            if (codePoint > Character.MAX_CODE_POINT) {
                return false;
            }
        }
        // Code points below 0x10000 are one char; higher ones are appended as a surrogate pair.
        if (codePoint < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
            buffer.append((char) codePoint);
        }
        else {
            char[] pair = Character.toChars(codePoint);
            buffer.append(pair[0]);
            buffer.append(pair[1]);
        }
        return true;
    }
}
