package com.drabenix.xquery.optimizer.pushdown;

/**
 * Restriction profiles which can be pushed down. Each profile is a string
 * of disposition characters as produced when profiling a restriction.
 */

public interface Profiles {

    /**
     * Each string is matched against a whole restriction profile; the order of the characters
     * matters, so reversed forms are listed separately.
     */
    public final static String EXISTENCE = "Cs&";

    /**
     * This differs from EXISTENCE only in the last disposition character.
     */
    public final static String EMPTY     = "Cs|";

    public final static String SIMPLE_GENERAL = "Csc?";

    public final static String SIMPLE_GENERAL_REVERSED = "cCs?";

    public final static String SIMPLE_IMPLICIT_GENERAL = "sc?";

    public final static String SIMPLE_IMPLICIT_GENERAL_REVERSED = "cs?";

    public final static String SIMPLE_GENERAL_EXTERNAL = "Cse?";

    public final static String SIMPLE_GENERAL_REVERSED_EXTERNAL = "Cce?";

    /**
     * A general profile denoting a binary comparison with two
     * propostions.
     */

    public final static String BINARY_GENERAL = "CsCs?";

    /**
     * A variant of BINARY_GENERAL.
     */

    public final static String BINARY_GENERAL2 = "Css?";

    /**
     * A variant of BINARY_GENERAL.
     */

    public final static String BINARY_GENERAL3 = "sCs?";

    /**
     * A variant of BINARY_GENERAL.
     */

    public final static String BINARY_GENERAL4 = "CsC?";

    /**
     * A variant of BINARY_GENERAL.
     */

    public final static String BINARY_GENERAL5 = "CCs?";

    /**
     * A variant of BINARY_GENERAL.
     */

    public final static String BINARY_GENERAL6 = "CC?";

}
