package com.drabenix.xquery.error;

import com.drabenix.error.TLException;

/**
 * The type errors of a query. Each factory gives its message code and a message that starts
 * with the XQuery error code where the specification names one.
 */
public class TypeException extends TLException {

	/**
	 * Shared empty argument list.
	 */
	private static final Object[] NO_ARGUMENTS = new Object[0];

	/**
	 * Code xq-type-00000: XPTY0004: An operand of <i>expression</i> is not a sequence of nodes.
	 */
	public static final TypeException combiningExpressionNotNode(final String expression) {
		// Each factory here builds a new instance; codes run from xq-type-00000 to xq-type-00025
		// without gaps.
		return new TypeException("xq-type-00000",
			"XPTY0004: An operand of {0} is not a sequence of nodes.",
			new Object[] { expression });
	}

	/**
	 * Code xq-type-00001: XPTY0004: <i>left</i> of type <i>leftType</i> and <i>right</i> of type <i>rightType</i> cannot be compared in a <i>operation</i>.
	 */
	public static final TypeException comparisonTypeError(final String left, final String leftType, final String right, final String rightType, final String operation) {
		// The operation fills the end of "in a {4}", so it must read as a noun:
		// comparisonTypeError("1", "xs:integer", "'a'", "xs:string", "value comparison") ends
		// "cannot be compared in a value comparison."
		return new TypeException("xq-type-00001",
			"XPTY0004: {0} of type {1} and {2} of type {3} cannot be compared in a {4}.",
			new Object[] { left, leftType, right, rightType, operation });
	}

	/**
	 * Code xq-type-00002: FOTY0012: <i>content</i> of type <i>type</i> has element-only content and cannot be atomized.
	 */
	public static final TypeException complexContentAtomization(final String content, final String type) {
		return new TypeException("xq-type-00002",
			"FOTY0012: {0} of type {1} has element-only content and cannot be atomized.",
			new Object[] { content, type });
	}

	/**
	 * Code xq-type-00003: XPTY0004: The content of <i>expression</i> contains a document node.
	 */
	public static final TypeException containedDocumentNode(final String expression) {
		return new TypeException("xq-type-00003",
			"XPTY0004: The content of {0} contains a document node.",
			new Object[] { expression });
	}

	/**
	 * Code xq-type-00004: XPTY0004: The type <i>type</i> of <i>expression</i> is not ordered.
	 */
	public static final TypeException dataTypeNotOrdered(final String expression, final String type) {
		// Expression is passed first but printed second: dataTypeNotOrdered("$d", "xs:QName")
		// gives "XPTY0004: The type xs:QName of $d is not ordered."
		return new TypeException("xq-type-00004",
			"XPTY0004: The type {1} of {0} is not ordered.",
			new Object[] { expression, type });
	}

	/**
	 * Code xq-type-00005: XPTY0004: The range operand <i>operand</i> of <i>expression</i> is not an integer.
	 */
	public static final TypeException ftRangeOperandInvalid(final String operand, final String expression) {
		return new TypeException("xq-type-00005",
			"XPTY0004: The range operand {0} of {1} is not an integer.",
			new Object[] { operand, expression });
	}

	/**
	 * Code xq-type-00006: XPTY0004: The search words <i>operand</i> of <i>expression</i> have the type <i>type</i>, which is not a string type.
	 */
	public static final TypeException ftWordsNotString(final String operand, final String expression, final String type) {
		return new TypeException("xq-type-00006",
			"XPTY0004: The search words {0} of {1} have the type {2}, which is not a string type.",
			new Object[] { operand, expression, type });
	}

	/**
	 * Code xq-type-00007: XPTY0004: The operator <i>operator</i> is not defined for <i>operand</i> of type <i>type</i>.
	 */
	public static final TypeException illegalArithmeticOperation(final String operator, final String operand, final String type) {
		// Two overloads of illegalArithmeticOperation differ by arity: this three-argument form is
		// for one operand and raises xq-type-00007.
		return new TypeException("xq-type-00007",
			"XPTY0004: The operator {0} is not defined for {1} of type {2}.",
			new Object[] { operator, operand, type });
	}

