package com.drabenix.error;

/**
 * The base exception of XQuery errors (static, dynamic and parse errors). Besides the code, the
 * message format and its arguments it records where in the query text the error lies.
 */
public class XqException extends TLException
{
    /**
     * This field contains the start offset of the error in the query text, or -1.
     */
    private int m_startOffset = -1;

    /**
     * This field contains the end offset of the error in the query text, or -1.
     */
    private int m_endOffset = -1;

    /**
     * This constructor wraps another exception.
     * @param cause the wrapped exception
     */
    public XqException(Throwable cause)
    {
        // A wrapped exception starts with offsets of -1; the offsets of a wrapped XqException are
        // not copied, only its code, format and arguments.
        super(cause);
    }

    /**
     * This constructor creates an exception with a code only.
     * @param code the code of this exception
     */
    public XqException(String code)
    {
        super(code);
    }

    /**
     * This constructor creates an exception with a code, a message format and its arguments.
     * @param code the code of this exception
     * @param messageFormat the message format with {0}-style placeholders
     * @param args the arguments of the message format, or null
     */
    public XqException(String code, String messageFormat, Object[] args)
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
    public XqException(String code, String messageFormat, Object[] args, Throwable cause)
    {
        super(code, messageFormat, args, cause);
    }

    /**
     * Records where in the query text the error lies.
     * @param start the start offset
     * @param end the end offset
     */
    public void setLexicalOffsets(int start, int end)
    {
        // The offsets are stored exactly as given. Passing -1 marks an offset as unset again,
        // since the getters use -1 for that.
        m_startOffset = start;
        m_endOffset = end;
    }

    /**
     * Returns the start offset of the error in the query text.
     * @return int the offset, or -1 when not set
     */
    public int getStartOffset()
    {
        return m_startOffset;
    }

    /**
     * Returns the end offset of the error in the query text.
     * @return int the offset, or -1 when not set
     */
    public int getEndOffset()
    {
        return m_endOffset;
    }
}
