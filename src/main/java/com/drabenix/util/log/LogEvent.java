package com.drabenix.util.log;

/**
 * A message to be logged; its string form is what a log prints.
 */
public class LogEvent
{
    /**
     * This field contains the text of this event.
     */
    private final String m_message;

    /**
     * This constructor creates a log event.
     * @param message the text of this event
     */
    public LogEvent(String message)
    {
        // A null message is kept, and toString then returns null.
        m_message = message;
    }

    /**
     * Returns the text of this event.
     * @return String
     */
    public String toString()
    {
        return m_message;
    }
}
