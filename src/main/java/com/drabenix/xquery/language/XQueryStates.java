/*
 * Declares the shared integer constants for the parser's state machine: states numbered 0 to 38
 * including ERROR (19) and POP (20), plus two flag bits that XQueryStateTable packs into
 * transition codes beside a next state in bits 0-7 and a secondary state in bits 8-13.
 */
package com.drabenix.xquery.language;

/**
 * Definitions for each state that the parser will perform context checking etc within.
 */
public interface XQueryStates {
	public static final int DEFAULT = 0;

	/**
	 * PUSH is bit 15 and X_DEFAULT bit 14, both above the six-bit secondary field, so OR-ing them
	 * with (state << 8) | state never overlaps; PUSH alone is 32768.
	 */
	public static final int PUSH = 1 << 15;
	public static final int X_DEFAULT = 1 << 14;

	public static final int ELEMENT_CONTENT = 1;
	public static final int EXPR_COMMENT = 2;
	public static final int END_TAG = 3;
	public static final int KINDTESTFORPI = 4;
	public static final int PROC_INST = 5;
	public static final int PROC_INST_CONTENT = 6;
	public static final int APOS_ATTR_CONT = 7;
	public static final int QUOT_ATTR_CONT = 8;
	public static final int XML_COMMENT = 9;
	public static final int CDATA_SECTION = 10;
	public static final int START_TAG = 11;
	public static final int OPERATOR = 12;	
	public static final int NAMESPACE_DECL = 13;	
	public static final int NAMESPACE_KEYWORD = 14;	
	public static final int XMLSPACE_DECL = 15;
	public static final int ITEM_TYPE = 16;
	public static final int FUNCDEF = 17;
	public static final int VARNAME = 18;

	/**
	 * ERROR and POP share the numeric range of states and are always returned as bare codes, never
	 * combined with flags.
	 */
	public static final int  ERROR = 19;
	public static final int POP = 20;	
	public static final int CREATE = 21;
	public static final int ADMIN = 22;
	public static final int UPDATE = 23;	
	public static final int WORD_LIST = 24;
	public static final int ADMIN_QNAME = 25;
	public static final int UPDATE_END = 26;
	public static final int UPDATE_NCNAME = 27;
	public static final int UPDATE_QNAME = 28;
	public static final int PROLOG_OPTIONS = 29;
	public static final int KINDTEST = 30;
	public static final int EXT_KEY = 31;
	public static final int OCCURENCE_INDICATOR = 32;
	public static final int CLOSE_KINDTEST = 33;
	public static final int SCHEMA_CONTEXT_STEP = 34;
	public static final int SCHEMA_GLOBAL_TYPENAME = 35;
	public static final int IMPORT_SERVICE = 36;
	public static final int SERVICE_NAMESPACE = 37;
	public static final int FT_DEFAULT = 38;

}
