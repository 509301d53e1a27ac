package com.drabenix.util.event;

/**
 * An event made of a code and a message.
 */
public class EventObject implements Event
{
    /**
     * This field contains the code of this event.
     */
    private final int m_eventCode;

    /**
     * This field contains the message of this event.
     */
    private final String m_eventMessage;

    /**
     * This constructor creates an event.
     * @param eventCode the code of this event
     * @param eventMessage the message of this event
     */
    public EventObject(int eventCode, String eventMessage)
    {
        m_eventCode = eventCode;
        // The message may be null, and toString then returns null.
        m_eventMessage = eventMessage;
    }

    /**
     * Implements {@link Event#getEventCode}.
     */
    public final int getEventCode()
    {
        // This is final, so subclasses cannot change how the code is reported.
        return m_eventCode;
    }

    /**
     * Returns the message of this event.
     * @return String
     */
    public String toString()
    {
        return m_eventMessage;
    }
}
