/*
 * Stands in for the administrative service: most requests are only written to the log through the
 * private log helper and are then answered with a fixed result instead of being carried out. Every
 * boolean request returns true, and the queriable lookups and validation setters return null. The
 * list requests return the EmptySequence instance. The create requests and describeCollection wrap
 * AdminData's path-alias list in a new ProxiedIOSequence over the current DynamicContext;
 * createGroup wraps AdminData's group list instead. The single instance is built during class
 * initialisation and fetched with getInstance, and since that constant is the only state, the
 * calls can come in any order.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.test.AdminData;

import java.io.IOException;
import java.io.InputStream;

/**
 * Placeholder implementation of the Administrative API that only logs
 * the requested operations.
 */
public class AdministrativeStub implements Administrative {


	/**
	 * Returns the instance created during class initialisation; because the constructor is
	 * private, this is the only way to get one, and every caller shares it.
	 */
	public static final AdministrativeStub getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Private, so no other class can make a second instance; the only one is assigned to the
	 * static field at the end of the class.
	 */
	private AdministrativeStub()
	{
		super();
	}
	

  /**
	 * Return reference to Queriable of Session resources.
	 * @return -- always <code>null</code> in this stub.
	 */
	public final Queriable getSessionsQueriable()
    throws TLException
	{
    return null;
	}

	/**
	 * A stub for kill session
	 * @param <code>sessionId</code> -- is session id we want to kill
	 * @return <code>true</code>
	 */
	public final boolean killSession(String sessionId) throws TLException {
		// The session id is appended as given, so a null id is logged as the text null; no session
		// is touched, and the result is true regardless.
		log(new StringBuffer()
					.append("kill-session:")
					.append(" session-id = ").append(sessionId)
					.toString());

		return true;
	}

	/**
	 * A stub for kill sessions command
	 * @return <code>true</code>
	 */
	public final boolean killAllSessions() throws TLException {
		log("kill-all-sessions: ");
		return true;
	}

	/**
	 * Returns queriable object for users in the system.
	 * @param argUserId --  user whose resources are requested
	 * @return always <code>null</code> in this stub.
	 */
	public final Queriable getUsersQueriable(String argUserId)
		throws TLException
  {
    return null;
  }

	public InputSequence listUser(QueryRuntime queryRuntime, String userId)
    throws TLException
  {
    // Returns the empty sequence without logging, unlike listGroup, so user listings leave no
    // trace in the log.
    return EmptySequence.getInstance();
  }

