/*
 * Names the negative integer codes a parser uses for partially completed non-terminals, as
 * constants of an interface that a class can implement to refer to them unqualified. Most codes
 * are chained, each defined as an earlier one minus an offset, so a few literal anchors set the
 * whole numbering. Changing an anchor or an offset moves every code chained after it. Because
 * these are compile-time constants, classes compiled against them keep the old values until they
 * are recompiled.
 */
package com.drabenix.xquery.language;

/**
 * This interface collects the symbols that are used by the 
 * parser in its shifting and reducing actions to represent 
 * partially completed non-terminals
 *
 */
public interface XQueryIntermediateSymbols {

	/**
	 * The first chain starts here: CAST is -1 and each following name is one lower, ending with
	 * SELF at -9.
	 */
	public final static int CAST = -1;
	public final static int CHILD = CAST -1;
	public final static int DEFINE = CHILD -1;
	public final static int DESCENDANT = DEFINE -1;
	public final static int DESCENDANT_OR_SELF = DESCENDANT -1;
	public final static int IF = DESCENDANT_OR_SELF -1;
		
	public final static int IMPORT = IF - 1;  // for module import statements
	public final static int PARENT = IMPORT - 1;
	public final static int SELF = PARENT - 1;

	/**
	 * These literals stand outside any chain and are not in order: STAR_COLON is -17 while
	 * FUNCTION and TREAT are -12 and -11. Editing nearby chained codes never moves them.
	 */
	public final static int STAR_COLON = -17;
        public final static int FUNCTION = -12;
	public final static int TREAT = -11;

	/**
	 * OF follows INSTANCE, giving -24, while ATOMIC is fixed at -19.
	 */
	public final static int INSTANCE = -23;
	public final static int OF = INSTANCE - 1;
	public final static int ATOMIC = -19;

	public final static int VALUE = -35;
        public final static int RESULT = -38;

	public final static int TYPESWITCH = -42;

    /**
     * CASTABLE at -51 anchors the longest chain: every constant from ORDER down to TRANSFORM
     * derives from it, so ORDER is -52 and VALIDATE is -54.
     */
    public final static int CASTABLE = -51;
	public final static int ORDER = CASTABLE - 1;
	public final static int STABLE_ORDER = ORDER - 1;
	public final static int VALIDATE = STABLE_ORDER - 1;
	public final static int FOR = VALIDATE - 1;
	/**
	 * Offsets larger than one skip codes: with FOR at -55, LET is -57.
	 */
	public final static int LET = FOR - 2;
	public final static int SOME = LET - 1;
	public final static int EVERY = SOME - 1;

	public final static int TYPE = EVERY - 1;
	public final static int STABLE = TYPE - 1;
	
	public final static int DATA = STABLE - 1;
	public final static int SERVER = DATA - 1;
	public final static int WORD = SERVER - 1;
	public final static int WORD_INCLUSION = WORD - 1;
	
    public final static int BASED = WORD_INCLUSION - 1;
    public final static int WORD_EXCLUSION = BASED - 1;
    public final static int USING = WORD_EXCLUSION - 1;
    
	/**
	 * With USING at -68, the offset of six puts NILLABLE at -74 and ELEMENT at -75.
	 */
	public final static int NILLABLE = USING - 6;
 
	public final static int ELEMENT = NILLABLE - 1;
	public final static int ATTRIBUTE = ELEMENT - 1;
	public final static int NODE = ATTRIBUTE - 1;
	public final static int EMPTY = NODE - 1;
	public final static int COMMENT = EMPTY - 1;
    /**
     * PROC_INSTR steps by two from COMMENT at -79, giving -81.
     */
    public final static int PROC_INSTR = COMMENT - 2;
    
    public final static int VALIDATION = PROC_INSTR - 1;
    public final static int ROUND = VALIDATION - 1;

