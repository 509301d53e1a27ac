package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.error.XqException;

/**
 * The static (compile-time) errors of a query. Each factory gives its message code and a
 * message that starts with the XQuery error code where the specification names one.
 */
public class StaticException extends XqException {

	/**
	 * Shared empty argument list.
	 */
	private static final Object[] NO_ARGUMENTS = new Object[0];

	/**
	 * Code xq-static-00000: XPTY0004: The operand <i>expression</i> of the arithmetic expression is not a number.
	 */
	public static final StaticException argumentIsNotANumber(final String expression) {
		return new StaticException("xq-static-00000",
			"XPTY0004: The operand {0} of the arithmetic expression is not a number.",
			new Object[] { expression });
	}

	/**
	 * Code xq-static-00001: XPTY0019: The base <i>base</i> of the path expression <i>path</i> does not return nodes.
	 */
	public static final StaticException baseOfPathInvalid(final String base, final String path) {
		// Shares XPTY0019 with stepInPathInvalid: this one blames the base of the path, that one a
		// later step.
		return new StaticException("xq-static-00001",
			"XPTY0019: The base {0} of the path expression {1} does not return nodes.",
			new Object[] { base, path });
	}

	/**
	 * Code xq-static-00002: XQST0032: The prolog contains more than one base URI declaration.
	 */
	public static final StaticException baseUriRedeclared() {
		return new StaticException("xq-static-00002",
			"XQST0032: The prolog contains more than one base URI declaration.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-static-00003: XQST0070: The prefix xmlns cannot be declared.
	 */
	public static final StaticException cannotMapXmlns() {
		return new StaticException("xq-static-00003",
			"XQST0070: The prefix xmlns cannot be declared.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-static-00004: The <i>operator</i> operator is not supported.
	 */
	public static final StaticException combiningExpressionNotSupported(final String operator) {
		return new StaticException("xq-static-00004",
			"The {0} operator is not supported.",
			new Object[] { operator });
	}

	/**
	 * Code xq-static-00005: XPTY0020: The context item of <i>expression</i> is not a node.
	 */
	public static final StaticException contextItemIsNotANode(final String expression) {
		return new StaticException("xq-static-00005",
			"XPTY0020: The context item of {0} is not a node.",
			new Object[] { expression });
	}

	/**
	 * Code xq-static-00006: FOAR0001: Division by zero in <i>expression</i>.
	 */
	public static final StaticException divisionByZero(final TLException cause, final String expression) {
		// Only the expression is in the text; the TLException from the failed division is kept as
		// the cause.
		return new StaticException("xq-static-00006",
			"FOAR0001: Division by zero in {0}.",
			new Object[] { expression },
			cause);
	}

	/**
	 * Code xq-static-00007: XQST0022: The namespace declaration attribute <i>expression</i> is not in a direct element constructor.
	 */
	public static final StaticException enclosingExprNotElemConst(final String expression) {
		return new StaticException("xq-static-00007",
			"XQST0022: The namespace declaration attribute {0} is not in a direct element constructor.",
			new Object[] { expression });
	}

	/**
	 * Code xq-static-00008: FORG0005: fn:exactly-one is called with a sequence containing zero or more than one item.
	 */
	public static final StaticException exactlyOne() {
		// Factories without placeholders share NO_ARGUMENTS; a zero-length array cannot be
		// changed, so one instance serves all.
		return new StaticException("xq-static-00008",
			"FORG0005: fn:exactly-one is called with a sequence containing zero or more than one item.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-static-00009: XPTY0004: The declared type <i>declaredType</i> of the variable bound to <i>expression</i> does not match its type <i>actualType</i>.
	 */
	public static final StaticException flwrExplicitTypeMismatch(final String declaredType, final String expression, final String actualType) {
		// Here the placeholders follow the parameter order: declared type, expression, actual
		// type.
		return new StaticException("xq-static-00009",
			"XPTY0004: The declared type {0} of the variable bound to {1} does not match its type {2}.",
			new Object[] { declaredType, expression, actualType });
	}

	/**
	 * Code xq-static-00010: The function <i>function</i> is not supported.
	 */
	public static final StaticException functionNotSupported(final String function) {
		return new StaticException("xq-static-00010",
			"The function {0} is not supported.",
			new Object[] { function });
	}

	/**
	 * Code xq-static-00011: XQST0034: The function <i>function</i> with <i>arity</i> arguments is declared more than once.
	 */
	public static final StaticException functionRedeclared(final String function, final int arity) {
		// The arity is boxed because the arguments are an Object array; it fills {1}, after the
		// function name.
		return new StaticException("xq-static-00011",
			"XQST0034: The function {0} with {1} arguments is declared more than once.",
			new Object[] { function, new Integer(arity) });
	}

	/**
	 * Code xq-static-00012: XPST0003: Syntax error at <i>token</i>, line <i>line</i>, column <i>column</i>.
	 */
	public static final StaticException generalLexxException(final String token, final int column, final int line) {
		return new StaticException("xq-static-00012",
			"XPST0003: Syntax error at {0}, line {2}, column {1}.",
			new Object[] { token, new Integer(column), new Integer(line) });
	}

	/**
	 * Code xq-static-00013: <i>message</i>
	 */
	public static final StaticException genericError(final String message) {
		// The message goes in as argument {0}, not as the format, so braces in it are not read as
		// placeholders.
		return new StaticException("xq-static-00013",
			"{0}",
			new Object[] { message });
	}

	/**
	 * Code xq-static-00014: XQST0038: The collation <i>collation</i> is not supported.
	 */
	public static final StaticException illegalCollation(final String collation) {
		// Same text as invalidCollationUri; only the leading code XQST0038 and the message code
		// differ.
		return new StaticException("xq-static-00014",
			"XQST0038: The collation {0} is not supported.",
			new Object[] { collation });
	}

	/**
	 * Code xq-static-00015: XQST0045: A function cannot be declared in the namespace <i>uri</i>.
	 */
	public static final StaticException illegalFunctionNamespace(final String uri) {
		return new StaticException("xq-static-00015",
			"XQST0045: A function cannot be declared in the namespace {0}.",
			new Object[] { uri });
	}

	/**
	 * Code xq-static-00016: The stream index 0 is not valid; user streams are numbered from 1.
	 */
	public static final StaticException illegalStreamZero() {
		return new StaticException("xq-static-00016",
			"The stream index 0 is not valid; user streams are numbered from 1.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-static-00017: FOCH0002: The collation <i>collation</i> is not supported.
	 */
	public static final StaticException invalidCollationUri(final String collation) {
		return new StaticException("xq-static-00017",
			"FOCH0002: The collation {0} is not supported.",
			new Object[] { collation });
	}

	/**
	 * Code xq-static-00018: The path <i>path</i> does not select any node of the schema.
	 */
	public static final StaticException invalidPath(final String path) {
		return new StaticException("xq-static-00018",
			"The path {0} does not select any node of the schema.",
			new Object[] { path });
	}

	/**
	 * Code xq-static-00019: XPST0003: The processing instruction at offset <i>offset</i> has an invalid target.
	 */
	public static final StaticException invalidPiTarget(final int offset) {
		return new StaticException("xq-static-00019",
			"XPST0003: The processing instruction at offset {0} has an invalid target.",
			new Object[] { new Integer(offset) });
	}

	/**
	 * Code xq-static-00020: XPST0003: The processing instruction at offset <i>offset</i> must have whitespace after its target.
	 */
	public static final StaticException invalidPiWhitespace(final int offset) {
		return new StaticException("xq-static-00020",
			"XPST0003: The processing instruction at offset {0} must have whitespace after its target.",
			new Object[] { new Integer(offset) });
	}

	/**
	 * Code xq-static-00021: XPST0003: Syntax error at line <i>line</i>: <i>token</i> cannot follow <i>previousType</i> "<i>previousValue</i>".
	 */
	public static final StaticException invalidTokenSequence(final String token, final String previousType, final String previousValue, final int line, final int column) {
		// The line is slot {3}, after the three strings; reordering the array would put a string
		// where the line number goes.
		return new StaticException("xq-static-00021",
			"XPST0003: Syntax error at line {3}: {0} cannot follow {1} \"{2}\".",
			new Object[] { token, previousType, previousValue, new Integer(line), new Integer(column) });
	}

	/**
	 * Code xq-static-00022: XPST0003: Unbalanced expression at offset <i>offset</i>.
	 */
	public static final StaticException lexxingStatesConsumed(final int offset) {
		return new StaticException("xq-static-00022",
			"XPST0003: Unbalanced expression at offset {0}.",
			new Object[] { new Integer(offset) });
	}

	/**
	 * Code xq-static-00023: XPST0003: Unmatched closing brace at line <i>line</i>, column <i>column</i>.
	 */
	public static final StaticException lexxingStatesConsumedOnRbrace(final int offset, final int line, final int column) {
		return new StaticException("xq-static-00023",
			"XPST0003: Unmatched closing brace at line {1}, column {2}.",
			new Object[] { new Integer(offset), new Integer(line), new Integer(column) });
	}

	/**
	 * Code xq-static-00024: XPDY0002: The path <i>path</i> has no context item.
	 */
	public static final StaticException noImplicitContext(final String path) {
		// Shares XPDY0002 with undefinedContextItem; this one names a path, that one any
		// expression.
		return new StaticException("xq-static-00024",
			"XPDY0002: The path {0} has no context item.",
			new Object[] { path });
	}

	/**
	 * Code xq-static-00025: The node test <i>nodeTest</i> never matches on the <i>axis</i> axis.
	 */
	public static final StaticException nodeTestAxisMismatch(final String axis, final String nodeTest) {
		// The parameters come as axis, nodeTest, but the text names the node test first ({1}) and
		// the axis second ({0}). nodeTestAxisMismatch("attribute", "text()") reads "The node test
		// text() never matches on the attribute axis."
		return new StaticException("xq-static-00025",
			"The node test {1} never matches on the {0} axis.",
			new Object[] { axis, nodeTest });
	}

	/**
	 * Code xq-static-00026: The comment at line <i>line</i>, column <i>column</i> uses the old comment syntax; use (: :) instead.
	 */
	public static final StaticException oldStyleXQueryComment(final int line, final int column) {
		// Here line and column come in the same order as the parameters, unlike
		// generalLexxException.
		return new StaticException("xq-static-00026",
			"The comment at line {0}, column {1} uses the old comment syntax; use (: :) instead.",
			new Object[] { new Integer(line), new Integer(column) });
	}

	/**
	 * Code xq-static-00027: FORG0004: fn:one-or-more is called with a sequence containing no items.
	 */
	public static final StaticException oneOrMore() {
		return new StaticException("xq-static-00027",
			"FORG0004: fn:one-or-more is called with a sequence containing no items.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-static-00028: The function <i>function</i> is only partially supported.
	 */
	public static final StaticException partialFunctionSupport(final String function) {
		return new StaticException("xq-static-00028",
			"The function {0} is only partially supported.",
			new Object[] { function });
	}

	/**
	 * Code xq-static-00029: XQST0033: The prefix <i>prefix</i> is already bound to the namespace <i>uri</i>.
	 */
	public static final StaticException prefixAlreadyMapped(final String prefix, final String uri) {
		return new StaticException("xq-static-00029",
			"XQST0033: The prefix {0} is already bound to the namespace {1}.",
			new Object[] { prefix, uri });
	}

	/**
	 * Code xq-static-00030: XPST0003: The CDATA section starting at offset <i>offset</i> is not terminated.
	 */
	public static final StaticException prematureTerminationInCData(final int offset) {
		return new StaticException("xq-static-00030",
			"XPST0003: The CDATA section starting at offset {0} is not terminated.",
			new Object[] { new Integer(offset) });
	}

	/**
	 * Code xq-static-00031: XPST0003: The comment starting at offset <i>offset</i> is not terminated.
	 */
	public static final StaticException prematureTerminationInComment(final int offset) {
		return new StaticException("xq-static-00031",
			"XPST0003: The comment starting at offset {0} is not terminated.",
			new Object[] { new Integer(offset) });
	}

	/**
	 * Code xq-static-00032: XPST0003: The processing instruction starting at offset <i>offset</i> is not terminated.
	 */
	public static final StaticException prematureTerminationInPi(final int offset) {
		return new StaticException("xq-static-00032",
			"XPST0003: The processing instruction starting at offset {0} is not terminated.",
			new Object[] { new Integer(offset) });
	}

	/**
	 * Code xq-static-00033: XPTY0004: The declared type <i>declaredType</i> of the variable bound to <i>binding</i> in <i>expression</i> does not match its type <i>actualType</i>.
	 */
	public static final StaticException quantifiedTypeMismatch(final String declaredType, final String actualType, final String binding, final String expression) {
		// The array keeps the parameter order while the text uses it out of order: declared type
		// {0}, binding {2}, expression {3}, then actual type {1}.
		return new StaticException("xq-static-00033",
			"XPTY0004: The declared type {0} of the variable bound to {2} in {3} does not match its type {1}.",
			new Object[] { declaredType, actualType, binding, expression });
	}

	/**
	 * Code xq-static-00034: FODC0002: <i>uri</i> cannot be resolved.
	 */
	public static final StaticException resolutionFailure(final TLException cause, final String uri) {
		// The text names just the URI; the reason resolution failed is carried by the TLException
		// cause.
		return new StaticException("xq-static-00034",
			"FODC0002: {0} cannot be resolved.",
			new Object[] { uri },
			cause);
	}

	/**
	 * Code xq-static-00035: XPTY0019: The step <i>step</i> in the path <i>path</i> is applied to a value that is not a node.
	 */
	public static final StaticException stepInPathInvalid(final String step, final String path) {
		return new StaticException("xq-static-00035",
			"XPTY0019: The step {0} in the path {1} is applied to a value that is not a node.",
			new Object[] { step, path });
	}

	/**
	 * Code xq-static-00036: XPTY0004: The type <i>actualType</i> of the function body does not match the declared return type <i>declaredType</i>.
	 */
	public static final StaticException typeMismatch(final String actualType, final String declaredType) {
		// Unlike flwrExplicitTypeMismatch, the actual type comes first in both the parameters and
		// the text.
		return new StaticException("xq-static-00036",
			"XPTY0004: The type {0} of the function body does not match the declared return type {1}.",
			new Object[] { actualType, declaredType });
	}

	/**
	 * Code xq-static-00037: XPST0008: The variable <i>variable</i> is not bound.
	 */
	public static final StaticException unboundVariable(final String variable) {
		return new StaticException("xq-static-00037",
			"XPST0008: The variable {0} is not bound.",
			new Object[] { variable });
	}

	/**
	 * Code xq-static-00038: XPDY0002: The context item of <i>expression</i> is undefined.
	 */
	public static final StaticException undefinedContextItem(final String expression) {
		return new StaticException("xq-static-00038",
			"XPDY0002: The context item of {0} is undefined.",
			new Object[] { expression });
	}

	/**
	 * Code xq-static-00039: XPST0017: The function <i>localName</i> in the namespace <i>uri</i> is not defined.
	 */
	public static final StaticException undefinedFunction(final String localName, final String uri) {
		return new StaticException("xq-static-00039",
			"XPST0017: The function {0} in the namespace {1} is not defined.",
			new Object[] { localName, uri });
	}

	/**
	 * Code xq-static-00040: The stored procedure <i>name</i> is not defined.
	 */
	public static final StaticException undefinedStoredProcedure(final String name) {
		return new StaticException("xq-static-00040",
			"The stored procedure {0} is not defined.",
			new Object[] { name });
	}

	/**
	 * Code xq-static-00041: XPTY0004: The expression <i>expression</i> has an unexpected type (<i>type</i>).
	 */
	public static final StaticException unexpectedType(final String expression, final String type) {
		return new StaticException("xq-static-00041",
			"XPTY0004: The expression {0} has an unexpected type ({1}).",
			new Object[] { expression, type });
	}

	/**
	 * Code xq-static-00042: XPST0081: The prefix <i>prefix</i> is not bound to a namespace.
	 */
	public static final StaticException unresolvablePrefix(final String prefix) {
		return new StaticException("xq-static-00042",
			"XPST0081: The prefix {0} is not bound to a namespace.",
			new Object[] { prefix });
	}

	/**
	 * Code xq-static-00043: The signature <i>signature</i> of the function <i>function</i> is not supported.
	 */
	public static final StaticException unsupportedFunctionSignature(final String function, final String signature) {
		// The text puts the signature {1} before the function {0}, while the array keeps the
		// parameter order.
		return new StaticException("xq-static-00043",
			"The signature {1} of the function {0} is not supported.",
			new Object[] { function, signature });
	}

	/**
	 * Code xq-static-00044: XQST0085: The prefix <i>prefix</i> cannot be bound to the zero-length namespace URI.
	 */
	public static final StaticException zeroLengthUri(final String prefix) {
		return new StaticException("xq-static-00044",
			"XQST0085: The prefix {0} cannot be bound to the zero-length namespace URI.",
			new Object[] { prefix });
	}

	/**
	 * Code xq-static-00045: FORG0003: fn:zero-or-one is called with a sequence containing more than one item.
	 */
	public static final StaticException zeroOrOne() {
		return new StaticException("xq-static-00045",
			"FORG0003: fn:zero-or-one is called with a sequence containing more than one item.",
			NO_ARGUMENTS);
	}

	/**
	 * Creates a <code>StaticException</code>.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 */
	protected StaticException(final String code, final String messageFormat, final Object[] arguments) {
		// Protected, so subclasses can add codes; outside this package and its subclasses,
		// instances come only from the factories.
		super(code, messageFormat, arguments);
	}

	/**
	 * Creates a <code>StaticException</code> with a cause.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 * @param cause The cause, may be null.
	 */
	protected StaticException(final String code, final String messageFormat, final Object[] arguments, final Throwable cause) {
		// The cause is handed to the superclass as given; the factories here that take one pass a
		// TLException.
		super(code, messageFormat, arguments, cause);
	}
}
