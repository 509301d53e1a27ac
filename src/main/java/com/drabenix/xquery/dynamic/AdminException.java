package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;

/**
 * The errors of the administrative functions (<code>AdminFacade</code>). Each factory gives its
 * message code and message.
 */
public class AdminException extends TLException {

	/**
	 * Shared empty argument list.
	 */
	private static final Object[] NO_ARGUMENTS = new Object[0];

	/**
	 * Code xq-admin-00000: The operation <i>operation</i> is not available: no administrative service is configured.
	 */
	public static final AdminException noAdministrative(final String operation) {
		// The operation name fills {0}. The codes of this class run without gaps from
		// xq-admin-00000 to xq-admin-00028, so a new factory takes xq-admin-00029.
		return new AdminException("xq-admin-00000",
			"The operation {0} is not available: no administrative service is configured.",
			new Object[] { operation });
	}

	/**
	 * Code xq-admin-00001: abort-transaction has nothing to abort.
	 */
	public static final AdminException abortTransactionNoOp() {
		// Every factory without placeholders passes the one shared NO_ARGUMENTS array, so nothing
		// may write into the arguments of any instance.
		return new AdminException("xq-admin-00001",
			"abort-transaction has nothing to abort.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00002: <i>name</i> is not a valid adapter name.
	 */
	public static final AdminException adapterNameInvalid(final String name) {
		// The rejected name is passed as given, with no trimming or checking here.
		return new AdminException("xq-admin-00002",
			"{0} is not a valid adapter name.",
			new Object[] { name });
	}

	/**
	 * Code xq-admin-00003: <i>uri</i> is not a valid adapter URI.
	 */
	public static final AdminException adapterURIInvalid(final String uri) {
		// Same shape as adapterNameInvalid, but for the adapter URI; the two codes keep name and
		// URI errors apart.
		return new AdminException("xq-admin-00003",
			"{0} is not a valid adapter URI.",
			new Object[] { uri });
	}

	/**
	 * Code xq-admin-00004: add-groups-to-user names no group to add.
	 */
	public static final AdminException addGroupsNoOp() {
		// The NoOp factories report an administrative call that names nothing to act on; each
		// takes no arguments, so its message is fixed.
		return new AdminException("xq-admin-00004",
			"add-groups-to-user names no group to add.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00005: alter-collection names no property to change.
	 */
	public static final AdminException alterCollectionNoOp() {
		return new AdminException("xq-admin-00005",
			"alter-collection names no property to change.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00006: alter-database names no property to change.
	 */
	public static final AdminException alterDatabaseNoOp() {
		return new AdminException("xq-admin-00006",
			"alter-database names no property to change.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00007: alter-group names no property to change.
	 */
	public static final AdminException alterGroupNoOp() {
		return new AdminException("xq-admin-00007",
			"alter-group names no property to change.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00008: <i>uri</i> is not a valid collection URI.
	 */
	public static final AdminException collectionURIInvalid(final String uri) {
		// The collection URI fills {0}; a zero-length collection name has its own code,
		// xq-admin-00025.
		return new AdminException("xq-admin-00008",
			"{0} is not a valid collection URI.",
			new Object[] { uri });
	}

	/**
	 * Code xq-admin-00009: create-database has nothing to create.
	 */
	public static final AdminException createDatabaseNoOp() {
		return new AdminException("xq-admin-00009",
			"create-database has nothing to create.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00010: create-group has nothing to create.
	 */
	public static final AdminException createGroupNoOp() {
		return new AdminException("xq-admin-00010",
			"create-group has nothing to create.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00011: <i>name</i> is not a valid data source name.
	 */
	public static final AdminException dataSourceNameInvalid(final String name) {
		// Data source names have their own code, apart from adapter names, though the message has
		// the same form.
		return new AdminException("xq-admin-00011",
			"{0} is not a valid data source name.",
			new Object[] { name });
	}

	/**
	 * Code xq-admin-00012: describe-collection names no collection.
	 */
	public static final AdminException describeCollectionNoOp() {
		return new AdminException("xq-admin-00012",
			"describe-collection names no collection.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00013: disable-validation names nothing to disable.
	 */
	public static final AdminException disableValidationNoOp() {
		return new AdminException("xq-admin-00013",
			"disable-validation names nothing to disable.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00014: drop-collection names no collection.
	 */
	public static final AdminException dropCollectionNoOp() {
		return new AdminException("xq-admin-00014",
			"drop-collection names no collection.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00015: drop-database names no database.
	 */
	public static final AdminException dropDatabaseNoOp() {
		return new AdminException("xq-admin-00015",
			"drop-database names no database.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00016: drop-group names no group.
	 */
	public static final AdminException dropGroupNoOp() {
		return new AdminException("xq-admin-00016",
			"drop-group names no group.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00017: drop-user names no user.
	 */
	public static final AdminException dropUserNoOp() {
		return new AdminException("xq-admin-00017",
			"drop-user names no user.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00018: enable-validation names nothing to enable.
	 */
	public static final AdminException enableValidationNoOp() {
		return new AdminException("xq-admin-00018",
			"enable-validation names nothing to enable.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00019: grant-permission names no permission to grant.
	 */
	public static final AdminException grantPermissionNoOp() {
		return new AdminException("xq-admin-00019",
			"grant-permission names no permission to grant.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00020: remove-groups-from-user names no group to remove.
	 */
	public static final AdminException removeGroupsNoOp() {
		return new AdminException("xq-admin-00020",
			"remove-groups-from-user names no group to remove.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00021: revoke-permission names no permission to revoke.
	 */
	public static final AdminException revokePermissionNoOp() {
		return new AdminException("xq-admin-00021",
			"revoke-permission names no permission to revoke.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00022: set-permission names no permission to set.
	 */
	public static final AdminException setPermissionNoOp() {
		return new AdminException("xq-admin-00022",
			"set-permission names no permission to set.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00023: set-validation-dtd names no DTD.
	 */
	public static final AdminException setValidationDTDNoOp() {
		return new AdminException("xq-admin-00023",
			"set-validation-dtd names no DTD.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00024: set-validation-xsd names no schema.
	 */
	public static final AdminException setValidationXSDNoOp() {
		return new AdminException("xq-admin-00024",
			"set-validation-xsd names no schema.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00025: A collection name cannot be the zero-length string.
	 */
	public static final AdminException zeroLengthCollectionName() {
		// Zero-length names are reported per kind (collection, database, group and user id), each
		// with its own code and a fixed message.
		return new AdminException("xq-admin-00025",
			"A collection name cannot be the zero-length string.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00026: A database name cannot be the zero-length string.
	 */
	public static final AdminException zeroLengthDatabaseName() {
		return new AdminException("xq-admin-00026",
			"A database name cannot be the zero-length string.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00027: A group name cannot be the zero-length string.
	 */
	public static final AdminException zeroLengthGroupName() {
		return new AdminException("xq-admin-00027",
			"A group name cannot be the zero-length string.",
			NO_ARGUMENTS);
	}

	/**
	 * Code xq-admin-00028: A user id cannot be the zero-length string.
	 */
	public static final AdminException zeroLengthUserId() {
		return new AdminException("xq-admin-00028",
			"A user id cannot be the zero-length string.",
			NO_ARGUMENTS);
	}

	/**
	 * Creates a <code>AdminException</code>.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 */
	protected AdminException(final String code, final String messageFormat, final Object[] arguments) {
		// Protected: callers outside this package and its subclasses get instances through the
		// factories. The {n} indices in messageFormat refer to positions in arguments, so {0} is
		// arguments[0].
		super(code, messageFormat, arguments);
	}

	/**
	 * Creates a <code>AdminException</code> with a cause.
	 *
	 * @param code The message code.
	 * @param messageFormat The message, with <code>{n}</code> placeholders.
	 * @param arguments The message arguments.
	 * @param cause The cause, may be null.
	 */
	protected AdminException(final String code, final String messageFormat, final Object[] arguments, final Throwable cause) {
		// As above, with a cause that may be null passed on to TLException.
		super(code, messageFormat, arguments, cause);
	}
}