	/**
	 * Code xq-type-00008: XPTY0004: The operator <i>operator</i> is not defined for <i>left</i> of type <i>leftType</i> and <i>right</i> of type <i>rightType</i>.
	 */
	public static final TypeException illegalArithmeticOperation(final String operator, final String left, final String leftType, final String right, final String rightType) {
		// The five-argument form is for two operands and raises xq-type-00008; its text equals the
		// message of DynamicException code xq-dynamic-00002.
		return new TypeException("xq-type-00008",
			"XPTY0004: The operator {0} is not defined for {1} of type {2} and {3} of type {4}.",
			new Object[] { operator, left, leftType, right, rightType });
	}

	/**
	 * Code xq-type-00009: FOTY0012: The binary content of <i>expression</i> cannot be atomized.
	 */
	public static final TypeException illegalBinaryAtomization(final String expression) {
		return new TypeException("xq-type-00009",
			"FOTY0012: The binary content of {0} cannot be atomized.",
			new Object[] { expression });
	}

	/**
	 * Code xq-type-00010: XPTY0004: <i>operand</i> cannot be cast to <i>targetType</i> in <i>expression</i>.
	 */
	public static final TypeException illegalCast(final String operand, final String targetType, final String expression) {
		// illegalCast reports XPTY0004 and names the expression, while invalidCast below reports
		// FORG0001 without it; choose by the error code that applies.
		return new TypeException("xq-type-00010",
			"XPTY0004: {0} cannot be cast to {1} in {2}.",
			new Object[] { operand, targetType, expression });
	}

	/**
	 * Code xq-type-00011: XPTY0004: The range operand <i>expression</i> of type <i>type</i> is not an integer.
	 */
	public static final TypeException illegalRangeOperand(final String expression, final String type) {
		return new TypeException("xq-type-00011",
			"XPTY0004: The range operand {0} of type {1} is not an integer.",
			new Object[] { expression, type });
	}

	/**
	 * Code xq-type-00012: XPDY0050: <i>operand</i> cannot be treated as <i>targetType</i> in <i>expression</i>.
	 */
	public static final TypeException illegalTreat(final String operand, final String targetType, final String expression) {
		// The message carries the dynamic error code XPDY0050, the same code as
		// DynamicException.treatError.
		return new TypeException("xq-type-00012",
			"XPDY0050: {0} cannot be treated as {1} in {2}.",
			new Object[] { operand, targetType, expression });
	}

	/**
	 * Code xq-type-00013: XPTY0004: <i>value</i> cannot be converted to <i>type</i>.
	 */
	public static final TypeException illegalUserTypeCoercion(final String value, final String type) {
		return new TypeException("xq-type-00013",
			"XPTY0004: {0} cannot be converted to {1}.",
			new Object[] { value, type });
	}

	/**
	 * Code xq-type-00014: FORG0006: Invalid argument to an aggregate function: <i>firstType</i> and <i>secondType</i> cannot be combined.
	 */
	public static final TypeException invalidArgumentToAggregateFunction(final String firstType, final String secondType) {
		// Only the two type names fill the message; the values that could not be combined are not
		// reported.
		return new TypeException("xq-type-00014",
			"FORG0006: Invalid argument to an aggregate function: {0} and {1} cannot be combined.",
			new Object[] { firstType, secondType });
	}

	/**
	 * Code xq-type-00015: FORG0001: <i>value</i> cannot be cast to <i>targetType</i>.
	 */
	public static final TypeException invalidCast(final String value, final String targetType) {
		return new TypeException("xq-type-00015",
			"FORG0001: {0} cannot be cast to {1}.",
			new Object[] { value, targetType });
	}

	/**
	 * Code xq-type-00016: XPTY0004: The argument <i>expression</i> of the constructor is not a single atomic value.
	 */
	public static final TypeException invalidConstructorArgument(final String expression) {
		return new TypeException("xq-type-00016",
			"XPTY0004: The argument {0} of the constructor is not a single atomic value.",
			new Object[] { expression });
	}

