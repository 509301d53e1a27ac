package com.drabenix.util.log;

/**
 * The priorities of errors: a fatal error ends the processing, an error may not.
 */
public final class ErrorPriority extends Priority
{
    /**
     * The priority of an error after which processing cannot go on.
     */
    public static final ErrorPriority FATAL = new ErrorPriority("fatal");

    /**
     * The priority of an error after which processing may go on.
     */
    public static final ErrorPriority ERROR = new ErrorPriority("error");

    /**
     * This constructor creates an error priority.
     * @param name the name of this priority
     */
    private ErrorPriority(String name)
    {
        // The constructor is private, so FATAL and ERROR are the only instances and can be
        // compared by identity.
        super(name);
    }
}
