/*
 * Prints log messages to standard error, each prefixed with its level tag, when the log is enabled
 * and that level's bit is set in the priority mask given at construction. The bits are 1 for
 * fatal, 2 for error, 4 for warning, 8 for info and 0x10 for debug, and the same tests back both
 * the message methods and the level queries. For example, a mask of 0x13 prints debug, error and
 * fatal messages but drops info messages and warnings. close clears the mask as well as the flag,
 * so enableLogging(true) after close still prints nothing.
 */
package com.drabenix.tools.xquery;

import com.drabenix.util.log.Log;
import com.drabenix.util.log.LogEvent;

import org.apache.log4j.Priority;

public class CommandLineLog
    implements Log
{
    // ------ Constructors and initialization of instances. ---------------------------------------

    CommandLineLog(int priority) {
        // Starts enabled, so the mask alone decides which levels print until enableLogging or
        // close is called.
        m_priority = priority;
        m_isEnabled = true;
    }

    // ------ Retrieve basic log object characteristics. ------------------------------------------

    public final String getName() {
        return "command-line-log";
    }

    public final void close() {
        // Zeroing the mask makes every level test fail, whatever the flag is later set to.
        m_priority = 0;
        m_isEnabled = false;
    }

    public final void enableLogging(boolean isEnabled) {
        // Only the flag changes; once logging is re-enabled, the mask kept from construction
        // decides again.
        m_isEnabled = isEnabled;
    }

    public boolean isLoggingEnabledFor(int priority) {
        // True when any bit of priority is in the mask, so asking with 0x6 gives true if either
        // warnings or errors print.
        return m_isEnabled && ((m_priority & priority) != 0);
    }

    public final boolean isLoggingEnabledFor(Priority priority) {
        // Tests the log4j level's integer form against the mask, so the result is true only where
        // that integer shares a bit with m_priority.
        return m_isEnabled && ((m_priority & priority.toInt()) != 0);
    }

    // ------ Log messages. -----------------------------------------------------------------------

    public final void debug(String message) {
        if (m_isEnabled && (m_priority & 0x10) != 0) {
            System.err.println("[DEBUG]: " + message);
        }
    }

    public final void debug(LogEvent message) {
        if (m_isEnabled && (m_priority & 0x10) != 0) {
            // The event is printed through its toString form, and a null event prints as null.
            System.err.println("[DEBUG]: " + message);
        }
    }

    public final void debug(String message, Throwable error) {
        if (m_isEnabled && ((m_priority & 0x10) != 0)) {
            System.err.println("[DEBUG]: " + message);
            // error must not be null while debug is enabled, because its stack trace is printed to
            // standard error right after the message line.
            error.printStackTrace();
        }
    }

    public final void debug(LogEvent message, Throwable error) {
        if (m_isEnabled && ((m_priority & 0x10) != 0)) {
            System.err.println("[DEBUG]: " + message);
            error.printStackTrace();
        }
    }

    public final void error(String message) {
        if (m_isEnabled && ((m_priority & 2) != 0)) {
            System.err.println("[ERROR]: " + message);
        }
    }

    public final void error(LogEvent message) {
        if (m_isEnabled && ((m_priority & 2) != 0)) {
            System.err.println("[ERROR]: " + message);
        }
    }

    public final void error(String message, Throwable error) {
        if (m_isEnabled && ((m_priority & 2) != 0)) {
            System.err.println("[ERROR]: " + message);
            // As with the debug variants, the stack trace follows the message line, and a null
            // error fails here only when error logging is on.
            error.printStackTrace();
        }
    }

    public final void error(LogEvent message, Throwable error) {
        if (m_isEnabled && ((m_priority & 2) != 0)) {
            System.err.println("[ERROR]: " + message);
            error.printStackTrace();
        }
    }

    public final void fatal(String message) {
        if (m_isEnabled && ((m_priority & 1) != 0)) {
            System.err.println("[FATAL]: " + message);
        }
    }

    public final void fatal(LogEvent message) {
        if (m_isEnabled && ((m_priority & 1) != 0)) {
            System.err.println("[FATAL]: " + message);
        }
    }

    public final void fatal(String message, Throwable error) {
        if (m_isEnabled && ((m_priority & 1) != 0)) {
            System.err.println("[FATAL]: " + message);
            error.printStackTrace();
        }
    }

    public final void fatal(LogEvent message, Throwable error) {
        if (m_isEnabled && ((m_priority & 1) != 0)) {
            System.err.println("[FATAL]: " + message);
            error.printStackTrace();
        }
    }

    public final void info(String message) {
        if (m_isEnabled && ((m_priority & 8) != 0)) {
            System.err.println("[INFO]: " + message);
        }
    }

    public final void info(LogEvent message) {
        if (m_isEnabled && ((m_priority & 8) != 0)) {
            System.err.println("[INFO]: " + message);
        }
    }

    public final void info(String message, Throwable error) {
        if (m_isEnabled && ((m_priority & 8) != 0)) {
            System.err.println("[INFO]: " + message);
            error.printStackTrace();
        }
    }

    public final void info(LogEvent message, Throwable error) {
        if (m_isEnabled && ((m_priority & 8) != 0)) {
            System.err.println("[INFO]: " + message);
            error.printStackTrace();
        }
    }

    public final void warn(String message) {
        if (m_isEnabled && ((m_priority & 4) != 0)) {
            // Warnings are tagged [WARNING] while the other levels use their own names, so
            // searches of the output need that exact tag.
            System.err.println("[WARNING]: " + message);
        }
    }

    public final void warn(LogEvent message) {
        if (m_isEnabled && ((m_priority & 4) != 0)) {
            System.err.println("[WARNING]: " + message);
        }
    }

    public final void warn(String message, Throwable error) {
        if (m_isEnabled && ((m_priority & 4) != 0)) {
            System.err.println("[WARNING]: " + message);
            error.printStackTrace();
        }
    }

    public final void warn(LogEvent message, Throwable error) {
        if (m_isEnabled && ((m_priority & 4) != 0)) {
            System.err.println("[WARNING]: " + message);
            error.printStackTrace();
        }
    }

    // ------ Retrieve specific log level information. --------------------------------------------

    public final boolean isLoggingEnabled() {
        // Reports only the flag, so a log built with mask 0 still answers true here although no
        // level prints.
        return m_isEnabled;
    }

    public final boolean isLoggingEnabledForDebug() {
        // Repeats the test inside the debug methods, so a caller can skip building a costly
        // message when this is false.
        return m_isEnabled && ((m_priority & 0x10) != 0);
    }

    public final boolean isLoggingEnabledForInfo() {
        return m_isEnabled && ((m_priority & 8) != 0);
    }

    public final boolean isLoggingEnabledForFatal() {
        return m_isEnabled && ((m_priority & 1) != 0);
    }

    public final boolean isLoggingEnabledForWarning() {
        return m_isEnabled && ((m_priority & 4) != 0);
    }

    public final boolean isLoggingEnabledForError() {
        return m_isEnabled && ((m_priority & 2) != 0);
    }

    // ------ Internal data members. --------------------------------------------------------------

    private int m_priority;
    /**
     * Checked before the mask in every level test; close and enableLogging(false) both clear it.
     */
    private boolean m_isEnabled;
}
