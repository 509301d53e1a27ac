package com.drabenix.xquery.language;

import com.drabenix.error.XqException;

/**
 * The syntax errors found by the parser. Each factory gives its message code and a message that
 * starts with the XQuery error code XPST0003 and tells the line and column of the error.
 */
public class ParseException extends XqException {

	/**
	 * Creates a parse exception.
	 * @param code the message code
	 * @param messageFormat the message with {0}-style placeholders
	 * @param args the arguments of the message
	 */
	protected ParseException(final String code, final String messageFormat, final Object[] args) {
		// Only the factories below build instances, so every parse error carries one of their
		// codes and an XPST0003 message.
		super(code, messageFormat, args);
	}

	/**
	 * Code xq-parse-00000: XPST0003: The query cannot start with <i>value</i> (<i>type</i>).
	 * @param value the text of the first token
	 * @param typeName the kind of the first token
	 * @param line the one-based line of the token
	 * @param column the one-based column of the token
	 * @return the exception
	 */
	public static final ParseException invalidStart(final String value, final String typeName,
	                                                 final int line, final int column) {
		return new ParseException("xq-parse-00000",
			"XPST0003: Syntax error at line {2}, column {3}: the query cannot start with \"{0}\" ({1}).",
			new Object[] { value, typeName, new Integer(line), new Integer(column) });
	}

	/**
	 * Code xq-parse-00001: XPST0003: The query ends unexpectedly after <i>value</i> (<i>type</i>).
	 * @param value the text of the last token
	 * @param typeName the kind of the last token
	 * @param line the one-based line of the last token
	 * @param column the one-based column of the last token
	 * @return the exception
	 */
	public static final ParseException invalidEnd(final String value, final String typeName,
	                                               final int line, final int column) {
		// The arguments are in the same order as for invalidStart; the position is that of the
		// last token read.
		return new ParseException("xq-parse-00001",
			"XPST0003: Syntax error at line {2}, column {3}: the query ends unexpectedly after \"{0}\" ({1}).",
			new Object[] { value, typeName, new Integer(line), new Integer(column) });
	}

	/**
	 * Code xq-parse-00002: XPST0003: <i>value</i> (<i>type</i>) cannot follow <i>previous</i>
	 * (<i>previousType</i>).
	 * @param previous the text of the token before the error
	 * @param previousType the kind of the token before the error
	 * @param value the text of the offending token
	 * @param typeName the kind of the offending token
	 * @param line the one-based line of the offending token
	 * @param column the one-based column of the offending token
	 * @return the exception
	 */
	public static final ParseException invalidToken(final String previous, final String previousType,
	                                                 final String value, final String typeName,
	                                                 final int line, final int column) {
		// {0} and {1} are the previous token's text and kind, and {2} and {3} are the offending
		// token's. {4} and {5} are its one-based line and column; callers holding zero-based token
		// positions add 1 first.
		return new ParseException("xq-parse-00002",
			"XPST0003: Syntax error at line {4}, column {5}: \"{2}\" ({3}) cannot follow \"{0}\" ({1}).",
			new Object[] { previous, previousType, value, typeName, new Integer(line), new Integer(column) });
	}
}
