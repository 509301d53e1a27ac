/*
 * Splits an xs:string into the substrings between occurrences of a delimiter string and yields
 * them lazily, one per fetch. next scans from m_index for the next full delimiter match and holds
 * the piece in m_reference; getTypedValue moves it into the reused m_result. hasNext works by
 * fetching ahead and raising m_isNextFetched, so the following next only clears that flag. Setting
 * m_index past the operand length marks the end, and reset or end rewinds to the start.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.AbstractInputSequence;

class StringSplitSequence extends AbstractInputSequence {
    private final XSString m_result;
    private final XSString m_operand;
    private final XSString m_delimiter;
    private boolean        m_isNextFetched;
    private CharArrayReference m_reference;
    /**
     * Scan position in the operand; length + 1 means exhausted, while length itself still allows
     * one trailing empty piece.
     */
    private int            m_index;

    StringSplitSequence(final XSString operand, final XSString delimiter) {
        m_operand   = operand;
        m_delimiter = delimiter;
        m_result    = new XSString();
    }

    public String toString() {
        return (m_reference != null)
               ? m_reference.toString()
               : "{empty}"
               ;
    }

    public final ItemType getItemType()
    throws TLException {
        return BaseAtomicType.XS_STRING;
    }

    /**
     * When the look-ahead fails the flag stays clear, so each later call runs next again, which
     * keeps returning false once m_index is past the length.
     */
    public final boolean hasNext() throws TLException {
        boolean result = true;
        if (!m_isNextFetched) {
            result = next();
            if (result) {
                m_isNextFetched = true;
            }
        }

        return result;
    }

    public final boolean next() throws TLException {
        boolean result = false;

        if (m_isNextFetched) {
            // The item was already fetched by hasNext().
            m_isNextFetched = false;
            result          = true;
            return result;
        } else if (m_reference != null) {
            m_reference.release();
            m_reference = null;
        }

        final int length    = m_operand.length()
        ,         delimited = m_delimiter.length();

        if (!m_operand.isEmpty() && m_index <= length) {
            result = true;
            if (!m_delimiter.isEmpty()) {
                int    current = m_index;
                final char first   = m_delimiter.charAt(0);
                while (m_index < length) {
                    final char next = m_operand.charAt(m_index);
                    if (next == first) {
                        // A partial match only advances the outer scan by one. For operand "a,,b"
                        // with delimiter "," the pieces are "a", "" and "b", and m_index goes 0,
                        // 2, 3, then 5.
                        int index = m_index + 1, count = 1;
                        while (count < delimited && index < length && m_operand.charAt(index) == m_delimiter.charAt(count)) {
                            ++index;
                            ++count;
                        }
                        if (count == delimited) {
                            m_reference = m_operand.getSubSequence(current, m_index);
                            m_index     = index;
                            break;
                        }
                    }
                    ++m_index;
                }
                // No further delimiter: the rest of the operand is the last piece, so "a," yields
                // "a" and then "".
                if (m_reference == null) {
                    m_reference = m_operand.getSubSequence(current, length);
                    m_index     = length + 1;
                }
            } else {
                // An empty delimiter yields the whole operand as a single item.
                m_index     = length + 1;
                m_reference = m_operand.copy(false);
            }
        }

        return result;
    }

    /**
     * Only the current item is stored, not the rest of the sequence.
     */
    public final void storeAll(final OutputSequence outputSequence, final int depth)
    throws TLException {
        if (depth > 0) {
            outputSequence.storeText(getTypedValue(), depth, true);
        } else {
            outputSequence.storeTypedValue(getTypedValue());
        }
    }

    public final void end()
    throws TLException {
        reset();
    }

    public final void reset() {
        m_result.release();
        m_result.makeEmpty();
        if (m_reference != null) {
            m_reference.release();
            m_reference = null;
        }
        m_index = 0;
        m_isNextFetched = false;
    }

    /**
     * After the move m_reference is null, so a second call returns the same m_result and toString
     * reports "{empty}".
     */
    public final TypedValue getTypedValue() {
        if (m_reference != null) {
            m_result.release();
            m_result.attach(m_reference);
            m_reference.release();
            m_reference = null;
        }
        return m_result;
    }

    public final boolean isEmpty() throws TLException {
        // Before the first fetch this is true only for an empty operand; after the last piece
        // m_index is past the length.
        return m_index >= m_operand.length();
    }
}
