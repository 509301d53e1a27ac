package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.xquery.internal.LocalBufferAllocator;

/**
 * A character buffer shared by reference count; when the count falls to zero it is handed back to
 * its allocator, if it has one.
 */
public class ReferenceBuffer implements Buffer {

    /**
     * This field contains the buffer allocator responsible for managing the 
     * buffer lifecycle.
     */
    private BufferAllocator m_bufferAllocator;

    /**
     * This field contains the character buffer.
     */
    private char[] m_buffer;

    /**
     * This field contains the current length of the buffer.
     */
    private int m_length;

    /**
     * This field contains the current reference count of this buffer.
     */
    private int m_referenceCount;

    /**
     * This constructor creates a new ReferenceBuffer instance without a
     * buffer allocator.
     * @param size The character array size in characters.
     * @param initialReferenceCount The initial number of reference (users) of this 
     * reference buffer.
     */
    public ReferenceBuffer(int size, int initialReferenceCount) {
        this(null, size, initialReferenceCount);
    }

    /**
     * This constructor creates a new ReferenceBuffer instance and assigns it the
     * ownership of the supplied buffer allocator.
     * @param bufferAllocator The buffer allocator to assign to this buffer.
     * @param size The character array size in characters.
     * @param initialReferenceCount The initial number of reference (users) of this 
     * reference buffer.
     */
    public ReferenceBuffer(BufferAllocator bufferAllocator, int size, int initialReferenceCount) {
        assert (size >= 0) : "ReferenceBuffer(): size is negative.";
        m_bufferAllocator = bufferAllocator;
        m_buffer = new char[size];
        // The length always equals the array size, so the whole array is content.
        m_length = size;
        // The count is taken as given; a buffer starting at 0 is not in use until a reference is
        // added.
        m_referenceCount = initialReferenceCount;
    }

    public final char charAt(int index) {
        return m_buffer[index];
    }

    public final int length() {
        return m_length;
    }

    public final CharSequence subSequence(int start, int end) {
        return getSubSequence(start, end);
    }

    public final String toString() {
        return new String(m_buffer);
    }

    /**
     * Compares by UTF-16 code unit, with a shorter prefix ordering first: "ab" against "abc" gives
     * -1.
     */
    public int compareTo(Object o) {

        if (o instanceof CharSequence) {

            CharSequence cs = (CharSequence) o;
            int oLength = cs.length();
            int length = (m_length < oLength) ?  m_length : oLength;

            for (int i = 0; i < length; i++) {
                char c0 = m_buffer[i];
                char c1 = cs.charAt(i);
                if (c0 < c1) {
                    return -1;
                }
                else if (c0 > c1) {
                    return 1;
                }
            }

            if (oLength < m_length) {
                return 1;
            }
            else if (oLength > m_length) {
                return -1;
            }
            else {
                return 0;
            }
        }
        else {
            throw new UnsupportedOperationException("compareTo");
        }
    }

    /**
     * This function returns the characters of this buffer.
     * @return char[]
     */
    public final char[] getArray() {
        return m_buffer;
    }

    /**
     * This method returns the offset of the sequence in the buffer.
     * @return int
     */
    public final int getOffset() {
        return 0;
    }

    /**
     * This method returns the length of the sequence in the buffer.
     * @return int
     */
    public final int getLength() {
        return m_length;
    }

    /**
     * This method adds a reference to this buffer and returns it.
     * @return Buffer
     */
    public final Buffer copyBuffer() {
        // Shallow copies share this buffer, so each one must be released once.
        incrementReferenceCount();
        return this;
    }

    /**
     * This method returns whether the resource is in use.
     * @return boolean true iff this buffer has at least one reference.
     */
    public final synchronized boolean isInUse() {
        assert m_referenceCount >= 0 : "ReferenceBuffer::isInUse(): m_referenceCount is negative.";
        return (m_referenceCount > 0);
    }

    /**
     * This method returns the current reference count of this buffer.
     * @return int The number of users of this buffer.
     */
    public final synchronized int getNumberOfUsers() {
        return m_referenceCount;
    }

    public void release() {
        decrementReferenceCount();
    }

    /**
     * This function assigns a new buffer allocator as the owner of this buffer.
     * @param bufferAllocator LocalBufferAllocator
     */
    void assignOwner(LocalBufferAllocator bufferAllocator) {
        m_bufferAllocator = bufferAllocator;
    }

    public CharArrayReference copy(boolean deep) {
        if (deep)  {
            // return a copy of the characters
            return new CharString(m_buffer, 0, m_length);
        }
        else {
            incrementReferenceCount();
            return this;
        }
    }

    public CharArrayReference getSubSequence(int start, int end) {
        // A span holds its own reference on this buffer, so the span must be released for the
        // buffer to be freed.
        return new ReferenceBufferSpan(start, end - start);
    }

