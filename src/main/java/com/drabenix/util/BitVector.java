package com.drabenix.util;

/**
 * A growable set of non-negative ints held as a vector of bits. The methods ending in "Local"
 * change this vector; {@link #union(BitVector)} and {@link #intersect(BitVector)} return a new
 * one.
 */
public class BitVector
{
    /**
     * This field contains the bits, 32 to a word, the lowest index in the lowest bit.
     */
    private int[] m_words;

    /**
     * This constructor creates an empty vector.
     */
    public BitVector()
    {
        this(64);
    }

    /**
     * This constructor creates an empty vector with room for the given number of bits.
     * @param size the initial number of bits
     */
    public BitVector(int size)
    {
        // Rounds up to whole 32-bit words, e.g. 33 bits give (33 + 31) >>> 5 = 2 words; zero or a
        // negative size still gets one word, so m_words is never empty.
        m_words = new int[(size > 0) ? ((size + 31) >>> 5) : 1];
    }

    /**
     * This constructor creates a vector from its words: bit i of word w stands for index
     * w * 32 + i.
     * @param words the words
     */
    public BitVector(int[] words)
    {
        // Keeps at least one word even for an empty input, and copies, so later changes to the
        // caller's words do not show here.
        m_words = new int[(words.length > 0) ? words.length : 1];
        System.arraycopy(words, 0, m_words, 0, words.length);
    }

    /**
     * Makes room for the given word index.
     */
    private void ensureWord(int word)
    {
        if (word >= m_words.length) {
            // Doubles, but at least to word + 1, e.g. 2 words and word 9: doubling gives 4, which
            // is too small, so 10.
            int size = m_words.length * 2;
            if (size <= word) {
                size = word + 1;
            }
            int[] words = new int[size];
            System.arraycopy(m_words, 0, words, 0, m_words.length);
            m_words = words;
        }
    }

    /**
     * Adds the index to the set.
     * @param index the index
     */
    public void set(int index)
    {
        // Only the assertion rejects a negative index; callers must pass index >= 0.
        assert index >= 0 : "BitVector::set(): index is negative.";
        int word = index >>> 5;
        ensureWord(word);
        // Word and bit in that word, e.g. index 37 is word 1, bit 5.
        m_words[word] |= (1 << (index & 31));
    }

    /**
     * Removes the index from the set.
     * @param index the index
     */
    public void unset(int index)
    {
        int word = index >>> 5;
        // Unsetting a negative index or one beyond the room held does nothing and never grows the
        // vector.
        if (index >= 0 && word < m_words.length) {
            m_words[word] &= ~(1 << (index & 31));
        }
    }

    /**
     * Returns whether the index is in the set.
     * @param index the index
     * @return boolean
     */
    public boolean test(int index)
    {
        int word = index >>> 5;
        // The index >= 0 test is needed because >>> turns a negative index into a large positive
        // word; out of range reads as not set.
        return index >= 0 && word < m_words.length && (m_words[word] & (1 << (index & 31))) != 0;
    }

    /**
     * Empties the set.
     */
    public void clear()
    {
        for (int i = 0; i < m_words.length; i++) {
            m_words[i] = 0;
        }
    }

    /**
     * Returns the number of indexes in the set.
     * @return int
     */
    public int count()
    {
        int count = 0;
        for (int i = 0; i < m_words.length; i++) {
            count += Integer.bitCount(m_words[i]);
        }
        return count;
    }

    /**
     * Returns the number of bits the vector currently holds room for.
     * @return int
     */
    public int getSize()
    {
        // This is the room held, a multiple of 32, not the highest index set; count() gives the
        // number of members.
        return m_words.length << 5;
    }

    /**
     * Returns the first index in the set at or after from, or -1.
     * @param from the index to start at
     * @return int
     */
    public int nextSetBit(int from)
    {
        if (from < 0) {
            from = 0;
        }
        int word = from >>> 5;
        if (word >= m_words.length) {
            return -1;
        }
        // Clears the bits below from in its word, e.g. from 35 is word 1 with mask -1 << 3, hiding
        // bits 0 to 2.
        int bits = m_words[word] & (-1 << (from & 31));
        while (true) {
            if (bits != 0) {
                // Word 1 with lowest set bit 4 gives 32 + 4 = 36.
                return (word << 5) + Integer.numberOfTrailingZeros(bits);
            }
            if (++word >= m_words.length) {
                return -1;
            }
            bits = m_words[word];
        }
    }

