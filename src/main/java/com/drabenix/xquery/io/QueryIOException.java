package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

/**
 * The errors of reading and writing documents, files, streams and FTP locations. Each factory
 * gives its message code and a message that starts with the XQuery error code where the
 * specification names one.
 */
public class QueryIOException extends TLException {

	/**
	 * Shared empty argument list.
	 */
	private static final Object[] NO_ARGUMENTS = new Object[0];

	/**
	 * Code xq-io-00000: FODC0002: Binary content could not be read or written.
	 */
	public static final QueryIOException binaryIOException(final Exception cause) {
		// The cause must not be null, since its message is read here. String.valueOf turns a null
		// message into the text "null", so the placeholder is always filled. The cause is also
		// chained, so its stack trace survives.
		return new QueryIOException("xq-io-00000",
			"FODC0002: Binary content could not be read or written: {0}",
			new Object[] { String.valueOf(cause.getMessage()) },
			cause);
	}

	/**
	 * Code xq-io-00001: FODC0002: The content type <i>contentType</i> is not supported for <i>uri</i>.
	 */
	public static final QueryIOException contentTypeNotSupported(final String contentType, final String uri) {
		// The array order fixes the placeholders: the content type fills {0} and the URI fills
		// {1}. Reordering either side swaps them in the message.
		return new QueryIOException("xq-io-00001",
			"FODC0002: The content type {0} is not supported for {1}.",
			new Object[] { contentType, uri });
	}

	/**
	 * Code xq-io-00002: The file <i>path</i> could not be deleted while clearing its directory.
	 */
	public static final QueryIOException directoryClearFailure(final String path) {
		// This is raised for a single file inside the directory being cleared. When the path
		// itself is not a directory, directoryClearFile is used instead.
		return new QueryIOException("xq-io-00002",
			"The file {0} could not be deleted while clearing its directory.",
			new Object[] { path });
	}

	/**
	 * Code xq-io-00003: <i>path</i> is not a directory and cannot be cleared.
	 */
	public static final QueryIOException directoryClearFile(final String path) {
		return new QueryIOException("xq-io-00003",
			"{0} is not a directory and cannot be cleared.",
			new Object[] { path });
	}

	/**
	 * Code xq-io-00004: The file <i>path</i> already exists.
	 */
	public static final QueryIOException fileAlreadyExists(final String path) {
		return new QueryIOException("xq-io-00004",
			"The file {0} already exists.",
			new Object[] { path });
	}

	/**
	 * Code xq-io-00005: <i>path</i> is a directory and cannot be deleted as a document.
	 */
	public static final QueryIOException fileDeleteDirectory(final String path) {
		return new QueryIOException("xq-io-00005",
			"{0} is a directory and cannot be deleted as a document.",
			new Object[] { path });
	}

	/**
	 * Code xq-io-00006: The file <i>path</i> could not be deleted.
	 */
	public static final QueryIOException fileDeleteFailure(final String path) {
		return new QueryIOException("xq-io-00006",
			"The file {0} could not be deleted.",
			new Object[] { path });
	}

	/**
	 * Code xq-io-00007: The file <i>path</i> does not exist.
	 */
	public static final QueryIOException fileNotExists(final String path) {
		return new QueryIOException("xq-io-00007",
			"The file {0} does not exist.",
			new Object[] { path });
	}

	/**
	 * Code xq-io-00008: <i>path</i> is a directory and cannot be replaced by a document.
	 */
	public static final QueryIOException fileReplaceDirectory(final String path) {
		return new QueryIOException("xq-io-00008",
			"{0} is a directory and cannot be replaced by a document.",
			new Object[] { path });
	}

	/**
	 * Code xq-io-00009: Could not connect to the FTP host <i>host</i>.
	 */
	public static final QueryIOException ftpConnectFailure(final String host) {
		return new QueryIOException("xq-io-00009",
			"Could not connect to the FTP host {0}.",
			new Object[] { host });
	}

	/**
	 * Code xq-io-00010: The FTP document <i>uri</i> already exists.
	 */
	public static final QueryIOException ftpInsertExists(final String uri) {
		return new QueryIOException("xq-io-00010",
			"The FTP document {0} already exists.",
			new Object[] { uri });
	}

	/**
	 * Code xq-io-00011: The operation is not supported for the FTP location <i>uri</i>.
	 */
	public static final QueryIOException ftpOperationNotSupported(final String uri) {
		return new QueryIOException("xq-io-00011",
			"The operation is not supported for the FTP location {0}.",
			new Object[] { uri });
	}

