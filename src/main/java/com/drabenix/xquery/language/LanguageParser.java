package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * <code>LanguageParser</code> specifies the interface for concrete parsers.
 * 
 *
 */
public interface LanguageParser {
	/**
	 * Initialize the parser for a new execution context.
	 *
	 */
	public void initialize();
	
	/**
	 * Destroy the parser and release resources.
	 *
	 */
	public void destroy();
	
	/**
	 * Parse the query and return the Query Object (AST).
	 *
	 * @param query the query.
	 *
	 * @return Query Object.
	 *
	 * @throws TLException if there is an error.
	 *
	 */
	public Object parse(CharArrayReference query) throws TLException;
}
