package com.drabenix.xquery.common;

import com.drabenix.error.XqException;
import java.io.IOException;

/**
 * The errors of the query engine around compiling, loading and running a query. Each factory
 * gives its message code and a message that starts with the XQuery error code where the
 * specification names one.
 */
public class QueryException extends XqException {

	/**
	 * Shared empty argument list.
	 */
	private static final Object[] NO_ARGUMENTS = new Object[0];

	/**
	 * Code xq-query-00000: The <i>axis</i> axis is not supported.
	 */
	public static final QueryException axisUnsupported(final String axis) {
		return new QueryException("xq-query-00000",
			"The {0} axis is not supported.",
			new Object[] { axis });
	}

	/**
	 * Code xq-query-00001: The compiled query could not be loaded.
	 */
	public static final QueryException classLoaderFailure(final Throwable cause) {
		// The cause must not be null, since its message is read here. A null message becomes the
		// text "null" through String.valueOf, so the placeholder is always filled.
		return new QueryException("xq-query-00001",
			"The compiled query could not be loaded: {0}",
			new Object[] { String.valueOf(cause.getMessage()) },
			cause);
	}

	/**
	 * Code xq-query-00002: The class <i>className</i> does not have the expected version.
	 */
	public static final QueryException classVersionMismatch(final String className) {
		return new QueryException("xq-query-00002",
			"The class {0} does not have the expected version.",
			new Object[] { className });
	}

	/**
	 * Code xq-query-00003: The query holds a constant that is too large: <i>constant</i>
	 */
	public static final QueryException constantTooLarge(final String constant) {
		return new QueryException("xq-query-00003",
			"The query holds a constant that is too large: {0}",
			new Object[] { constant });
	}

	/**
	 * Code xq-query-00004: The query has static errors and cannot be executed.
	 */
	public static final QueryException executeStaticErrors() {
		// NO_ARGUMENTS can be shared by every instance because a zero-length array has no element
		// to change.
		return new QueryException("xq-query-00004",
			"The query has static errors and cannot be executed.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-query-00005: The implementation of the function <i>function</i> is incomplete.
	 */
	public static final QueryException functionImplementationIncomplete(final String function) {
		return new QueryException("xq-query-00005",
			"The implementation of the function {0} is incomplete.",
			new Object[] { function });
	}

	/**
	 * Code xq-query-00006: No implementation is found for the function <i>signature</i>.
	 */
	public static final QueryException functionImplementationNotFound(final String signature) {
		return new QueryException("xq-query-00006",
			"No implementation is found for the function {0}.",
			new Object[] { signature });
	}

	/**
	 * Code xq-query-00007: The function <i>function</i> is not implemented.
	 */
	public static final QueryException functionNotImplemented(final String function) {
		return new QueryException("xq-query-00007",
			"The function {0} is not implemented.",
			new Object[] { function });
	}

	/**
	 * Code xq-query-00008: The query context could not be read.
	 */
	public static final QueryException queryContextError(final IOException cause) {
		// As in classLoaderFailure, the cause must be non-null, and a cause with no message shows
		// as "null" after the colon.
		return new QueryException("xq-query-00008",
			"The query context could not be read: {0}",
			new Object[] { String.valueOf(cause.getMessage()) },
			cause);
	}

	/**
	 * Code xq-query-00009: The query result could not be stored in <i>location</i>.
	 */
	public static final QueryException queryStorageError(final IOException cause, final String location) {
		// The message names only the location; the text of the IOException is reachable through
		// the cause.
		return new QueryException("xq-query-00009",
			"The query result could not be stored in {0}.",
			new Object[] { location },
			cause);
	}

	/**
	 * Code xq-query-00010: The query was terminated.
	 */
	public static final QueryException queryTerminated(final Exception cause) {
		// The cause is passed on without being read, so unlike the other factories that take a
		// cause, this one does not itself dereference it.
		return new QueryException("xq-query-00010",
			"The query was terminated.",
			NO_ARGUMENTS,
			cause);
	}

	/**
	 * Code xq-query-00011: FODC0005: The relative URI <i>uri</i> cannot be resolved: no base URI is known.
	 */
	public static final QueryException relativeUriReference(final String uri) {
		// The XQuery code FODC0005 is part of the message text, while the first argument stays the
		// engine's own xq-query code.
		return new QueryException("xq-query-00011",
			"FODC0005: The relative URI {0} cannot be resolved: no base URI is known.",
			new Object[] { uri });
	}

	/**
	 * Code xq-query-00012: The class <i>className</i> required by <i>signature</i> is not found.
	 */
	public static final QueryException requiredClassNotFound(final String className, final String signature) {
		// Two placeholders: {0} is the missing class and {1} the signature that needs it, in the
		// same order as the parameters.
		return new QueryException("xq-query-00012",
			"The class {0} required by {1} is not found.",
			new Object[] { className, signature });
	}

	/**
	 * Code xq-query-00013: XPTY0004: The Java class <i>className</i> cannot be bound to <i>type</i>.
	 */
	public static final QueryException sequenceBindingMismatch(final String className, final String type) {
		return new QueryException("xq-query-00013",
			"XPTY0004: The Java class {0} cannot be bound to {1}.",
			new Object[] { className, type });
	}

	/**
	 * Code xq-query-00014: <i>name</i> is not a valid stored procedure name.
	 */
	public static final QueryException storedProcedureNameInvalid(final String name) {
		return new QueryException("xq-query-00014",
			"{0} is not a valid stored procedure name.",
			new Object[] { name });
	}

	/**
	 * Code xq-query-00015: Stored procedures are not supported in this context.
	 */
	public static final QueryException storedProceduresNotSupported() {
		return new QueryException("xq-query-00015",
			"Stored procedures are not supported in this context.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-query-00016: FOER0000: <i>message</i>
	 */
	public static final QueryException userError(final String message) {
		// The user text goes in as argument {0}, not as the format, so braces in it are not taken
		// as placeholders.
		return new QueryException("xq-query-00016",
			"FOER0000: {0}",
			new Object[] { message });
	}

	/**
	 * Code xq-query-00017: XQuery flagger: <i>feature</i> is not a standard XQuery feature.
	 */
	public static final QueryException xqueryFlagger(final String feature) {
		return new QueryException("xq-query-00017",
			"XQuery flagger: {0} is not a standard XQuery feature.",
			new Object[] { feature });
	}

	/**
	 * Creates a <code>QueryException</code>.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 */
	protected QueryException(final String code, final String messageFormat, final Object[] arguments) {
		// Protected, so subclasses can add their own codes; outside this package and its
		// subclasses, instances come only from the factories.
		super(code, messageFormat, arguments);
	}

	/**
	 * Creates a <code>QueryException</code> with a cause.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 * @param cause The cause, may be null.
	 */
	protected QueryException(final String code, final String messageFormat, final Object[] arguments, final Throwable cause) {
		super(code, messageFormat, arguments, cause);
	}
}
