package com.drabenix.util;

/**
 * A mutable boolean that threads also use as a monitor: besides its value it holds a reset
 * value and whether a thread is waiting on it. It does no locking of its own; callers
 * synchronize on it and call wait() and notifyAll() themselves.
 */
public class MutableBoolean
{
    /**
     * This field contains the value.
     */
    private boolean m_value;

    /**
     * This field contains the reset value.
     */
    private boolean m_resetValue;

    /**
     * This field tells whether a thread is waiting on this monitor.
     */
    private boolean m_isWaiting;

    /**
     * This constructor creates a false value.
     */
    public MutableBoolean()
    {
        this(false);
    }

    /**
     * This constructor creates the given value.
     * @param value the value
     */
    public MutableBoolean(boolean value)
    {
        // Only the value is set; the reset value and the waiting flag start as false.
        m_value = value;
    }

    /**
     * Returns the value.
     * @return boolean
     */
    public boolean getBooleanValue()
    {
        return m_value;
    }

    /**
     * Sets the value.
     * @param value the value
     */
    public void setBooleanValue(boolean value)
    {
        m_value = value;
    }

    /**
     * Returns the reset value.
     * @return boolean
     */
    public boolean getResetValue()
    {
        return m_resetValue;
    }

    /**
     * Sets the reset value.
     * @param resetValue the reset value
     */
    public void setResetValue(boolean resetValue)
    {
        m_resetValue = resetValue;
    }

    /**
     * Returns whether a thread is waiting on this monitor.
     * @return boolean
     */
    public boolean isWaiting()
    {
        return m_isWaiting;
    }

    /**
     * Sets whether a thread is waiting on this monitor.
     * @param isWaiting true while a thread waits
     */
    public void isWaiting(boolean isWaiting)
    {
        // The flags are plain fields, not volatile. A value written by one thread is only reliably
        // seen by another when both hold this object's monitor.
        m_isWaiting = isWaiting;
    }
}
