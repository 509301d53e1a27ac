/*
 * Defines the qualified names of test options, all created under "test" in one shared table, and a
 * check for whether hash tracing is turned on in a query runtime.
 */
package com.drabenix.xquery.test;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xquery.QueryRuntime;

public final class XQueryTestOptions{
    /**
     * True only when a runtime is given and it has a non-null value for VERBOSE or
     * VERBOSE_HASH_PROFILING; a null runtime gives false.
     */
    public final static boolean isHashTracingEnabled(QueryRuntime queryRuntime){
        return (queryRuntime != null && 
                ( queryRuntime.getOption(VERBOSE) != null ||
                  queryRuntime.getOption(VERBOSE_HASH_PROFILING) != null ) );
    }
    
    /**
     * Must stay above the QName constants: static fields initialise in textual order, and each
     * constant calls NAMES.get while it initialises.
     */
    private static final QNameTable NAMES = new QNameTable();
		public static final QName VERBOSE = NAMES.get("test","verbose");
		public static final QName VERBOSE_HASH_PROFILING = NAMES.get("test","verbose-hash-profiling");
		public static final QName DISABLE_SHALLOW_HASH = NAMES.get("test","disable-shallow-hash");
		public static final QName DISABLE_HASH_SHARING = NAMES.get("test","disable-hash-sharing");    
		public static final QName ENABLE_HEURISTIC_LET_OPTIMIZATION = NAMES.get("test","enable-heuristic-let-optimization");
		public static final QName HASH_PROFILING = NAMES.get("test","hash-profiling");
		public static final QName PARAGRAPH_BOUNDARIES = NAMES.get("test","paragraph-boundaries");
		public static final QName UPDATE_PROFILING = NAMES.get("test","profile-update");
		public static final QName VERBOSE_UPDATE_PROFILING = NAMES.get("test","verbose-update");
}