	/**
	 * Code xq-type-00017: XPTY0004: The function <i>function</i> with the signature <i>expectedSignature</i> cannot be called with arguments of the types <i>actualSignature</i>.
	 */
	public static final TypeException invalidFunctionArguments(final String function, final String expectedSignature, final String actualSignature) {
		return new TypeException("xq-type-00017",
			"XPTY0004: The function {0} with the signature {1} cannot be called with arguments of the types {2}.",
			new Object[] { function, expectedSignature, actualSignature });
	}

	/**
	 * Code xq-type-00018: FORG0001: <i>value</i> is not a valid lexical form of <i>type</i>.
	 */
	public static final TypeException invalidTypeFormat(final String value, final String type) {
		return new TypeException("xq-type-00018",
			"FORG0001: {0} is not a valid lexical form of {1}.",
			new Object[] { value, type });
	}

	/**
	 * Code xq-type-00019: XPTY0004: The operand <i>operand</i> of the node comparison <i>expression</i> has the type <i>type</i>, which is not a node.
	 */
	public static final TypeException nodeComparisonNotNode(final String operand, final String type, final String expression) {
		// Parameters differ from placeholder order: operand is {0}, type {1}, expression {2}, and
		// the message prints operand, expression, then type.
		return new TypeException("xq-type-00019",
			"XPTY0004: The operand {0} of the node comparison {2} has the type {1}, which is not a node.",
			new Object[] { operand, type, expression });
	}

	/**
	 * Code xq-type-00020: XPTY0004: The operand <i>operand</i> of the order comparison <i>expression</i> has the type <i>type</i>, which is not a node.
	 */
	public static final TypeException orderComparisonNotNode(final String operand, final String type, final String expression) {
		// Same argument order as nodeComparisonNotNode, with "order comparison" in place of "node
		// comparison".
		return new TypeException("xq-type-00020",
			"XPTY0004: The operand {0} of the order comparison {2} has the type {1}, which is not a node.",
			new Object[] { operand, type, expression });
	}

	/**
	 * Code xq-type-00021: XPST0051: <i>type</i> is not an atomic type.
	 */
	public static final TypeException simpleTypeRequired(final String type) {
		return new TypeException("xq-type-00021",
			"XPST0051: {0} is not an atomic type.",
			new Object[] { type });
	}

	/**
	 * Code xq-type-00022: XPTY0004: <i>expression</i> has the type <i>type</i>, but a string is required.
	 */
	public static final TypeException stringTypeRequired(final String expression, final String type) {
		return new TypeException("xq-type-00022",
			"XPTY0004: {0} has the type {1}, but a string is required.",
			new Object[] { expression, type });
	}

	/**
	 * Code xq-type-00023: XPST0081: The prefix <i>prefix</i> of the type <i>name</i> is not bound to a namespace.
	 */
	public static final TypeException unknownAtomicTypePrefix(final String prefix, final String name) {
		// The prefix fills {0} and the full type name {1}, so both are shown.
		return new TypeException("xq-type-00023",
			"XPST0081: The prefix {0} of the type {1} is not bound to a namespace.",
			new Object[] { prefix, name });
	}

	/**
	 * Code xq-type-00024: XPST0008: The element <i>name</i> is not declared.
	 */
	public static final TypeException unknownElement(final String name) {
		return new TypeException("xq-type-00024",
			"XPST0008: The element {0} is not declared.",
			new Object[] { name });
	}

	/**
	 * Code xq-type-00025: XPST0051: The type <i>type</i> is not defined.
	 */
	public static final TypeException unknownType(final String type) {
		return new TypeException("xq-type-00025",
			"XPST0051: The type {0} is not defined.",
			new Object[] { type });
	}

	/**
	 * Creates a <code>TypeException</code>.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 */
	protected TypeException(final String code, final String messageFormat, final Object[] arguments) {
		// Protected: callers outside this package and its subclasses get instances only through
		// the factories.
		super(code, messageFormat, arguments);
	}

	/**
	 * Creates a <code>TypeException</code> with a cause.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 * @param cause The cause, may be null.
	 */
	protected TypeException(final String code, final String messageFormat, final Object[] arguments, final Throwable cause) {
		// As above, with a cause that may be null passed on to TLException.
		super(code, messageFormat, arguments, cause);
	}
}