    public int indexOf(char c) {
        for (int i = 0; i < m_length; i++) {
            if (m_buffer[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(char c, int start) {
        // Verify if this buffer contains the supplied character.
        for (int i = start; i < m_length; i++) {
            if (m_buffer[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public boolean equals(CharSequence cs) {
        assert (cs != null): "ReferenceBuffer::equals(): charSequence is null.";
        if (m_length == cs.length()) {
            for (int i = 0; i < m_length; i++) {
                if (m_buffer[i] != cs.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    public boolean equals(Object obj) {
        boolean tComparison = false;
        if (obj instanceof CharSequence) {
            tComparison = equals((CharSequence) obj);
        }
        return tComparison;
    }

    /**
     * Forces the count to zero without notifying the allocator.
     */
    public final synchronized void reset() {
        m_referenceCount = 0;
    }

    protected synchronized void incrementReferenceCount() {
        m_referenceCount++;
    }

    protected void decrementReferenceCount() {
        // The allocator is called outside the lock so it does not run while this buffer's monitor
        // is held.
        boolean releaseBuffer = false;
        synchronized (this) {
            // Extra releases at zero are ignored, so the count never goes negative.
            if (m_referenceCount > 0) {
                m_referenceCount--;
                releaseBuffer = ((m_referenceCount == 0) && (m_bufferAllocator != null));
            }
        }
        if (releaseBuffer) {
            m_bufferAllocator.release(this);
        }
    }

    /**
     * A window onto the outer buffer's array; it has no count of its own and every reference
     * change goes to the outer buffer.
     */
    private class ReferenceBufferSpan implements Buffer, CharArrayReference {

        private int m_offset;
        private int m_length;

        private ReferenceBufferSpan(int offset, int length) {
            incrementReferenceCount();
            m_offset = offset;
            m_length = length;
        }

        public final Buffer copyBuffer() {
            incrementReferenceCount();
            return this;
        }

        public final boolean isInUse() {
            // Reads the outer count without synchronization.
            return (m_referenceCount != 0);
        }

        public final int getNumberOfUsers() {
            return m_referenceCount;
        }

        public final char charAt(int index) {
            assert (index >= 0 && index < m_length): "ReferenceBufferSpan::charAt(): index out of range.";
            return m_buffer[m_offset + index];
        }

        public final int length() {
            return m_length;
        }

        public final CharSequence subSequence(int start, int end) {
            return getSubSequence(start, end);
        }

        public final String toString() {
            return new String(m_buffer, m_offset, m_length);
        }

        public int compareTo(Object o) {

            if (o instanceof CharSequence) {

                CharSequence cs = (CharSequence) o;

                int oLength = cs.length();
                int span = (m_length < oLength) ?  m_length : oLength;

                for (int i = 0; i < span; i++) {
                    // Reads are shifted by the span offset; the comparison is otherwise the same
                    // as the outer buffer's.
                    char c0 = m_buffer[i + m_offset];
                    char c1 = cs.charAt(i);
                    if (c0 < c1) {
                        return -1;
                    }
                    else if (c0 > c1) {
                        return 1;
                    }
                }

                if (oLength < m_length) {
                    return 1;
                }
                else if (oLength > m_length) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
            else {
                throw new UnsupportedOperationException("compareTo");
            }
        }

        /**
         * This function returns the characters of this buffer.
         * @return char[]
         */
        public final char[] getArray() {
            return m_buffer;
        }

        /**
         * This method returns the offset of the sequence in the buffer.
         * @return int
         */
        public final int getOffset() {
            return m_offset;
        }

        /**
         * This method returns the length of the sequence in the buffer.
         * @return int
         */
        public final int getLength() {
            return m_length;
        }

        public final CharArrayReference copy(boolean deep) {
            if (deep)  {
                // return a copy of the characters
                return new CharString(m_buffer, m_offset, m_length);
            }
            else {
                incrementReferenceCount();
                return this;
            }
        }

        public final void release() {
            decrementReferenceCount();
        }

        public final CharArrayReference getSubSequence(int start, int end) {
            assert (start >= 0 && end - start <= m_length): "ReferenceBufferSpan::getSubSequence(): start and end out of range.";
            // Offsets are relative to this span: a span at offset 5 asked for 2..4 creates one at
            // offset 7 with length 2.
            return new ReferenceBufferSpan(m_offset + start, end - start);
        }

        public int indexOf(char c) {
            for (int i = m_offset, limit = (m_offset + m_length); i < limit; i++) {
                if (m_buffer[i] == c) {
                    // Results are relative to the span start, not to the shared array.
                    return i - m_offset;
                }
            }
            return -1;
        }

        public int indexOf(char c, int start) {
            assert (start >= 0 && start < m_length): "ReferenceBufferSpan::indexOf(): index out of range.";
            // Verify if this buffer contains the supplied character.
            for (int i = (m_offset + start), limit = (m_offset + m_length); i < limit; i++) {
                if (m_buffer[i] == c) {
                    return i - m_offset;
                }
            }
            return -1;
        }

        public final int hashCode() {
            return Strings.hashCode(this);
        }

        public boolean equals(CharSequence cs) {
            assert (cs != null): "ReferenceBufferSpan::equals(): charSequence is null.";
            int oLength = cs.length();
            if (oLength == m_length) {
                for (int i = 0; i < oLength; i++) {
                    if (m_buffer[m_offset + i] != cs.charAt(i)) {
                        return false;
                    }
                }
                return true;
            }
            else {
                return false;
            }
        }

        public boolean equals(Object obj) {
            boolean tComparison = false;
            if (obj instanceof CharSequence) {
                tComparison = this.equals((CharSequence) obj);
            }
            return tComparison;
        }
    }
        
        static  Class  loadClass(String name) {
		try {
			return Class.forName( name );
		} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError( e.getMessage() );
		}
    }
    
}
