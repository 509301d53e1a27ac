package com.drabenix.xquery.error;

import com.drabenix.error.TLException;
import javax.xml.transform.TransformerException;

/**
 * The dynamic (run-time) errors of a query. Each factory gives its message code and a
 * message that starts with the XQuery error code where the specification names one.
 */
public class DynamicException extends TLException {

	/**
	 * Shared empty argument list.
	 */
	private static final Object[] NO_ARGUMENTS = new Object[0];

	/**
	 * Code xq-dynamic-00000: XPTY0004: The argument <i>argument</i> of <i>function</i> has the type <i>actualType</i>, but <i>requiredType</i> is required.
	 */
	public static final DynamicException argumentError(final String argument, final String function, final String actualType, final String requiredType) {
		// Arguments are placed in the order of the placeholders: argument, function, actual type,
		// required type.
		return new DynamicException("xq-dynamic-00000",
			"XPTY0004: The argument {0} of {1} has the type {2}, but {3} is required.",
			new Object[] { argument, function, actualType, requiredType });
	}

	/**
	 * Code xq-dynamic-00001: FOAR0001: Division by zero: <i>dividend</i> divided by <i>divisor</i>.
	 */
	public static final DynamicException divisionByZero(final String dividend, final String divisor) {
		// Both operands arrive as strings, already formatted by the caller.
		return new DynamicException("xq-dynamic-00001",
			"FOAR0001: Division by zero: {0} divided by {1}.",
			new Object[] { dividend, divisor });
	}

	/**
	 * Code xq-dynamic-00002: XPTY0004: The operator <i>operator</i> is not defined for <i>left</i> of type <i>leftType</i> and <i>right</i> of type <i>rightType</i>.
	 */
	public static final DynamicException dynamicArithmeticMismatch(final String operator, final String left, final String leftType, final String right, final String rightType) {
		// This message has the same text as xq-type-00008 in TypeException, under a different
		// code.
		return new DynamicException("xq-dynamic-00002",
			"XPTY0004: The operator {0} is not defined for {1} of type {2} and {3} of type {4}.",
			new Object[] { operator, left, leftType, right, rightType });
	}

	/**
	 * Code xq-dynamic-00003: XPDY0002: The variable <i>variable</i> has no value.
	 */
	public static final DynamicException dynamicVariableNotBound(final String variable) {
		return new DynamicException("xq-dynamic-00003",
			"XPDY0002: The variable {0} has no value.",
			new Object[] { variable });
	}

	/**
	 * Code xq-dynamic-00004: FORX0003: The pattern <i>pattern</i> of <i>function</i> matches the zero-length string.
	 */
	public static final DynamicException emptyMatchPattern(final String pattern, final String function) {
		return new DynamicException("xq-dynamic-00004",
			"FORX0003: The pattern {0} of {1} matches the zero-length string.",
			new Object[] { pattern, function });
	}

	/**
	 * Code xq-dynamic-00005: FOER0000: The transformation could not be compiled.
	 */
	public static final DynamicException errorInTransformationCompile(final TLException cause) {
		// No placeholders: the compile failure is reported only through the cause.
		return new DynamicException("xq-dynamic-00005",
			"FOER0000: The transformation could not be compiled.",
			NO_ARGUMENTS,
			cause);
	}

	/**
	 * Code xq-dynamic-00006: XPTY0004: The external variable <i>variable</i> has the type <i>actualType</i>, but <i>requiredType</i> is required.
	 */
	public static final DynamicException externalVariableTypeMismatch(final String requiredType, final String variable, final String actualType) {
		// Parameters are not in placeholder order. For example,
		// externalVariableTypeMismatch("xs:integer", "$x", "xs:string") gives "XPTY0004: The
		// external variable $x has the type xs:string, but xs:integer is required."
		return new DynamicException("xq-dynamic-00006",
			"XPTY0004: The external variable {1} has the type {2}, but {0} is required.",
			new Object[] { requiredType, variable, actualType });
	}

