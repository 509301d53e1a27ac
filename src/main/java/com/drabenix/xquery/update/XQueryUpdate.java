/*
 * Holds int codes for the eight update kinds, numbered 0 to 7 without gaps, and a range check over
 * them.
 */
package com.drabenix.xquery.update;

/**
 * <p>Static utility class to encapsulate the kinds of update operations.</p>
 * 
 */

public final class XQueryUpdate {

	/**
	 * Private so the class cannot be instantiated from outside.
	 */
	private XQueryUpdate() {}
	
	public static final int INSERT_AFTER = 0;
	public static final int INSERT_BEFORE = 1;
	public static final int INSERT_CHILD_AS_FIRST = 2;
	public static final int INSERT_CHILD_AS_LAST = 3;
	public static final int DELETE = 4;
	public static final int REPLACE = 5;
	public static final int REPLACE_VALUE = 6;
	public static final int RENAME = 7;
	
	/**
	 * Accepts exactly 0 through 7, e.g. 6 passes while -1 or 8 fails.
	 */
	public static final boolean isLegalUpdateType(int constant) {		
		return (constant >= INSERT_AFTER) && (constant <= RENAME);
	}
	
}
