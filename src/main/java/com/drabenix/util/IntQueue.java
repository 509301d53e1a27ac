package com.drabenix.util;

/**
 * An unsynchronized first-in first-out queue of non-negative ints. Reading an empty queue gives
 * -1. A queue that supports reset keeps the values it has handed out, so {@link #reset()} can
 * replay them from the start.
 */
public class IntQueue
{
    /**
     * This field contains the values.
     */
    private int[] m_values;

    /**
     * This field contains the index of the head value.
     */
    private int m_head;

    /**
     * This field contains the index after the last value.
     */
    private int m_tail;

    /**
     * This field tells whether dequeued values are kept for a reset.
     */
    private final boolean m_supportReset;

    /**
     * This constructor creates an empty queue.
     * @param supportReset true to keep dequeued values for {@link #reset()}
     */
    public IntQueue(boolean supportReset)
    {
        // Starts with room for 16 values; enqueue doubles the array whenever it is full.
        m_values = new int[16];
        m_supportReset = supportReset;
    }

    /**
     * Appends a value at the tail.
     * @param value the value
     */
    public void enqueue(int value)
    {
        // A full array first tries to reuse space. Without reset, the slots before m_head hold
        // values already handed out, so the live values slide to the front. A reset queue must
        // keep those slots for replay, so it only ever grows.
        if (m_tail == m_values.length) {
            if (!m_supportReset && m_head > 0) {
                System.arraycopy(m_values, m_head, m_values, 0, m_tail - m_head);
                m_tail -= m_head;
                m_head = 0;
            }
            if (m_tail == m_values.length) {
                // Still full after sliding, or a reset queue: the capacity doubles, e.g. 16
                // becomes 32.
                int[] values = new int[m_values.length * 2];
                System.arraycopy(m_values, 0, values, 0, m_tail);
                m_values = values;
            }
        }
        m_values[m_tail++] = value;
    }

    /**
     * Removes and returns the head value.
     * @return int the value, or -1 when the queue is empty
     */
    public int dequeue()
    {
        if (m_head == m_tail) {
            return -1;
        }
        int value = m_values[m_head++];
        // Once a queue without reset runs empty, both indexes return to 0. Later enqueues then
        // start at the front and seldom need to slide values.
        if (!m_supportReset && m_head == m_tail) {
            m_head = 0;
            m_tail = 0;
        }
        return value;
    }

    /**
     * Returns the head value.
     * @return int the value, or -1 when the queue is empty
     */
    public int peek()
    {
        return (m_head < m_tail) ? m_values[m_head] : -1;
    }

    /**
     * Returns the value at the given distance from the head: 0 is the head.
     * @param skip the distance from the head
     * @return int the value, or -1 when there is none
     */
    public int peek(int skip)
    {
        // skip counts from the current head, so values already dequeued cannot be reached this
        // way.
        int index = m_head + skip;
        return (index < m_tail) ? m_values[index] : -1;
    }

    /**
     * Removes all values.
     */
    public void clear()
    {
        m_head = 0;
        m_tail = 0;
    }

    /**
     * Rewinds to the first value when dequeued values are kept; otherwise does nothing.
     */
    public void reset()
    {
        // Only the head moves back; the tail stays, so every value enqueued since the last clear
        // is replayed in order.
        if (m_supportReset) {
            m_head = 0;
        }
    }
}
