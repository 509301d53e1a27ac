package com.drabenix.util.exception;

/**
 * An unchecked exception thrown when an operation is not valid for the object or its state.
 */
public class InvalidOperationException extends RuntimeException
{
    /**
     * This constructor creates an exception with a message.
     * @param message the message
     */
    public InvalidOperationException(String message)
    {
        // This is unchecked, so callers need not declare it. The message is the only detail kept.
        super(message);
    }
}
