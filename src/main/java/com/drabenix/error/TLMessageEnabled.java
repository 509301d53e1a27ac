package com.drabenix.error;

/**
 * A message that can be reported to a user or a log: it has a code, optional arguments that fill
 * the placeholders of its message text, and may or may not be throwable.
 */
public interface TLMessageEnabled
{
    /**
     * Returns the code of this message, such as an XQuery error code.
     * @return String
     */
    String getCode();

    /**
     * Returns the complete message text with its arguments filled in.
     * @return String
     */
    String getMessage();

    /**
     * Returns the complete message text for the given locale.
     * @param locale the user locale
     * @return String
     */
    String getMessage(String locale);

    /**
     * Returns the message text without its arguments filled in.
     * @param locale the user locale
     * @return String
     */
    String getUnformatedMessage(String locale);

    /**
     * Returns the arguments that fill the placeholders of the message text.
     * @return Object[] the arguments, or null
     */
    Object[] getArguments();

    /**
     * Returns whether this message is a Throwable that may be thrown.
     * @return boolean
     */
    boolean isThrowable();

    /**
     * Returns whether this message is meant to be seen by the user.
     * @return boolean
     */
    boolean isUserFacing();

    /**
     * Marks this message as meant to be seen by the user.
     */
    void makeUserFacing();

    /**
     * Returns whether this message can be localized.
     * @return boolean
     */
    boolean isInternationalizable();

    /**
     * Prints the full details of this message to the standard error stream.
     */
    void printFullLog();

    /**
     * Returns this message as a TLMessageEnabled exception, or null if it cannot be converted.
     * @return TLMessageEnabled
     */
    TLMessageEnabled getTLException();
}