    /**
     * Adds every index of the other vector to this one.
     * @param other the other vector
     */
    public void unionLocal(BitVector other)
    {
        int[] words = other.m_words;
        // Grows first so no word of the other vector is lost; its m_words is never empty, so
        // length - 1 is at least 0.
        ensureWord(words.length - 1);
        for (int i = 0; i < words.length; i++) {
            m_words[i] |= words[i];
        }
    }

    /**
     * Keeps only the indexes that are also in the other vector.
     * @param other the other vector
     */
    public void intersectLocal(BitVector other)
    {
        int[] words = other.m_words;
        for (int i = 0; i < m_words.length; i++) {
            // Words beyond the other vector count as 0, so those bits are cleared; the vector
            // keeps its room.
            m_words[i] &= (i < words.length) ? words[i] : 0;
        }
    }

    /**
     * Returns a new vector holding the indexes of this vector and of the other.
     * @param other the other vector
     * @return BitVector
     */
    public BitVector union(BitVector other)
    {
        BitVector result = copy();
        result.unionLocal(other);
        return result;
    }

    /**
     * Returns a new vector holding the indexes that are in both vectors.
     * @param other the other vector
     * @return BitVector
     */
    public BitVector intersect(BitVector other)
    {
        BitVector result = copy();
        result.intersectLocal(other);
        return result;
    }

    /**
     * Two vectors are equal when they hold the same indexes, whatever their sizes.
     * @param object the other vector
     * @return boolean
     */
    public boolean equals(Object object)
    {
        if (!(object instanceof BitVector)) {
            return false;
        }
        int[] other = ((BitVector) object).m_words;
        int length = Math.max(m_words.length, other.length);
        for (int ii = 0; ii < length; ii++) {
            // Missing words count as zero, so vectors of different room with the same indexes are
            // equal.
            if (((ii < m_words.length) ? m_words[ii] : 0) != ((ii < other.length) ? other[ii] : 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes the set indexes, consistently with {@link #equals(Object)}.
     * @return int
     */
    public int hashCode()
    {
        int hash = 0;
        for (int ii = 0; ii < m_words.length; ii++) {
            // Trailing zero words add 0 here, so vectors that differ only in room hash alike, as
            // equals requires.
            hash ^= m_words[ii] * (ii + 1);
        }
        return hash;
    }

    /**
     * Returns a new vector holding the same indexes.
     * @return BitVector
     */
    public BitVector copy()
    {
        // The int[] constructor copies the words, so the copy and this vector change
        // independently.
        return new BitVector(m_words);
    }

    /**
     * Returns an iterator over the indexes in ascending order. It reads the vector as it is at
     * each step, so indexes set later above the current position are still returned.
     * @return BitVector.Iterator
     */
    public BitVector.Iterator iterator()
    {
        return new Iterator(this);
    }

    /**
     * Iterates over the indexes of a vector in ascending order; {@link #next()} gives -1 at the
     * end.
     */
    public static class Iterator
    {
        /**
         * This field contains the vector iterated over.
         */
        private final BitVector m_vector;

        /**
         * This field contains the index to look at next.
         */
        private int m_next;

        /**
         * This constructor creates an iterator starting at index 0.
         * @param vector the vector
         */
        public Iterator(BitVector vector)
        {
            m_vector = vector;
            m_next = 0;
        }

        /**
         * Returns the next index in the set.
         * @return int the index, or -1 when there are no more
         */
        public int next()
        {
            int index = m_vector.nextSetBit(m_next);
            if (index >= 0) {
                // At the end m_next stays put, so an index set later at or above it is still
                // returned by a later call.
                m_next = index + 1;
            }
            return index;
        }
    }
}
