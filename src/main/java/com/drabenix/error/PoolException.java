package com.drabenix.error;

/**
 * An error of an object pool: it is closed, exhausted, or cannot create its objects.
 */
public class PoolException extends TLException
{
    /**
     * This constructor creates an exception with a message.
     * @param message the message
     */
    public PoolException(String message)
    {
        super(message);
    }

    /**
     * This constructor wraps the exception that caused the failure.
     * @param cause the cause
     */
    public PoolException(Throwable cause)
    {
        // A TLException cause passes on its code, format and arguments; any other cause gives its
        // class name as the code.
        super(cause);
    }
}
