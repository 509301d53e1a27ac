package com.drabenix.util.regexp.compile;

/**
 * Thrown when a regular expression is not valid. It tells what is wrong and where: the annotated
 * form is the pattern with a marker at the place of the error.
 */
public class CompileException extends Exception
{
    /**
     * The marker put into the pattern at the place of the error.
     */
    private static final String MARKER = " <<< ";

    /**
     * This field contains the pattern.
     */
    private final String m_pattern;

    /**
     * This field contains the position of the error in the pattern.
     */
    private final int m_position;

    /**
     * This constructor creates an exception.
     * @param message what is wrong
     * @param pattern the pattern
     * @param position the position of the error in the pattern
     */
    public CompileException(String message, String pattern, int position)
    {
        super(message);
        assert pattern != null : "CompileException(): pattern is null.";
        m_pattern = pattern;
        // Clamping the position to the pattern's length keeps the substring calls in
        // getAnnotatedForm() from throwing; a position out of range marks the start or the end.
        m_position = Math.max(0, Math.min(position, pattern.length()));
    }

    /**
     * Returns the pattern with a marker after the place of the error, followed by what is
     * wrong; for example "ab(c <<< : unclosed group".
     * @return String
     */
    public final String getAnnotatedForm()
    {
        return m_pattern.substring(0, m_position) + MARKER + m_pattern.substring(m_position)
            + ": " + getMessage();
    }
}
