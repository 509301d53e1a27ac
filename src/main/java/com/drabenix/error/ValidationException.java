package com.drabenix.error;

/**
 * A violation of a schema validity constraint.
 */
public class ValidationException extends TLException
{
    /**
     * This constructor wraps another exception.
     * @param cause the wrapped exception
     */
    public ValidationException(Throwable cause)
    {
        // A TLException cause passes on its code, format and arguments; any other cause gives its
        // class name as the code and its message as the format.
        super(cause);
    }

    /**
     * This constructor creates an exception with a code only.
     * @param code the code of this exception
     */
    public ValidationException(String code)
    {
        // Only the code is set, so getMessage shows the code alone until setArguments adds
        // arguments, which then follow as a list.
        super(code);
    }

    /**
     * This constructor creates an exception with a code, a message format and its arguments.
     * @param code the code of this exception
     * @param messageFormat the message format with {0}-style placeholders
     * @param args the arguments of the message format, or null
     */
    public ValidationException(String code, String messageFormat, Object[] args)
    {
        super(code, messageFormat, args);
    }

    /**
     * This constructor creates an exception with a code, a message format, its arguments and a
     * cause.
     * @param code the code of this exception
     * @param messageFormat the message format with {0}-style placeholders
     * @param args the arguments of the message format, or null
     * @param cause the underlying exception, or null
     */
    public ValidationException(String code, String messageFormat, Object[] args, Throwable cause)
    {
        super(code, messageFormat, args, cause);
    }
}