	/**
	 * Code xq-io-00012: The FTP location <i>uri</i> is a directory and cannot be replaced by a document.
	 */
	public static final QueryIOException ftpReplaceIsDirectory(final String uri) {
		return new QueryIOException("xq-io-00012",
			"The FTP location {0} is a directory and cannot be replaced by a document.",
			new Object[] { uri });
	}

	/**
	 * Code xq-io-00013: The FTP target <i>target</i> of <i>uri</i> does not exist.
	 */
	public static final QueryIOException ftpTargetUnknown(final String target, final String uri) {
		// The target fills {0} and the URI it was reached through fills {1}, the reverse of the
		// parameter names' usual order elsewhere in this class.
		return new QueryIOException("xq-io-00013",
			"The FTP target {0} of {1} does not exist.",
			new Object[] { target, uri });
	}

	/**
	 * Code xq-io-00014: The files of the directory <i>path</i> could not be listed.
	 */
	public static final QueryIOException listFilesFailure(final String path) {
		return new QueryIOException("xq-io-00014",
			"The files of the directory {0} could not be listed.",
			new Object[] { path });
	}

	/**
	 * Code xq-io-00015: FODC0005: <i>uri</i> is not a valid URI.
	 */
	public static final QueryIOException malformedUri(final MalformedURLException cause, final String uri) {
		// The cause is chained but its message is not formatted in. The message shows only the URI
		// as given.
		return new QueryIOException("xq-io-00015",
			"FODC0005: {0} is not a valid URI.",
			new Object[] { uri },
			cause);
	}

	/**
	 * Code xq-io-00016: FODC0002: A stream could not be read or written.
	 */
	public static final QueryIOException streamError(final Exception cause) {
		// This is the same pattern as binaryIOException: the cause must be non-null, and a null
		// message prints as "null".
		return new QueryIOException("xq-io-00016",
			"FODC0002: A stream could not be read or written: {0}",
			new Object[] { String.valueOf(cause.getMessage()) },
			cause);
	}

	/**
	 * Code xq-io-00017: The temporary file <i>path</i> could not be created.
	 */
	public static final QueryIOException tempFileCreateFailure(final String path) {
		return new QueryIOException("xq-io-00017",
			"The temporary file {0} could not be created.",
			new Object[] { path });
	}

	/**
	 * Code xq-io-00018: The encoding <i>encoding</i> is not supported.
	 */
	public static final QueryIOException unsupportedEncoding(final UnsupportedEncodingException cause, final String encoding) {
		// Only the encoding name is shown. The UnsupportedEncodingException stays reachable
		// through the cause.
		return new QueryIOException("xq-io-00018",
			"The encoding {0} is not supported.",
			new Object[] { encoding },
			cause);
	}

	/**
	 * Code xq-io-00019: FODC0004: <i>uri</i> is not a collection.
	 */
	public static final QueryIOException uriNotCollection(final String uri) {
		return new QueryIOException("xq-io-00019",
			"FODC0004: {0} is not a collection.",
			new Object[] { uri });
	}

	/**
	 * Code xq-io-00020: FODC0002: <i>uri</i> is not a document.
	 */
	public static final QueryIOException uriNotDocument(final String uri) {
		return new QueryIOException("xq-io-00020",
			"FODC0002: {0} is not a document.",
			new Object[] { uri });
	}

	/**
	 * Code xq-io-00021: FODC0002: <i>uri</i> could not be loaded.
	 */
	public static final QueryIOException uriNotLoaded(final IOException cause, final String uri) {
		// Only IOException causes are accepted, so loading failures of other kinds need another
		// factory. Like the other FODC0002 messages, the text starts with the XQuery error code.
		return new QueryIOException("xq-io-00021",
			"FODC0002: {0} could not be loaded.",
			new Object[] { uri },
			cause);
	}

	/**
	 * Creates a <code>QueryIOException</code>.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 */
	protected QueryIOException(final String code, final String messageFormat, final Object[] arguments) {
		// This is protected, so instances come from the factories above or from subclasses. The
		// code, format and arguments go unchanged to TLException.
		super(code, messageFormat, arguments);
	}

	/**
	 * Creates a <code>QueryIOException</code> with a cause.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 * @param cause The cause, may be null.
	 */
	protected QueryIOException(final String code, final String messageFormat, final Object[] arguments, final Throwable cause) {
		// The cause may be null here. Of the factories, only binaryIOException and streamError
		// read from it, so only they require it to be set.
		super(code, messageFormat, arguments, cause);
	}
}
