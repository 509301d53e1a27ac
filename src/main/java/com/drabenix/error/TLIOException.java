package com.drabenix.error;

import java.io.IOException;

/**
 * An IOException that carries a TLException or another exception through methods that may
 * only throw IOException.
 */
public class TLIOException extends IOException
{
    /**
     * This constructor wraps a TLException; its message becomes this message.
     * @param cause the TLException
     */
    public TLIOException(TLException cause)
    {
        // A null cause gives a null message, and getTLException then returns null.
        super((cause != null) ? cause.getMessage() : null, cause);
    }

    /**
     * This constructor creates an exception with a message and a cause.
     * @param message the message
     * @param cause the cause
     */
    public TLIOException(String message, Exception cause)
    {
        super(message, cause);
    }

    /**
     * Returns the wrapped TLException.
     * @return TLException the cause, or null if the cause is no TLException
     */
    public TLException getTLException()
    {
        Throwable cause = getCause();
        // The message-and-cause constructor accepts any Exception, so this cast is guarded and a
        // non-TLException cause gives null.
        return (cause instanceof TLException) ? (TLException) cause : null;
    }
}
