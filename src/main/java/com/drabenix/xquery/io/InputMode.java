/*
 * Integer codes naming the input modes, with checks and display names for them. The value 2 is not
 * used, so isLegalInputMode rejects it along with any out-of-range value. getNameFor indexes NAMES
 * directly by the code, which is why NAMES holds null at index 2.
 */
package com.drabenix.xquery.io;

public final class InputMode
{
    public static final int NAVIGATE_ALL = 0;
    public static final int NAVIGATE_CONTENT = 1;
    public static final int NAVIGATE_COMMENT = 3;
    public static final int NAVIGATE_CONTEXT = 4;
    public static final int NAVIGATE_PI = 5;
    public static final int NAVIGATE_TEXT = 6;
    public static final int NAVIGATE_BINARY = 7;
    public static final int NAVIGATE_ATOMIZE = 8;
    public static final int NAVIGATE_NAMESPACE = 9;
    public static final int NAVIGATE_CDATA = 10;
    public static final int NAVIGATE_CHILDREN = 11;
    public static final int VIRTUAL = 12;

    // Keep table in sync with constants.
    private static final String[] NAMES =
    { "navigate-all", "navigate-content", null, "navigate-comment", "navigate-context",
            "navigate-processing-instruction", "navigate-text", "navigate-binary", "navigate-atomize",
            "navigate-namespace", "navigate-CDATA", "navigate-children", "(varies)" };

    public static final boolean isLegalInputMode(int inputMode)
    {
        boolean result;

        switch (inputMode)
        {
            case NAVIGATE_ALL:
            case NAVIGATE_CONTENT:
            case NAVIGATE_COMMENT:
            case NAVIGATE_CONTEXT:
            case NAVIGATE_PI:
            case NAVIGATE_TEXT:
            case NAVIGATE_BINARY:
            case NAVIGATE_ATOMIZE:
            case NAVIGATE_NAMESPACE:
            case NAVIGATE_CDATA:
            case NAVIGATE_CHILDREN:
            case VIRTUAL:
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Example: NAVIGATE_PI is 5, which gives NAMES[5], "navigate-processing-instruction". With
     * assertions disabled, 2 returns null and an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getNameFor(int inputMode)
    {
        assert isLegalInputMode(inputMode) : "InputMode::getNameFor(): inputMode is not recognized.";

        return NAMES[inputMode];
    }

    private InputMode()
    {
        /*
         * Should not be instantiated.
         */
    }
}
