package com.drabenix.xml.types;

/**
 * Signals that a value does not fit the primitive Java type asked for; callers fall back to
 * arbitrary precision.
 */
public class OverflowException extends RuntimeException
{
    /**
     * This constructor creates the exception.
     * @param message the text of the exception
     */
    public OverflowException(String message)
    {
        // Only the message is kept; no cause is chained.
        super(message);
    }
}
