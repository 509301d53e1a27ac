package com.drabenix.xquery;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;

/**
 * Interface representing XQuery options. XQuery options can be extracted by
 * running "option declarations" over an XQuery prolog. It can also be used to
 * write option declarations serially from a list of extracted XQuery options.
 * 
 * 
 */
public interface XQueryOptions
{
    /**
     * Principle Variable-encoded options.
     */
    public final static QName DEFAULT_COLLATION = new QName(null, 
                                                            new CharString("default-collation"));
    /**
     * Options with a null namespace are matched by local name alone, while those under
     * Namespaces.TIG_URI need that namespace to match.
     */
    public final static QName XMLSPACE_HANDLING = new QName(null, 
                                                            new CharString("xmlspace"));
   
    /**
     * Like the other null-namespace options, this name carries no namespace part.
     */
    public final static QName XQUERY_FLAGGER = new QName(null, 
                                    new CharString("xquery-flagger"));

    
    /**
     * TIG Options
     */
    public final static QName MIN_MEMORY_POOL_SIZE = new QName(Namespaces.TIG_URI,
            new CharString("min-memory-pool"));

    /**
     * Pairs with MIN_MEMORY_POOL_SIZE; both live in the TIG namespace.
     */
    public final static QName MAX_MEMORY_POOL_SIZE = new QName(Namespaces.TIG_URI,
            new CharString("max-memory-pool"));

    /**
     * Unlike its neighbours, this option has no value constants defined in this interface.
     */
    public final static QName ROUND_TRIPPING = new QName(Namespaces.TIG_URI,
            new CharString("round-tripping"));

    /**
     * Expected values are the encoding constants further down: base64, hex, none and text.
     */
    public static final QName BINARY_ENCODING = new QName(Namespaces.TIG_URI,
                                                          new
                                                                  CharString("binary-encoding"));
    
    /**
     * The local name is "character-encoding", not "charset-encoding" as the constant name
     * suggests.
     */
    public final static QName CHARSET_ENCODING = new QName(Namespaces.TIG_URI,
                                                          new 
                                                          CharString("character-encoding"));

    /**
     * Under the TIG namespace, unlike VALIDATION_MODE, which has no namespace.
     */
    public static final QName VALIDATION_VERSION = new QName(Namespaces.TIG_URI,
                                                             new CharString
                                                                     ("validation-version"));

    /**
     * The local name is "decimal-digits" even though the constant is called SIGNIFICANT_DIGITS.
     */
    public static final QName SIGNIFICANT_DIGITS = new QName(Namespaces.TIG_URI,
                                                             new CharString("decimal-digits")
                                                             );
    /**
     * Inbound and outbound transformations are separate options with separate names.
     */
    public static final QName INBOUND_TRANSFORMATION = new QName(Namespaces.TIG_URI,
                                                            new CharString("inbound-transformation")
                                                            );

    /**
     * The counterpart of INBOUND_TRANSFORMATION under the same namespace.
     */
    public static final QName OUTBOUND_TRANSFORMATION = new QName(Namespaces.TIG_URI,
                                                            new CharString("outbound-transformation")
                                                            );

    /**
     * Both test mode and logging are TIG-namespace options.
     */
    public final static QName TEST_MODE = new QName(Namespaces.TIG_URI, new CharString("test-mode"));

    /**
     * Expected values are the LOG_ constants: fatal, error, debug, info and warning.
     */
    public final static QName LOGGING_LEVEL = new QName(Namespaces.TIG_URI, new CharString("logging"));
    
    /**
     * SUPPRESS_PUSHDOWN and PUSHDOWN_ENABLED are two distinct options with different local names.
     */
    public final static QName SUPPRESS_PUSHDOWN = new QName(null, 
            new CharString("suppress-pushdown"));
    
    /**
     * This name has no namespace part.
     */
    public final static QName OPTIMIZE = new QName(null, 
            new CharString("optimize"));
    
    /**
     * Expected values are the HALT_ constants below.
     */
    public final static QName ERROR_REPORTING_LEVEL = new QName(Namespaces.TIG_URI, 
            new CharString("error-reporting-level"));
    
    /**
     * This name has no namespace part.
     */
    public final static QName MONITOR_MEMORY = new QName(null, 
            new CharString("monitor-memory"));
    
    /** Determines whether external file references that fail to exist require a 
     * error be raised or are silently ignored.  Files can be treated as a union */
    public final static QName VALIDATION_MODE = new QName(null, 
                                                          new CharString("validation-mode"));
    
    /** The presence of this option allows experimental capabilities to be used
     * outside of the standard specifications */
    public final static QName EXPERIMENTAL = new QName(null, 
                                                          new CharString("experimental"));    
    
