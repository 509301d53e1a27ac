package com.drabenix.util.log;

/**
 * A log. Messages have one of five levels, given as bits where a level is asked for by number:
 * 1 fatal, 2 error, 4 warning, 8 info and 16 debug.
 */
public interface Log
{
    /**
     * Returns the name of this log.
     * @return String
     */
    String getName();

    /**
     * Closes this log; nothing is logged afterwards.
     */
    void close();

    /**
     * Switches logging on or off.
     * @param isEnabled true to log, false to log nothing
     */
    void enableLogging(boolean isEnabled);

    /**
     * Returns whether logging is switched on.
     * @return boolean
     */
    boolean isLoggingEnabled();

    /**
     * Returns whether messages of any of the given level bits are logged.
     * @param priority the level bits: 1 fatal, 2 error, 4 warning, 8 info, 16 debug
     * @return boolean
     */
    boolean isLoggingEnabledFor(int priority);

    /**
     * Returns whether messages of the given log4j priority are logged.
     * @param priority the log4j priority
     * @return boolean
     */
    boolean isLoggingEnabledFor(org.apache.log4j.Priority priority);

    /**
     * Returns whether debug messages are logged.
     * @return boolean
     */
    boolean isLoggingEnabledForDebug();

    /**
     * Returns whether information messages are logged.
     * @return boolean
     */
    boolean isLoggingEnabledForInfo();

    /**
     * Returns whether warnings are logged.
     * @return boolean
     */
    boolean isLoggingEnabledForWarning();

    /**
     * Returns whether errors are logged.
     * @return boolean
     */
    boolean isLoggingEnabledForError();

    /**
     * Returns whether fatal errors are logged.
     * @return boolean
     */
    boolean isLoggingEnabledForFatal();

    /**
     * Logs a debug message.
     * @param message the message
     */
    void debug(String message);

    /**
     * Logs a debug event.
     * @param message the event
     */
    void debug(LogEvent message);

    /**
     * Logs a debug message with the exception behind it.
     * @param message the message
     * @param error the exception
     */
    void debug(String message, Throwable error);

    /**
     * Logs a debug event with the exception behind it.
     * @param message the event
     * @param error the exception
     */
    void debug(LogEvent message, Throwable error);

    /**
     * Logs a information message.
     * @param message the message
     */
    void info(String message);

    /**
     * Logs a information event.
     * @param message the event
     */
    void info(LogEvent message);

    /**
     * Logs a information message with the exception behind it.
     * @param message the message
     * @param error the exception
     */
    void info(String message, Throwable error);

    /**
     * Logs a information event with the exception behind it.
     * @param message the event
     * @param error the exception
     */
    void info(LogEvent message, Throwable error);

    /**
     * Logs a warning message.
     * @param message the message
     */
    void warn(String message);

    /**
     * Logs a warning event.
     * @param message the event
     */
    void warn(LogEvent message);

    /**
     * Logs a warning message with the exception behind it.
     * @param message the message
     * @param error the exception
     */
    void warn(String message, Throwable error);

    /**
     * Logs a warning event with the exception behind it.
     * @param message the event
     * @param error the exception
     */
    void warn(LogEvent message, Throwable error);

    /**
     * Logs a error message.
     * @param message the message
     */
    void error(String message);

    /**
     * Logs a error event.
     * @param message the event
     */
    void error(LogEvent message);

    /**
     * Logs a error message with the exception behind it.
     * @param message the message
     * @param error the exception
     */
    void error(String message, Throwable error);

    /**
     * Logs a error event with the exception behind it.
     * @param message the event
     * @param error the exception
     */
    void error(LogEvent message, Throwable error);

    /**
     * Logs a fatal error message.
     * @param message the message
     */
    void fatal(String message);

    /**
     * Logs a fatal error event.
     * @param message the event
     */
    void fatal(LogEvent message);

    /**
     * Logs a fatal error message with the exception behind it.
     * @param message the message
     * @param error the exception
     */
    void fatal(String message, Throwable error);

    /**
     * Logs a fatal error event with the exception behind it.
     * @param message the event
     * @param error the exception
     */
    void fatal(LogEvent message, Throwable error);
}