	/**
	 * Create a new user that can be referenced by its name.
	 *
	 * @param userId  --  user name
	 *
	 * @param name  --  new user's full name
	 *
	 * @param password  --  password for the user
	 *
	 * @param defaultDatabase  --  path to a default database
	 *
	 * @param isLocked  --  indicates if account is locked
	 *
	 * @param locale  --  locale of account
	 *
	 * @param groups  --  list of groups user belongs to
	 *
	 * @return sequence over the admin path aliases
	 */
	public final InputSequence createUser(String userId,
			            String name,
			            String password,
			            String defaultDatabase,
			            boolean isLocked,
			            String locale,
			            String[] groups)
			            throws TLException
  {
		// Joins the group names with a comma and space, and the null check in the loop condition
		// makes a null array give an empty list instead of failing; for the groups admin and dev
		// the text is "admin, dev", and a one-element array gets no separator because i + 1 then
		// equals the length.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; groups != null && i < groups.length; i++) {
			sb.append(groups[i]);
			if ((i + 1) < groups.length) {
				sb.append(", ");
			}
		}
		// Only whether a password was given is recorded: a non-null password becomes four
		// asterisks and a null one appends the text null, so the password value never reaches the
		// log.
		log(new StringBuffer()
					.append("create-user:")
					.append(" userId = ").append(userId)
					.append(", name = ").append(name)
					.append(", password = ").append(password != null ? "****" : null)
					.append(
						"defaultDatabase = ").append(defaultDatabase)
					.append(", locked = ").append(isLocked)
					.append(", locale = ").append(locale)
					.append(", groups = ").append(sb)
					.toString());
		// Whatever user was requested, the answer is AdminData's path-alias list wrapped in a new
		// ProxiedIOSequence, not a description of that user.
		return new ProxiedIOSequence(DynamicContext.getInstance(),
			AdminData.getAdminPathAliases(),
      new GenericSchemaDefinition());
	}

	/**
	 * Alter user's information in the system.
	 *
	 * @param userId  --  user name
	 *
	 * @param name  --  new user's full name
	 *
	 * @param password  --  new password for the user
	 *
	 * @param defaultDatabase  --  path to a new default database
	 *
	 * @param isLocked  --  indicates if account should be locked or not
	 *
	 * @param locale  --  new locale that user should be assigned to
	 *
	 * @return true
	 */
	public final boolean alterUser(String userId,
		                             String name,
			                           String password,
			                           String defaultDatabase,
			                           Boolean isLocked,
			                           String locale)
			                           throws TLException
  {
		// Passwords are masked as in createUser; isLocked is a Boolean here, so a null value is
		// logged as the text null instead of failing on unboxing.
		log(new StringBuffer()
					.append("alter-user:")
					.append(" userId = ").append(userId)
					.append(", name = ").append(name)
					.append(", password = ").append(password != null ? "****" : null)
					.append(
						"defaultDatabase = ").append(defaultDatabase)
					.append(", locked = ").append(isLocked)
					.append(", locale = ").append(locale)
					.toString());
		return true;
	}

	public final boolean dropUser(String userId)
		throws TLException
  {
		log(new StringBuffer()
					.append("drop-user:")
					.append(" userId = ").append(userId)
					.toString());
		return true;
	}

	public final boolean addGroupsToUser(String userId, String[] groups)
    throws TLException
  {
			// Joins the groups as createUser does, with null giving an empty list; membership is
			// not changed, and only the log records the request.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; groups != null && i < groups.length; i++) {
				sb.append(groups[i]);
				if ((i + 1) < groups.length) {
					sb.append(", ");
				}
			}
			log(new StringBuffer()
						.append("add-groups-to-user:")
						.append(" userId = ").append(userId)
						.append(
							", groups = ").append(sb)
						.toString());
			return true;
	}

	public final boolean removeGroupsFromUser(String userId, String[] groups)
    throws TLException
  {
			// Builds the group list the same way; the removal is only logged, so true comes back
			// even for unknown users or groups.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; groups != null && i < groups.length; i++) {
				sb.append(groups[i]);
				if ((i + 1) < groups.length) {
					sb.append(", ");
				}
			}
			log(new StringBuffer()
						.append("remove-groups-from-user:")
						.append(" userId = ").append(userId)
						.append(", groups = ")
						.append(sb)
						.toString());
			return true;
	}

	/**
	 * Return reference to Queriable of group resources.
	 *
	 * @return -- always <code>null</code> in this stub.
	 */
	public final Queriable getGroupsQueriable(String argGroupName)
    throws TLException
  {
    return null;
  }

	/**
	 * Create new group
	 */
	public final InputSequence createGroup(String name, String comment)
    throws TLException
  {
		log(new StringBuffer()
					.append("create-group:")
					.append(" name = ").append(name)
					.append(", comment = ").append(comment)
					.toString());
		// Unlike the other create requests, the answer wraps AdminData's group list rather than
		// the path-alias list.
		return new ProxiedIOSequence(
			DynamicContext.getInstance(),
			AdminData.getAdminGroups(),
      new GenericSchemaDefinition());
	}

	/**
	 * Drop group specified.
	 */
	public final boolean dropGroup(String name)
    throws TLException
  {
		log(new StringBuffer()
					.append("drop-group:")
					.append(
						" name = ").append(name)
					.toString());
		return true;
	}

	/**
	 * Modify existing group
	 */
	public final boolean alterGroup(String name, String comment)
    throws TLException
  {
		log(new StringBuffer()
					.append("alter-group:")
					.append(
						" name = ").append(name)
					.append(", comment = ").append(comment)
					.toString());
		return true;
	}

	/**
	 * List users in groups
	 */
	public final InputSequence listGroup(QueryRuntime queryRuntime, String group)
    throws TLException
  {
		// The request is logged, but the answer is always the empty sequence, so callers see no
		// members for any group.
		log(new StringBuffer()
					.append("list-group:")
					.append(
						" group = ").append(group)
					.toString());
    return EmptySequence.getInstance();
	}

	/**
	 * Create new database.
	 */
	public final InputSequence createDatabase( String name, String description)
    throws TLException
  {
		log(new StringBuffer()
					.append("create-database:")
					.append(" name = ").append(name)
					.append( ", description = ").append(description)
					.toString());
		// Database creation yields the same path-alias sequence as the other create requests; name
		// and description only change the log text.
		return new ProxiedIOSequence(
			DynamicContext.getInstance(),
			AdminData
				.getAdminPathAliases(),
      new GenericSchemaDefinition());
	}

	/**
	 * Drop existing database.
	 */
	public final boolean dropDatabase(String name)
    throws TLException
  {
		log(new StringBuffer()
					.append("drop-database:")
					.append(
						" name = ").append(name)
					.toString());
		return true;
	}

	/**
	 * Modify properties of existing database
	 */
	public final boolean alterDatabase( String database, String newName, String description)
    throws TLException
  {
		log(new StringBuffer()
					.append("alter-database:")
					.append(" database = ").append( database)
					.append(", new name = ").append(newName)
					.append(
						", description = ").append(description)
					.toString());
		return true;
	}

	/**
	 * Create new collection based on xml configuration document
	 */
	public final InputSequence createCollection(String dataSource,
			                    String name,
			                    String database,
			                    String description,
			                    InputStream configuration)
                          throws TLException
  {
		// The configuration stream is neither read nor closed here; the log only notes that one
		// was passed, so closing it is left to the caller.
		log(new StringBuffer()
					.append("create-collection::")
					.append(" dataSource = ").append(dataSource)
					.append(", name = ").append(name)
					.append(
						", database = ").append(database)
					.append(", description = ").append(description)
					.append(", configuration is stream")
					.toString());
		return new ProxiedIOSequence(
			DynamicContext.getInstance(),
			AdminData
				.getAdminPathAliases(),
      new GenericSchemaDefinition());
	}

	/**
	 * Create new collection based on configuration document and sample xml
	 */
	public final InputSequence createCollectionBasedOnXML(String dataSource,
																		String name, String database, String description,
																		InputStream configuration, InputStream sample)
                                    throws TLException
  {
		// Neither the configuration nor the sample stream is read; both appear in the log only as
		// fixed text.
		log(
			new StringBuffer()
				.append("create-collection-based-on-xml:")
				.append(" dataSource = ").append(dataSource)
				.append(", name = ").append(name)
				.append(", database = ").append(database)
				.append(",description = ").append(description)
				.append(", configuration is stream")
				.append(
					", xml is stream")
				.toString());

		return new ProxiedIOSequence(
			DynamicContext.getInstance(),
			AdminData.getAdminPathAliases(),
      new GenericSchemaDefinition());
	}

	public final InputSequence
  createCollectionBasedOnSchema(String dataSource, String name,
                                String database, String description,
                                InputStream configuration, String schema,
                                QName rootElementName)
                                throws TLException
  {
		// The root element name goes in through StringBuffer.append(Object), so its toString form
		// is logged and a null name shows as null.
		log(
			new StringBuffer()
				.append("create-collection-based-on-schema:")
				.append(" dataSource = ").append(dataSource)
				.append(", name = ").append(name)
				.append(", database = ").append(database)
				.append(", description = ").append(
					description)
				.append(", configuration is stream")
				.append(", schema = ").append(schema)
				.append(", root = ").append(rootElementName)
				.toString());

		return new ProxiedIOSequence(
			DynamicContext.getInstance(),
			AdminData
				.getAdminPathAliases(),
      new GenericSchemaDefinition());
	}

  /**
   * Create new collection based on configuration document and sample DTD
   */
  public final InputSequence createCollectionBasedOnDTD(String dataSource,
                                                        String name, String database, String description,
                                                        InputStream configuration, String dtd)
                                                        throws TLException
  {
    log(
            new StringBuffer()
                    .append("create-collection-based-on-dtd:")
                    .append(" dataSource = ").append(dataSource)
                    .append(", name = ").append(name)
                    .append(", database = ").append(database)
                    .append(", description = ").append(description)
                    .append(", configuration is stream")
                    .append(", dtd = ").append(dtd)
                    .toString());
    return new ProxiedIOSequence(
            DynamicContext.getInstance(),
            AdminData.getAdminPathAliases(),
            new GenericSchemaDefinition());
  }

	/**
	 * Based on configuration document, modify collection properties.
	 */
	public final boolean configureCollection(String collectionURI,
			InputStream configuration)
    throws TLException
  {
		// Only the URI is recorded; the stream is not read and the collection is left unchanged.
		log(new StringBuffer()
					.append("configure-collection:")
					.append(
						" collectionURI = ").append(collectionURI)
					.append(", configuration is stream")
					.append(".")
					.toString());
		return true;
	}

	/**
	 * Drop collection.
	 */
	public final boolean dropCollection(String collection)
    throws TLException
  {
		log(new StringBuffer()
					.append(
						"drop-collection:")
					.append(" collection = ").append(collection)
					.toString());
		return true;
	}

  /**
   * Logs the collection and returns the same path-alias sequence as the create requests, built
   * with a new GenericSchemaDefinition rather than the one passed in.
   */
  public InputSequence describeCollection(GenericSchemaDefinition genericSchemaDefinition,
                                          String collection)
                                          throws TLException  {
    log(new StringBuffer()
    .append("describe-collection:")
    .append(" collection = ").append(collection)
    .toString());
    return new ProxiedIOSequence(
            DynamicContext.getInstance(),
             AdminData.getAdminPathAliases(),
            new GenericSchemaDefinition());
  }

	/**
	 * Modify collection properties.
	 */
	public final boolean alterCollection(String collection, String newName,
			                                 String description,
			                                 InputStream configuration )
                                           throws TLException
  {
		// The description is accepted but does not appear in the log, and the collection keeps its
		// name.
		log(new StringBuffer()
					.append("alter-collection:")
					.append(
						" collection = ").append(collection)
					.append(", name = ").append(newName)
					.append(
						", configuration is stream")
					.toString());
		return true;
	}

	/**
	 * Set schema document as root of validation document tree of a collection.
	 */
	public Integer setValidationSchema(String collectionURI,
			                               String schemaURI,
                                     Integer versionNumber)
                                     throws TLException {
		// Returns null rather than a version number, and versionNumber is not written to the log,
		// so a caller must allow for a null result.
		log(new StringBuffer()
					.append(
						"set-validation-schema:")
					.append(" collection = ").append(collectionURI)
					.append(", schema = ").append(schemaURI)
					.toString());
		return null;
	}

	/**
	 * Set dtd document as root of validation document tree of a collection.
	 */
	public Integer setValidationDTD(String collectionURI,
                                  String dtdURI,
                                  Integer versionNumber)
                                  throws TLException {
		// Behaves like setValidationSchema: it logs the collection and DTD, leaves out the version
		// and returns null.
		log(new StringBuffer()
					.append(
						"set-validation-dtd:")
					.append(" collection = ").append(collectionURI)
					.append(", dtd = ").append(dtdURI)
					.toString());
		return null;
	}

	/**
	 * Remove validation for collection specified for given version.
	 */
	public boolean removeValidationDocument(String collectionURI,
			                                    Integer versionNumber)
                                          throws TLException {
    // Here the version is logged, and a null Integer shows as the text null.
    log(new StringBuffer()
					.append("remove-validation-document:")
					.append(" collection = ").append(collectionURI)
					.append(", version = ").append(versionNumber)
					.toString());
		return true;
	}

	/**
	 * Enable validation for collection
	 */
	public boolean enableValidation(String collectionURI) throws TLException {
		log(new StringBuffer()
					.append("enable-validation:")
					.append(
						" collection = ").append(collectionURI)
					.toString());
		return true;
	}

	/**
	 * Disable validation for collection
	 */
	public boolean disableValidation(String collectionURI) throws TLException {
		log(
			new StringBuffer()
				.append("disable-validation:")
				.append(
					" collection = ").append(collectionURI)
				.toString());
		return true;
	}

	/**
	 * Create new data source registration document.
	 */
	public InputSequence createDataSource(
			                  String name,
			                  String adapter,
                        InputStream configuration,
                        String description)
                        throws TLException {
		// The only request that reads its configuration stream: consume copies the whole content
		// into the log message, so the stream is read to its end, and a null or unreadable stream
		// shows as null.
		log(new StringBuffer()
									.append("create-data-source:")
									.append(" name = ").append(name)
									.append(", adapter = ").append(adapter)
									.append(
										", configuration is ").append(consume(configuration))
									.append(
										", description is ").append(description)
									.toString());

		return new ProxiedIOSequence(DynamicContext.getInstance(),
			AdminData.getAdminPathAliases(),
      new GenericSchemaDefinition());
	}

	/**
	 * Change configuration of a data source/
	 */
	public boolean alterDataSource(QName name, InputStream configuration,
                                 String description)
                                 throws TLException {
		// Unlike createDataSource, the configuration stream is not read, and the description is
		// left out of the log.
		log(new StringBuffer()
					.append("alter-data-source:")
					.append(
						" name = ").append(name)
					.append(", configuration is stream")
					.append(".").toString());
		return true;
	}

  /**
   * Change logging info of a data source/
   */
  public boolean alterDataSourceLogging(QName name,
  	boolean isEnabled, String loggingLevel, String location,
    Integer maxLogSize, Integer maxRollover )
    throws TLException
  {
    // The message starts with an [admin] prefix, unlike most messages here; the Integer limits are
    // appended through String.valueOf, so a null limit shows as null.
    log(new StringBuffer()
      .append("[admin]: alter-data-source-logging")
      .append(" name = ").append(name)
      .append(", isEnabled = ").append(isEnabled)
      .append(", logging-level = ").append(loggingLevel)
      .append(", location = ").append(location)
      .append(", maxLogSize = ").append(maxLogSize)
      .append(", max-rollover = ").append(maxRollover)
      .toString());
    return true;
  }

	/**
	 * Remove data source registration document.
	 */
	public final boolean dropDataSource(QName name)
    throws TLException
  {
		log(new StringBuffer()
					.append("drop-data-source:")
					.append(
						" name = ").append(name)
					.toString());
		return true;
	}

	public final InputSequence createPathAlias(String alias, String path)
    throws TLException
  {
		// Creating an alias returns the same path-alias sequence whatever alias or path is given.
		log(new StringBuffer()
					.append("create-path-alias:")
					.append(
						" alias = ").append(alias)
					.append(", path = ").append(path)
					.toString());
		return new ProxiedIOSequence(
			DynamicContext.getInstance(),
			AdminData
				.getAdminPathAliases(),
      new GenericSchemaDefinition());
	}

	public final boolean alterPathAlias(String alias, String path)
    throws TLException
  {
		log(new StringBuffer()
					.append("alter-path-alias:")
					.append(
						" alias = ").append(alias)
					.append(", path = ").append(path)
					.toString());
		return true;
	}

	public final boolean dropPathAlias(String path)
    throws TLException
  {
		log(new StringBuffer()
					.append("drop-path-alias:")
					.append(
						" path = ")
					.append(path)
					.toString());
		return true;
	}

	/**
	 * Send specified data as adapter to the admin agent so it can be
	 * deployed remotely.
	 */
	public final boolean deployAdapter(String uri, InputStream bytes)
    throws TLException
  {
		// The adapter bytes are never read or sent anywhere; only the uri is recorded.
		log(new StringBuffer()
					.append("deploy-adapter:")
					.append(
						" uri = ").append(uri)
					.append(", bytes are stream")
					.append(".").toString());
		return true;
	}

	/**
	 * Undeploy the adapter with the given uri.
	 */
	public final boolean undeployAdapter(String adapter)
    throws TLException
  {
		// Logs the adapter argument under the label uri; nothing is undeployed.
		log(new StringBuffer()
					.append("undeploy-adapter():")
					.append(" uri = ").append(adapter)
					.toString());
		return true;
	}

	/**
	 * Change server property given property value.
	 */
	public final boolean alterServerProperty(String property, String value)
    throws TLException
  {
		log(new StringBuffer()
					.append("alter-server-property:")
					.append(
						" property = ").append(property)
					.append(", value = ").append(value)
					.toString());
		return true;
	}

  /**
   * Abort a transaction with a given id.
   */
  public boolean abortTransaction(String transactionId)
    throws TLException
  {
    // Nothing is aborted; the transaction id is only logged, and true comes back even for an
    // unknown id.
    log(new StringBuffer()
      .append("[admin]: abort-transaction")
      .append(
        " transaction-id = ").append(transactionId)
      .toString());
    return true;
  }

  /**
   * Grant permission for a resource to specified groups.
   */
  public boolean grantPermission(String resource, String[] permissions, String[] groups)
    throws TLException
  {
    // Returns true without logging or looking at its arguments, as do setPermission,
    // revokePermission and setServerConfiguration below.
    return true;
  }

   /**
   * Set permissions for a resource to specified groups.
   */
  public boolean setPermission(String resource, String[] permissions, String group)
    throws TLException
  {
    return true;
  }

  /**
   * Revoke permissions for a resource for specified groups
   */
  public boolean revokePermission(String resource, String[] permissions, String[] groups)
    throws TLException
  {
    return true;
  }

  public boolean setServerConfiguration(InputStream configuration)
    throws TLException
  {
    return true;
  }

  /**
 * Clear log
 */
