/*
 * Growable circular buffer of ProtoNode entries. m_start marks the first entry and m_end the slot
 * after the last, and both wrap around the array; m_count holds the number of entries. Appends
 * write at m_end and prepends step m_start back. ensureCapacity grows the array in steps of RESIZE
 * and rotates the entries to begin at index 0. getExpressionAt and getList read the entries in
 * logical order across the wrap.
 */
package com.drabenix.xquery.compile;

public class NodeList {

    private ProtoNode[] m_array;
    private int m_start;
    private int m_end;
    private int m_count;

    /**
     * Both the initial capacity and the growth step.
     */
    private static final int RESIZE = 5;

    public NodeList() {
        m_array = new ProtoNode[RESIZE];
        m_start = 0;
        m_end = 0;
        m_count = 0;
    }

    public final void addExpression(ProtoNode expr) {
        ensureCapacity();
        m_array[m_end] = expr;
        incrementEnd();
        ++m_count;
    }

    public final ProtoNode getFirst() {
        return (m_count > 0) ? m_array[m_start] : null;
    }

    public final void prepend(ProtoNode expr) {
        ensureCapacity();
        // On an empty list the entry goes to m_end and m_end advances, so the entry sits at
        // m_start without moving m_start.
        if (m_count > 0) {
            // Example: with the start at 0 in a five-slot array, the start wraps to slot 4.
            decrementStart();
            m_array[m_start] = expr;
        }
        else {
            m_array[m_end] = expr;
            incrementEnd();
        }
        ++m_count;
    }

    public final void prependList(NodeList list) {
        int newSize = list.getSize();
        ensureCapacity(newSize);

        // Walking backwards keeps the order: prepending [X, Y] inserts Y and then X, leaving X
        // first.
        for (int i = newSize - 1; i >= 0; i--) {
            prepend(list.getExpressionAt(i));
        }
    }

    public final ProtoNode[] getList() {
        // Here the backing array itself is returned, including any unused null slots after the
        // entries.
        if (m_start == 0 || m_count == 0) {
            return m_array;
        }

        ProtoNode[] temp = new ProtoNode[m_array.length];

        if (m_start >= m_end) {
            // Example: with length 5, start 4 and end 2, slot 4 is copied to index 0, then slots 0
            // and 1 go to indexes 1 and 2.
            System.arraycopy(m_array, m_start, temp, 0, m_array.length - m_start);
            System.arraycopy(m_array, 0, temp, m_array.length - m_start, m_end);
        }
        else {
            System.arraycopy(m_array, m_start, temp, 0, m_end - m_start);
        }
        return temp;
    }

    public final ProtoNode getExpressionAt(int index) {
        int actual = translateIndex(index);
        return (actual == -1) ? null : m_array[actual];
    }

    public final int getSize() {
        return m_count;
    }

    public final void appendList(NodeList newArray) {
        int newSize = newArray.getSize();
        ensureCapacity(newSize);

        for (int i = 0; i < newSize; i++) {
            addExpression(newArray.getExpressionAt(i));
        }
    }

    private final void ensureCapacity() {
        ensureCapacity(1);
    }

    private final void ensureCapacity(int amount) {
        final int last = m_array.length;
        // Grows only when the entries plus the requested amount exceed the array length.
        if ((m_count + amount) > last) {
            // Adds enough multiples of RESIZE to cover the shortfall; for length 5, count 5 and
            // amount 1, the free space is 0 and the new length is 5 + (1/5 + 1)*5 = 10.
            int newLast = last +
                          ((((amount - (m_array.length - m_count)) / RESIZE) + 1) * RESIZE);
            ProtoNode[] temp = new ProtoNode[newLast];
            if (m_count != 0) {
                // In the wrapped or full case, the tail from m_start and the head up to m_end are
                // joined starting at index 0.
                if (m_start >= m_end) {
                    int firstChunk = last - m_start;
                    int secondChunk = m_end;
                    System.arraycopy(m_array, m_start, temp, 0, firstChunk);
                    System.arraycopy(m_array, 0, temp, firstChunk, secondChunk);

                    m_start = 0;
                    m_end = firstChunk + secondChunk;
                }
                else {
                    // Copies from m_start up to and including slot m_end, then sets m_end to one
                    // past the last entry; for example, start 1 and end 4 give a chunk of 4 and an
                    // end of 3.
                    int chunk = m_end - m_start + 1;
                    System.arraycopy(m_array, m_start, temp, 0, chunk);

                    m_start = 0;
                    m_end = chunk - 1; // take into account moving to the front
                }
            }
            else {
                m_start = 0;
                m_end = 0;
            }
            m_array = temp;
        }
    }

    private final void decrementStart() {
        if (--m_start < 0) {
            // Wraps to the last slot, so prepended entries fill the array from its end.
            m_start = m_array.length - 1;
        }
    }



    private final int translateIndex(int index) {
        if (m_count == 0) {
            return -1;
        }

        // An index past the physical end is valid only when the entries wrap, and it then maps to
        // the head of the array; for example, length 5, start 3, end 2 and index 2 give slot 0.
        if ((m_start + index) >= m_array.length) {
            if (m_start >= m_end) {
                if ((index - (m_array.length - m_start)) < m_end) {
                    return (index - (m_array.length - m_start));
                }
                return -1;
            }
            return -1;
        }
        // When the entries do not wrap, an index landing beyond m_end is out of range.
        if (m_start < m_end && (m_start + index) > m_end) {
            return -1;
        }

        return (m_start + index);
    }

    private final void incrementEnd() {
        if (++m_end == m_array.length) {
            // m_end wraps to slot 0 once it reaches the array length.
            m_end = 0;
        }
    }
}
