package com.drabenix.xquery.language;

import com.drabenix.error.XqException;

/**
 * The lexical errors found by the lexer. Each factory gives its message code and a message that
 * starts with the XQuery error code XPST0003.
 */
public class LexxException extends XqException {

	/**
	 * Shared empty argument list.
	 */
	private static final Object[] NO_ARGUMENTS = new Object[0];

	/**
	 * Creates a lexical exception.
	 * @param code the message code
	 * @param messageFormat the message with {0}-style placeholders
	 * @param args the arguments of the message
	 */
	protected LexxException(final String code, final String messageFormat, final Object[] args) {
		// Only subclasses and the static factories below build instances. Each factory pairs one
		// fixed message code with its XPST0003 text.
		super(code, messageFormat, args);
	}

	/**
	 * Code xq-lexx-00000: XPST0003: Whitespace is not allowed at offset <i>offset</i>.
	 * @param offset the one-based offset of the whitespace in the query
	 * @return the exception
	 */
	public static final LexxException illegalWhitespace(final int offset) {
		// The offset is one-based, so the first character of the query is offset 1.
		return new LexxException("xq-lexx-00000",
			"XPST0003: Whitespace is not allowed at offset {0}.",
			new Object[] { new Integer(offset) });
	}

	/**
	 * Code xq-lexx-00001: XPST0003: The lexer could not recover from the previous errors.
	 * @return the exception
	 */
	public static final LexxException unrecoverable() {
		// This message has no placeholders, so it takes the shared empty array; a zero-length
		// array has nothing a holder could change.
		return new LexxException("xq-lexx-00001",
			"XPST0003: The query could not be read past the previous errors.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-lexx-00002: XPST0003: The string literal at offset <i>offset</i> has no closing quote.
	 * @param offset the one-based offset of the opening quote
	 * @return the exception
	 */
	public static final LexxException unmatchedQuote(final int offset) {
		return new LexxException("xq-lexx-00002",
			"XPST0003: The string literal at offset {0} has no closing quote.",
			new Object[] { new Integer(offset) });
	}

	/**
	 * Code xq-lexx-00003: XPST0003: An unknown character was found: <i>query</i>.
	 * @param query the query with the unknown character marked
	 * @return the exception
	 */
	public static final LexxException unknownCharacter(final String query) {
		// The whole query is the only argument, so the message grows with the length of the query.
		return new LexxException("xq-lexx-00003",
			"XPST0003: An unknown character was found: {0}",
			new Object[] { query });
	}

	/**
	 * Code xq-lexx-00004: XPST0003: Element content at line <i>line</i>, column <i>column</i> holds
	 * a single closing brace or an unknown reference.
	 * @param line the line of the brace or the reference
	 * @param column the column of the brace or the reference
	 * @return the exception
	 */
	public static final LexxException illegalElementContent(final int line, final int column) {
		// Line comes before column, to match the placeholders {0} and {1}.
		return new LexxException("xq-lexx-00004",
			"XPST0003: Element content at line {0}, column {1} holds a closing brace that is not doubled or an unknown reference.",
			new Object[] { new Integer(line), new Integer(column) });
	}
}
