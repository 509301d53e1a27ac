package com.drabenix.util;

/**
 * A character sequence backed by a window onto a char array. Implementations may share their
 * array with others; {@link #copy(boolean)} and {@link #release()} manage such sharing. Two
 * references are equal when they hold the same characters, and every implementation computes
 * its hash code with {@link Strings#hashCode(CharSequence)}.
 */
public interface CharArrayReference extends CharSequence, Comparable
{
    /**
     * The empty reference.
     */
    CharArrayReference NULL_REFERENCE = new CharString("");

    /**
     * A single space.
     */
    CharArrayReference SPACE = new CharString(" ");

    /**
     * Returns the backing array.
     * @return char[]
     */
    char[] getArray();

    /**
     * Returns the offset of the first character in the backing array.
     * @return int
     */
    int getOffset();

    /**
     * Returns the number of characters.
     * @return int
     */
    int getLength();

    /**
     * Returns a reference to the characters from start (inclusive) to end (exclusive), both
     * relative to this reference; the result may share the backing array.
     * @param start the start index
     * @param end the end index
     * @return CharArrayReference
     */
    CharArrayReference getSubSequence(int start, int end);

    /**
     * Returns a copy: a deep copy owns its characters, a shallow copy may be this reference with
     * one more user.
     * @param deep true for a deep copy
     * @return CharArrayReference
     */
    CharArrayReference copy(boolean deep);

    /**
     * Drops one use of this reference.
     */
    void release();

    /**
     * Returns the index of the first occurrence of the character, or -1.
     * @param c the character
     * @return int
     */
    int indexOf(char c);

    /**
     * Returns the index of the first occurrence of the character at or after from, or -1.
     * @param c the character
     * @param from the index to start at
     * @return int
     */
    int indexOf(char c, int from);

    /**
     * Returns whether the sequence holds the same characters.
     * @param cs the sequence
     * @return boolean
     */
    boolean equals(CharSequence cs);

    /**
     * Returns whether the object is a CharSequence with the same characters.
     * @param o the object
     * @return boolean
     */
    boolean equals(Object o);

    /**
     * Returns the hash code, as {@link Strings#hashCode(CharSequence)} computes it.
     * @return int
     */
    int hashCode();

    /**
     * Returns the characters as a String.
     * @return String
     */
    String toString();
}