    // XQuery 1.0
    public final static int DECLARE_VARIABLE = ROUND - 1;
	public final static int XQUERY = DECLARE_VARIABLE - 1;
	public final static int XQUERY_VERSION = XQUERY - 1;
	public final static int EMPTY_LPAR = XQUERY_VERSION - 1;
	public final static int ITEM = EMPTY_LPAR - 1;
	public final static int ITEM_LPAR = ITEM - 1;
	public final static int BINARY = ITEM_LPAR - 1;
    public final static int GROUPS = BINARY - 1;
	/**
	 * ALL lands at -92, and the update codes below continue three lower, starting with REPLACE at
	 * -95.
	 */
	public final static int ALL = GROUPS - 1;



    // Update tokens
    public final static int REPLACE = ALL - 3;
    public final static int DELETE = REPLACE - 1;
    public final static int CLEAR = DELETE - 1;
    // Update compound tokens
    public final static int CREATE_DATA = CLEAR - 1;    
    public final static int DROP_DATA = CREATE_DATA - 1;
    public final static int ALTER_SERVER = DROP_DATA - 1;
    public final static int ALTER_DATA = ALTER_SERVER - 1;
    public final static int LOCK = ALTER_DATA - 1;
    public final static int UNLOCK = LOCK - 1;
    public final static int KILL = UNLOCK - 1;
    public final static int KILL_ALL = KILL - 1;
    public final static int ABORT = KILL_ALL - 1;
    public final static int REGISTER = ABORT - 1;
    public final static int DECLARE = REGISTER - 1;
    public final static int LIST = DECLARE - 1;
    public final static int LIST_ACTIVE = LIST - 1;
    public final static int CACHE = LIST_ACTIVE - 1;
    public final static int ALTER = CACHE - 1;
        
    // XQuery 1.0
        
    public final static int DOCUMENT = ALTER -1;
    public final static int MODULE = DOCUMENT -1;
    public final static int NAMESPACE_NCNAME = MODULE - 1;
    public final static int PI_NCNAME = NAMESPACE_NCNAME - 2;
    public final static int DECLARE_DEFAULT = PI_NCNAME;

    // Axes
    public final static int FOLLOWING_SIBLING = DECLARE_DEFAULT - 1;
    public final static int FOLLOWING = FOLLOWING_SIBLING - 1;
    public final static int ANCESTOR = FOLLOWING - 1;
    public final static int PRECEDING_SIBLING = ANCESTOR - 1;
    public final static int PRECEDING = PRECEDING_SIBLING - 1;
    public final static int ANCESTOR_OR_SELF = PRECEDING - 1;


	public final static int CHARACTER = ANCESTOR_OR_SELF - 1;
	public final static int DECIMAL = CHARACTER - 1;
	public final static int DOCUMENT_NODE = DECIMAL -1;
                          
	public final static int BINARY_STRING_LITERAL = DOCUMENT_NODE - 1;
	public final static int SCHEMA_GLOBAL_CONTEXT_QNAME = BINARY_STRING_LITERAL - 1;
	public final static int SCHEMA_CONTEXT_STEP_QNAME = SCHEMA_GLOBAL_CONTEXT_QNAME - 1;



    // Generic token for explicit validation operator
    public final static int VALIDATE_IMPLICIT = SCHEMA_CONTEXT_STEP_QNAME - 1;
		
    public final static int WITHOUT = VALIDATE_IMPLICIT - 2;
    /**
     * MILD takes the code between VALIDATE_IMPLICIT at -130 and WITHOUT at -132, so it is -131,
     * while DIACRITICS continues from WITHOUT at -133.
     */
    public final static int MILD = VALIDATE_IMPLICIT - 1;
    public final static int DIACRITICS = WITHOUT - 1;
    public final static int ENTIRE = DIACRITICS - 1;
    public final static int WITH_STOP = ENTIRE - 1;
    public final static int WITH_DEFAULT = WITH_STOP - 1;
    public final static int WITH_DEFAULT_STOP = WITH_DEFAULT - 1;
    public final static int WITHOUT_STOP = WITH_DEFAULT_STOP - 1;

	/**
	 * TRANSFORM ends the chain at -139.
	 */
	public final static int TRANSFORM = WITHOUT_STOP - 1;

	/**
	 * These fixed literals sit between OF at -24 and VALUE at -35 and do not move when any chain
	 * is changed.
	 */
	public final static int ATTRIBUTE_QNAME = -28;
	public final static int ELEMENT_QNAME = -29;
}
