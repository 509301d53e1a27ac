package com.drabenix.util.log;

/**
 * The priority of a notification, for example of an error reported to an output sequence.
 * Instances are constants and are compared by identity.
 */
public class Priority
{
    /**
     * This field contains the name of this priority.
     */
    private final String m_name;

    /**
     * This constructor creates a priority.
     * @param name the name of this priority
     */
    protected Priority(String name)
    {
        // Checked only when assertions are enabled; toString returns this name.
        assert name != null : "Priority(): name is null.";
        m_name = name;
    }

    /**
     * Returns the name of this priority.
     * @return String
     */
    public String toString()
    {
        return m_name;
    }
}