    /** The strict-check option value true/false is used to determine whether
     * the input sequence matches the expectations
     */
    public final static QName STRICT = new QName(null, 
                                                           new CharString("strict"));

    /** Temporary directory for intermediate query results */
    public final static QName TEMP_DIR = new QName(null,
                                                   new CharString("temp-dir"));

    /** Maximum amount of memory to use for index creation before spilling to disk. */
    public final static QName MAX_INDEX_MEMORY = new QName(null, 
                                                               new CharString("max-index-memory"));

    /** Used to hold the name of the product */
    public final static QName PRODUCT_NAME = new QName(null,
                                                       new CharString("product-name"));

    /** Used to hold the more detailed version of the product */
    public final static QName PRODUCT_VERSION = new QName(null,
                                                          new CharString("product-version"));

    /** Used to determine if the pushdown options are enabled */
    public final static QName PUSHDOWN_ENABLED = new QName(null,
                                                           new CharString("pushdown-enabled"));

    /** Enable statement-level inlining in a Block */
    public final static QName BLOCK_INLINING = new QName(null, 
                                                             new CharString("block-inlining"));
    
    /** Any query that includes this option will keep a record of various steps in the optimization
     * that may be useful to display or retrieve */
    public final static QName TRACK_OPTIMIZATION = new QName(null, new CharString("track-optimization"));
    
    /**
     * This option and the three that follow all have no namespace part.
     */
    public final static QName SUPPRESS_INDEX_USAGE = new QName(null, 
                                                                  new CharString("suppress-index-usage"));
    
    /**
     * Matched by local name only.
     */
    public final static QName STABLE_FILE_COLLECTION = new QName(null, 
                                                                  new CharString("stable-file-collection"));
    
    /**
     * Matched by local name only.
     */
    public final static QName REPORT_TIMING = new QName(null, 
                                                                  new CharString("report-timing"));
    
    /**
     * Matched by local name only.
     */
    public final static QName REPORT_GENERATED = new QName(null, 
                                                                  new CharString("report-generated"));
    /**
     * Constants for TIG Option values
     */
    public static final CharString XMLSPACE_PRESERVE = new CharString("preserve");
    /**
     * XMLSPACE_HANDLING takes either this value or XMLSPACE_PRESERVE.
     */
    public static final CharString XMLSPACE_STRIP = new CharString("strip");
    
    /**
     * This is the default codepoint collation URI for DEFAULT_COLLATION.
     */
    public static final CharString CODEPOINT_COLLATION = new CharString(
            "http://www.w3.org/2003/05/xpath-functions/collation/codepoint");
    
    /**
     * BINARY_ENCODING takes one of these four values.
     */
    public static final CharString BASE64_ENCODING = new CharString("base64");
    /**
     * Hex form of binary content.
     */
    public static final CharString HEX_ENCODING = new CharString("hex");
    /**
     * Selects no encoding.
     */
    public static final CharString NO_ENCODING = new CharString("none");
    /**
     * Text form of binary content.
     */
    public static final CharString TEXT_ENCODING = new CharString("text");

    /**
     * LOGGING_LEVEL takes one of these five values.
     */
    public static final CharString LOG_FATAL       = new CharString("fatal");
    /**
     * The error level.
     */
    public static final CharString LOG_ERROR       = new CharString("error");
    /**
     * The debug level.
     */
    public static final CharString LOG_DEBUG       = new CharString("debug");
    /**
     * The info level.
     */
    public static final CharString LOG_INFO        = new CharString("info");
    /**
     * The value is "warning", while HALT_ON_WARNINGS uses "warnings".
     */
    public static final CharString LOG_WARNING     = new CharString("warning");
    
    /**
     * The values use underscores, unlike the hyphenated option names.
     */
    public static final CharString HALT_ON_FATAL_ONLY   = new CharString("fatal_only");
    /**
     * Halts on errors only.
     */
    public static final CharString HALT_ON_ERRORS_ONLY  = new CharString("errors_only");
    /**
     * The plural "warnings" differs from LOG_WARNING.
     */
    public static final CharString HALT_ON_WARNINGS     = new CharString("warnings");
    /**
     * The value "nothing" means halting is never triggered.
     */
    public static final CharString DO_NOT_HALT          = new CharString("nothing");
    
    /** Perform output and input strict checking */
    public static final CharString VALIDATION_STRICT    = new CharString("strict");

    /** Perform a warning on error but attempt to continue with the system. */
    public static final CharString VALIDATION_LAX       = new CharString("lax");

    /** Skip validation and allow the system to do the best it can. */
    public static final CharString VALIDATION_SKIP      = new CharString("skip");

}