	/**
	 * Code xq-dynamic-00007: A document node cannot be nested in another document.
	 */
	public static final DynamicException illegalDocumentNesting() {
		return new DynamicException("xq-dynamic-00007",
			"A document node cannot be nested in another document.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-dynamic-00008: FOER0000: The transformation <i>uri</i> is not valid.
	 */
	public static final DynamicException illegalTransformationDocument(final Exception cause, final String uri) {
		// The cause comes first in the parameter list but is not a message argument; only uri
		// fills {0}.
		return new DynamicException("xq-dynamic-00008",
			"FOER0000: The transformation {0} is not valid.",
			new Object[] { uri },
			cause);
	}

	/**
	 * Code xq-dynamic-00009: FOER0000: The inbound transformation of <i>uri</i> failed.
	 */
	public static final DynamicException inboundTransformationFailure(final TransformerException cause, final String uri) {
		return new DynamicException("xq-dynamic-00009",
			"FOER0000: The inbound transformation of {0} failed.",
			new Object[] { uri },
			cause);
	}

	/**
	 * Code xq-dynamic-00010: FORX0002: The pattern <i>pattern</i> of <i>function</i> is not valid: <i>annotatedForm</i>
	 */
	public static final DynamicException invalidPattern(final String pattern, final String function, final String annotatedForm) {
		return new DynamicException("xq-dynamic-00010",
			"FORX0002: The pattern {0} of {1} is not valid: {2}",
			new Object[] { pattern, function, annotatedForm });
	}

	/**
	 * Code xq-dynamic-00011: FORX0001: The flags <i>flags</i> of <i>function</i> are not valid.
	 */
	public static final DynamicException invalidPatternFlags(final String flags, final String function) {
		return new DynamicException("xq-dynamic-00011",
			"FORX0001: The flags {0} of {1} are not valid.",
			new Object[] { flags, function });
	}

	/**
	 * Code xq-dynamic-00012: FOCA0002: <i>qName</i> passed to <i>function</i> is not a valid lexical QName.
	 */
	public static final DynamicException invalidQName(final String qName, final String function) {
		return new DynamicException("xq-dynamic-00012",
			"FOCA0002: {0} passed to {1} is not a valid lexical QName.",
			new Object[] { qName, function });
	}

	/**
	 * Code xq-dynamic-00013: FORG0001: The pad count <i>count</i> for <i>string</i> is not valid.
	 */
	public static final DynamicException invalidStringPadCount(final String string, final int count) {
		// The count is boxed because arguments is an Object array; it fills {1} while the string
		// fills {0}, so the count is printed first.
		return new DynamicException("xq-dynamic-00013",
			"FORG0001: The pad count {1} for {0} is not valid.",
			new Object[] { string, new Integer(count) });
	}

	/**
	 * Code xq-dynamic-00014: FONS0004: No namespace is found for the prefix <i>prefix</i>.
	 */
	public static final DynamicException noNamespaceFoundForPrefix(final String prefix) {
		return new DynamicException("xq-dynamic-00014",
			"FONS0004: No namespace is found for the prefix {0}.",
			new Object[] { prefix });
	}

	/**
	 * Code xq-dynamic-00015: XPTY0004: The operand <i>operand</i> of the node comparison <i>expression</i> holds more than one node.
	 */
	public static final DynamicException nodeCompareOperandTooMany(final String expression, final String operand) {
		// Expression is passed first but printed last: nodeCompareOperandTooMany("$a is $b", "$a")
		// names $a as the operand of $a is $b.
		return new DynamicException("xq-dynamic-00015",
			"XPTY0004: The operand {1} of the node comparison {0} holds more than one node.",
			new Object[] { expression, operand });
	}

	/**
	 * Code xq-dynamic-00016: FOER0000: The outbound transformation failed.
	 */
	public static final DynamicException outboundTransformationFailure(final TransformerException cause) {
		return new DynamicException("xq-dynamic-00016",
			"FOER0000: The outbound transformation failed.",
			NO_ARGUMENTS,
			cause);
	}

	/**
	 * Code xq-dynamic-00017: FORX0004: The replacement <i>replacement</i> of <i>function</i> is not valid: <i>expected</i> is followed by <i>found</i>.
	 */
	public static final DynamicException replacementPatternMismatch(final String replacement, final String function, final char expected, final char found) {
		// Both chars are boxed as Character to fit the Object array; expected fills {2} and found
		// {3}.
		return new DynamicException("xq-dynamic-00017",
			"FORX0004: The replacement {0} of {1} is not valid: {2} is followed by {3}.",
			new Object[] { replacement, function, new Character(expected), new Character(found) });
	}

	/**
	 * Code xq-dynamic-00018: FORX0004: The replacement <i>replacement</i> of <i>function</i> ends with <i>found</i>.
	 */
	public static final DynamicException replacementPatternTruncated(final String replacement, final String function, final char found) {
		return new DynamicException("xq-dynamic-00018",
			"FORX0004: The replacement {0} of {1} ends with {2}.",
			new Object[] { replacement, function, new Character(found) });
	}

	/**
	 * Code xq-dynamic-00019: FOER0000: The transformation <i>uri</i> is not a document.
	 */
	public static final DynamicException transformationNotDocument(final String uri) {
		return new DynamicException("xq-dynamic-00019",
			"FOER0000: The transformation {0} is not a document.",
			new Object[] { uri });
	}

	/**
	 * Code xq-dynamic-00020: XPDY0050: The expression <i>expression</i> has the type <i>actualType</i>, which does not match the treat as type <i>requiredType</i>.
	 */
	public static final DynamicException treatError(final String requiredType, final String expression, final String actualType) {
		// Same argument order as externalVariableTypeMismatch: the required type is passed first
		// but printed last, as {0}.
		return new DynamicException("xq-dynamic-00020",
			"XPDY0050: The expression {1} has the type {2}, which does not match the treat as type {0}.",
			new Object[] { requiredType, expression, actualType });
	}

	/**
	 * Code xq-dynamic-00021: XPTY0004: An operand of the value comparison <i>expression</i> holds more than one item.
	 */
	public static final DynamicException valueCompareOperandNotSingle(final String expression) {
		// Only the expression is reported, not which operand held several items.
		return new DynamicException("xq-dynamic-00021",
			"XPTY0004: An operand of the value comparison {0} holds more than one item.",
			new Object[] { expression });
	}

	/**
	 * Code xq-dynamic-00022: XPST0081: The name <i>name</i> of the external variable cannot be resolved.
	 */
	public static final DynamicException variableNameResolutionError(final String name) {
		return new DynamicException("xq-dynamic-00022",
			"XPST0081: The name {0} of the external variable cannot be resolved.",
			new Object[] { name });
	}

	/**
	 * Code xq-dynamic-00023: XPST0051: The type <i>type</i> of the external variable cannot be resolved.
	 */
	public static final DynamicException variableTypeResolutionError(final String type) {
		return new DynamicException("xq-dynamic-00023",
			"XPST0051: The type {0} of the external variable cannot be resolved.",
			new Object[] { type });
	}

	/**
	 * Code xq-dynamic-00024: FODC0002: <i>uri</i> cannot be written to.
	 */
	public static final DynamicException writeURIInvalid(final String uri) {
		return new DynamicException("xq-dynamic-00024",
			"FODC0002: {0} cannot be written to.",
			new Object[] { uri });
	}

	/**
	 * Code xq-dynamic-40003: The stored procedure <i>name</i> does not exist.
	 */
	public static final DynamicException storedProcedureNotFound(final String name) {
		// This code lies outside the 00000 to 00024 run used by the other factories.
		return new DynamicException("xq-dynamic-40003",
			"The stored procedure {0} does not exist.",
			new Object[] { name });
	}

	/**
	 * The messages of the codes that generated code raises through
	 * <code>common.Error.dynamicException</code>; the first argument is always the lexical form
	 * of the failing expression.
	 */
	private static final String[][] KEYED_MESSAGES = {
		{ "xq-dynamic-00002", "XPTY0004: An operand of the range expression {0} is not a single integer." },
		{ "xq-dynamic-00003", "XPTY0004: An operand of the comparison {0} is not a single atomic value." },
		{ "xq-dynamic-00004", "XPTY0004: An operand of the arithmetic expression {0} is not empty or a single atomic value." },
		{ "xq-dynamic-00006", "XPDY0050: The value of {0} has fewer items than its treat as type requires." },
		{ "xq-dynamic-00007", "XPDY0050: The value of {0} has more items than its treat as type allows." },
		{ "xq-dynamic-00009", "XPTY0004: The expression {0} must return exactly one item." },
		{ "xq-dynamic-00012", "XPTY0004: The empty sequence is not allowed for {0}." },
		{ "xq-dynamic-00013", "XPTY0004: A sequence of more than one item is not allowed for {0}." },
		{ "xq-dynamic-00031", "XPTY0004: The operand of the unary expression {0} is not numeric." },
		{ "xq-dynamic-00033", "XPTY0004: The operand {0} of the node comparison is empty." },
		{ "xq-dynamic-00034", "XPTY0004: The operand {0} of the node comparison holds more than one node." },
		{ "xq-dynamic-10001", "FORG0006: Invalid argument to the aggregate function {0}." },
		{ "xq-dynamic-10002", "FORG0003: fn:zero-or-one is called with a sequence containing more than one item: {0}." },
		{ "xq-dynamic-10003", "FORG0004: fn:one-or-more is called with a sequence containing no items: {0}." },
		{ "xq-dynamic-10004", "FORG0005: fn:exactly-one is called with a sequence containing zero or more than one item: {0}." },
	};

	/**
	 * Creates a <code>DynamicException</code> for a message code; its arguments are set
	 * afterwards with <code>setArguments</code>.
	 *
	 * @param messageKey The message code, for example <code>xq-dynamic-00002</code>.
	 */
	public DynamicException(final String messageKey) {
		// Arguments start as null and are set later with setArguments; for a code not in
		// KEYED_MESSAGES the message format is null.
		super(messageKey, messageFor(messageKey), null);
	}

	/**
	 * Returns the message of a code raised by generated code, or null for another code.
	 */
	private static final String messageFor(final String messageKey) {
		// With assertions disabled a null key reaches the loop, where equals(null) is false for
		// every row, so null is returned.
		assert messageKey != null : "DynamicException::messageFor(): messageKey is null.";
		// A linear scan of fifteen rows; the first row with an equal code wins, so a repeated code
		// would hide its later rows.
		for (int i = 0; i < KEYED_MESSAGES.length; i++) {
			// Only this table is searched; a code shared with a factory above, such as
			// xq-dynamic-00002, gets the table's message, not the factory's.
			if (KEYED_MESSAGES[i][0].equals(messageKey)) {
				return KEYED_MESSAGES[i][1];
			}
		}
		// Null for any code absent from the table, for example xq-dynamic-00005.
		return null;
	}

	/**
	 * Creates a <code>DynamicException</code>.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 */
	protected DynamicException(final String code, final String messageFormat, final Object[] arguments) {
		super(code, messageFormat, arguments);
	}

	/**
	 * Creates a <code>DynamicException</code> with a cause.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 * @param cause The cause, may be null.
	 */
	protected DynamicException(final String code, final String messageFormat, final Object[] arguments, final Throwable cause) {
		super(code, messageFormat, arguments, cause);
	}
}
