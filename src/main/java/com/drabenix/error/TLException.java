package com.drabenix.error;

import com.drabenix.util.MessageFormat;

/**
 * The checked base exception of the engine. It carries a code (for example an XQuery error code
 * such as "XPST0003"), an optional message format with {0}-style placeholders and the arguments
 * that fill them.
 */
public class TLException extends Exception implements TLMessageEnabled
{
    /**
     * This field contains the code of this exception.
     */
    private String m_code;

    /**
     * This field contains the message format, or null when there is none.
     */
    private String m_messageFormat;

    /**
     * This field contains the arguments of the message format, or null.
     */
    private Object[] m_arguments;

    /**
     * This field tells whether the message is meant to be seen by the user.
     */
    private boolean m_userFacing;

    /**
     * This constructor wraps another exception. A wrapped TLException lends its code, format and
     * arguments; any other cause gives its class name as the code and its message as the text.
     * @param cause the wrapped exception
     */
    public TLException(Throwable cause)
    {
        super(cause);
        // The argument array is shared with the cause: setArguments on either one replaces only
        // its own field, but changes to array elements show in both.
        if (cause instanceof TLException) {
            TLException tl = (TLException) cause;
            m_code = tl.m_code;
            m_messageFormat = tl.m_messageFormat;
            m_arguments = tl.m_arguments;
        }
        else if (cause != null) {
            // The foreign message becomes the format, so getMessage passes it through
            // MessageFormat.format with null arguments.
            m_code = cause.getClass().getName();
            m_messageFormat = cause.getMessage();
        }
    }

    /**
     * This constructor creates an exception with a code (or a plain message) only.
     * @param code the code of this exception
     */
    public TLException(String code)
    {
        this(code, null, null, null);
    }

    /**
     * This constructor creates an exception with a code, a message format and its arguments.
     * @param code the code of this exception
     * @param messageFormat the message format with {0}-style placeholders, or null
     * @param args the arguments of the message format, or null
     */
    protected TLException(String code, String messageFormat, Object[] args)
    {
        this(code, messageFormat, args, null);
    }

    /**
     * This constructor creates an exception with a code, a message format, its arguments and a
     * cause.
     * @param code the code of this exception
     * @param messageFormat the message format with {0}-style placeholders, or null
     * @param args the arguments of the message format, or null
     * @param cause the underlying exception, or null
     */
    protected TLException(String code, String messageFormat, Object[] args, Throwable cause)
    {
        // The Throwable detail message is the code; the overridden getMessage builds the text that
        // callers actually see.
        super(code, cause);
        m_code = code;
        m_messageFormat = messageFormat;
        m_arguments = args;
    }

    /**
     * Returns the code of this exception.
     * @return String
     */
    public String getCode()
    {
        return m_code;
    }

    /**
     * Sets the arguments that fill the placeholders of the message format.
     * @param args the arguments
     */
    public void setArguments(Object[] args)
    {
        m_arguments = args;
    }

    /**
     * Returns the arguments of the message format.
     * @return Object[] the arguments, or null
     */
    public Object[] getArguments()
    {
        return m_arguments;
    }

    /**
     * Returns the code followed by the message format filled with the arguments. Without a
     * message format the arguments follow the code as a list.
     * @return String
     */
    public String getMessage()
    {
        // Example without a format: code "XPST0003" and arguments {"a", 1} give "XPST0003: a, 1".
        // A null cause in the wrapping constructor leaves both code and text null, so the result
        // is "".
        StringBuffer buffer = new StringBuffer();
        if (m_code != null) {
            buffer.append(m_code);
        }
        String text = getFormattedText();
        if (text != null && text.length() > 0) {
            // The separator is only added after a code, so an exception without a code shows the
            // text alone.
            if (buffer.length() > 0) {
                buffer.append(": ");
            }
            buffer.append(text);
        }
        return buffer.toString();
    }

    /**
     * Returns the complete message; it is not localized.
     * @param locale the user locale (not used)
     * @return String
     */
    public String getMessage(String locale)
    {
        return getMessage();
    }

    /**
     * Returns the message format without its arguments filled in, or the code if there is none.
     * @param locale the user locale (not used)
     * @return String
     */
    public String getUnformatedMessage(String locale)
    {
        return (m_messageFormat != null) ? m_messageFormat : m_code;
    }

    /**
     * Returns true: an exception can be thrown.
     * @return boolean
     */
    public boolean isThrowable()
    {
        return true;
    }

    /**
     * Returns whether this message is meant to be seen by the user.
     * @return boolean
     */
    public boolean isUserFacing()
    {
        return m_userFacing;
    }

    /**
     * Marks this message as meant to be seen by the user.
     */
    public void makeUserFacing()
    {
        m_userFacing = true;
    }

    /**
     * Returns false: messages are not localized.
     * @return boolean
     */
    public boolean isInternationalizable()
    {
        return false;
    }

    /**
     * Prints the message and the stack trace, including causes, to the standard error stream.
     */
    public void printFullLog()
    {
        // Throwable.printStackTrace also prints the chain of causes, so a wrapped cause is shown
        // with this trace.
        printStackTrace();
    }

    /**
     * Returns this exception.
     * @return TLMessageEnabled
     */
    public TLMessageEnabled getTLException()
    {
        return this;
    }

    /**
     * Returns the message format filled with the arguments, the arguments as a list when there is
     * no format, or null when there are neither.
     * @return String
     */
    protected String getFormattedText()
    {
        if (m_messageFormat != null) {
            return MessageFormat.format(m_messageFormat, m_arguments);
        }
        // With no format, the arguments follow the code as a comma list; null elements print as
        // "null" through String.valueOf.
        if (m_arguments != null && m_arguments.length > 0) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < m_arguments.length; i++) {
                if (i > 0) {
                    buffer.append(", ");
                }
                buffer.append(String.valueOf(m_arguments[i]));
            }
            return buffer.toString();
        }
        // Null, rather than "", tells getMessage that nothing follows the code, so no trailing ":
        // " is added.
        return null;
    }
}