public boolean clearLog(String logName)
	throws TLException
{
	// Nothing is cleared; the log name is only recorded in the log.
	log(new StringBuffer()
		.append("[admin]: clear-log")
		.append(
			" logName = ").append(logName)
		.toString());
	return true;
}


	/**
	 * Logs given message logger.
	 */
	private final void log(String logMessage) throws TLException {
		// Each message goes to two places through the current DynamicContext: its own log, called
		// with the value 16, and the system log at debug level; a TLException from the first call
		// propagates to the request method and skips the second.
		DynamicContext context = DynamicContext.getInstance();
		context.log(16, logMessage);
		context.getSystemLog().debug(logMessage);
	}

  /**
   * Reads the whole stream into a string through StreamHelper, leaving it unclosed; a null stream
   * gives null, and on an IOException the stack trace is printed and null is returned, so a read
   * failure never reaches the caller as an exception.
   */
  protected String consume(InputStream stream) {
    String stringValue = null;

    if (stream != null) {
      try {
        stringValue = StreamHelper.copyToString(stream);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return stringValue;
  }

  /**
   * Both mode switches do nothing, so entering system mode changes no behaviour and returning from
   * it needs no matching call.
   */
  public void enterSystemMode() {}

  public void returnToUserMode() {}

  // Singleton INSTANCE reference
	private final static AdministrativeStub INSTANCE = new AdministrativeStub();

}
