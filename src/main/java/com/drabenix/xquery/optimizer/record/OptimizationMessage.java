package com.drabenix.xquery.optimizer.record;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.MessageFormat;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.Serializable;

/**
 * A bare-bones message reporting an applied or blocked optimization.
 * <p/>
 * This implementation performs no localization and no re-throwing.
 */
 class OptimizationMessage extends TLException
        implements Serializable, TLMessageEnabled
{
    // private constants
    // true if we are reporting a blocked optimization (false for application)
    private final boolean m_isBlocked;
   // cached expression that has the optimization
    private final transient CharSequence m_expression;
    // any additional information about the optimization
    private final transient Object m_additional;
    // any additional information about why a given optimization was blocked
    private final transient Object m_reason;
    // the complete final message
    private String m_message;
    // message pattern
    private final static String BLOCKED_MESSAGE_PATTERN =
            "{0}: optimization blocked on {1} -- {2}.";
    /**
     * Both patterns take the code, the expression text and the detail string in that order; only
     * the verb differs.
     */
    private final static String UNBLOCKED_MESSAGE_PATTERN =
            "{0}: optimization applied to {1} -- {2}.";

    /**
     * Constructor
     */
    OptimizationMessage(boolean isBlocked, String type,
                        CharSequence lexical,
                        Object additional, Object reason)
    {
        // The type string becomes the exception code, which buildMessage reads back through
        // getCode() as the first pattern argument.
        super(type);

        m_isBlocked = isBlocked;
        m_expression = lexical;
        m_additional = additional;
        m_reason = reason;

        // Must run after all fields are set, since the message text is fixed here and never
        // rebuilt.
        buildMessage();
    }

    /**
     * Convert this exception into a TLMessageEnabled.
     *
     * @return null -- can't be converted.
     */
    public final TLMessageEnabled getTLException()
    {
        // Returning null tells callers this message cannot be re-wrapped as another exception.
        return null;
    }

    /**
     * Checks to see if this message can be internationalized.
     *
     * @return boolean        true if localizable, false otherwise
     */
    public final boolean isInternationalizable()
    {
        return false;
    }

    /**
     * Checks to see if this message should be seen by the user
     *
     * @return boolean        true if visible, false otherwise
     */
    public final boolean isUserFacing()
    {
        return true;
    }

    /**
     * Does nothing...
     */
    public final void makeUserFacing()
    {
        // nothing
    }

    /*
    * Returns the complete string with the arguments, not localized
    */
    public final String getMessage()
    {
        return m_message;
    }

    /*
    * Returns the complete string with the arguments, not localized
    *
    * @param userLocale     the user locale (not used here)
    */
    public final String getMessage(String userLocale)
    {
        return getMessage();
    }

    /**
     * Returns the complete message; it is not localized.
     *
     * @return string           the error message
     */
    public final String getUnformatedMessage(String locale)
    {
        return getMessage();
    }

    /*
    * Does nothing; there is no log to print.
    */
    public final void printFullLog()
    {
      // do nothing
    }

    /*
    * Gets the arguments for message subsititution
    */
    public final Object[] getArguments()
    {
        // No argument array is exposed; the arguments are already merged into the fixed message
        // text.
        return null;
    }

    // Builds the message -- called in the constructor
    private final void buildMessage()
    {
        UnsyncStringBuffer detail = new UnsyncStringBuffer();

        // The reason is appended only when additional is present, so a reason with null additional
        // is dropped; with both, e.g. "X" and "Y" give "X Y".
        if (m_additional != null)
        {
            detail.append(m_additional);

            if (m_reason != null)
            {
                detail.append(' ');
                detail.append(m_reason);
            }
        }

        // m_expression must be non-null here or toString throws; an empty detail still leaves the
        // trailing " -- ." in the text.
        m_message = MessageFormat.format(
                (m_isBlocked ? BLOCKED_MESSAGE_PATTERN :
                 UNBLOCKED_MESSAGE_PATTERN),
                new Object[] {getCode(), m_expression.toString(),
                              detail.toString()});
    }
}
