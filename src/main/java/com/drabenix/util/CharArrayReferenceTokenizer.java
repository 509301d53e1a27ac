package com.drabenix.util;

/**
 * Splits a character array reference into its tokens separated by white space, as the items
 * of an XML list.
 */
public class CharArrayReferenceTokenizer
{
    /**
     * This field contains the reference to split.
     */
    private final CharArrayReference m_reference;

    /**
     * This field contains the index at which the next token is looked for.
     */
    private int m_position;

    /**
     * This constructor creates a tokenizer over the reference.
     * @param reference the reference
     */
    public CharArrayReferenceTokenizer(CharArrayReference reference)
    {
        assert reference != null : "CharArrayReferenceTokenizer::CharArrayReferenceTokenizer(): reference is null.";
        m_reference = reference;
        m_position = 0;
    }

    /**
     * Returns the next token.
     * @return CharArrayReference the token, sharing the characters of the reference, or null
     *         when there are no more
     */
    public CharArrayReference nextToken()
    {
        int length = m_reference.length();
        int start = m_position;
        // Only space, tab, line feed and carriage return separate tokens.
        while (start < length && CharacterClasses.isWhitespace(m_reference.charAt(start))) {
            start++;
        }
        if (start == length) {
            // Moving to the end makes every later call return null too.
            m_position = length;
            return null;
        }
        int end = start;
        while (end < length && !CharacterClasses.isWhitespace(m_reference.charAt(end))) {
            end++;
        }
        // The next call starts at the separator after this token, e.g. " ab c" gives "ab" (1 to
        // 3), then position 3.
        m_position = end;
        // No characters are copied; later changes to the array show in the token.
        return m_reference.getSubSequence(start, end);
    }
}
