package com.drabenix.util.exception;

import com.drabenix.error.TLException;

/**
 * A checked exception that carries a code, a message format with {0}-style placeholders, the
 * arguments that fill them, and optionally the exception that caused it.
 */
public class ChainableException extends TLException
{
    /**
     * This constructor creates an exception with a code, a message format and its arguments.
     * @param code the code of this exception, for example "xq-dynamic-20000"
     * @param messageFormat the message format with {0}-style placeholders
     * @param args the arguments of the message format, or null
     */
    public ChainableException(String code, String messageFormat, Object[] args)
    {
        // The code, format and arguments go unchanged to the superclass. This class adds no state
        // of its own.
        super(code, messageFormat, args);
    }

    /**
     * This constructor creates an exception with a code, a message format, its arguments and the
     * exception that caused it.
     * @param code the code of this exception
     * @param messageFormat the message format with {0}-style placeholders
     * @param args the arguments of the message format, or null
     * @param cause the underlying exception, or null
     */
    public ChainableException(String code, String messageFormat, Object[] args, Throwable cause)
    {
        // The cause is passed along, so the chain keeps the underlying exception for stack traces
        // and getCause.
        super(code, messageFormat, args, cause);
    }
}
