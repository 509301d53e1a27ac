package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSAnySimpleType;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSLanguage;
import com.drabenix.xml.types.XSPositiveInteger;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceStream;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.util.Vector;

/**
 * Facades for administrative functions used by the XQuery interpreter and tests.
 * This class only holds static methods and is not intended to be instantiated.
 *
 */
public final class AdminFacade {

	/**
	 * hide constructor
	 */
	private AdminFacade() {
	}


	/**
	 * @param sessionId			a String representing the session identifier for session to kill if null, kill all sessions
	 * @return					true if sessions were successfully terminated, false otherwise
	 * @throws TLException		if there is no administrative
	 */
	public static XSBoolean killSession(XSString sessionId) throws TLException {
		// Every method starts the same way. With no administrative component, the problem is
		// logged as an error and a neutral value is returned: false, the empty sequence, or an
		// empty result.
		Administrative administrative = getAdministrative(); 
		if (administrative == null) {
			error(AdminException.noAdministrative("kill-session"));
			return XSBoolean.FALSE;
		}
		else {
			// An empty session id is passed on as null, which asks the implementation to kill
			// every session rather than a single one.
			return administrative.killSession(sessionId.isEmpty() ? null : sessionId.toString()) ? XSBoolean.TRUE : XSBoolean.FALSE;	
		}
	}
	
	/**
	 * Verifies that all sessions can be killed and signals agents to kill them
	 * If a session has an active transaction, then the kill happens at the end of
	 * the transaction. Otherwise, the session is killed immediately
	 * 
	 * @return			true if sessions were successfully terminated, false otherwise
	 * 
	 * @throws TLException
	 */
	public static XSBoolean killAllSessions() throws TLException {
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("kill-all-sessions"));
			return XSBoolean.FALSE;
		}
		else {
			return administrative.killAllSessions() ? XSBoolean.TRUE : XSBoolean.FALSE;
		}
	}	
	
	/**
	 * List the groups that a user belongs to
	 * 
	 * @param userId					the userId of the user to describe
	 * @return							an InputSequence representing a sequence of XSStrings giving the names of the groups that user belongs to
	 *  								if no such user is defined, then the sequence is empty.
	 * 
	 * @throws TLException
	 */
	public static InputSequence listUser(XSString userId) throws TLException {
		assert userId != null: "AdminFacade::listUser(): userId is null.";
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("list-user"));
			return EmptySequence.getInstance();
		}
		else {
			// An empty user id returns the empty sequence without calling the implementation. It
			// is not treated as an error, and no warning is logged.
			return userId.isEmpty() ? EmptySequence.getInstance() :
				administrative.listUser(DynamicContext.getInstance(), userId.toString());
		}
	}  // listUser()

	
	/**
	 * Create a new user identity
	 * 
	 * @param userId				the unique identifier for this user
	 * @param name					a friendly display name for the user
	 * @param password				the password for the user
	 * @param defaultDatabase		the default database for the user (or empty sequence)
	 * @param isLocked				determines if user is locked
	 * @param locale				the default locale for the user
	 * @param groups				the sequence of groups which the user belongs to (or empty sequence)
	 * 
	 * @return  					an InputSequence representing the userId of the new user
	 * @throws TLException
	 */
	public static InputSequence createUser(XSString userId, XSString name, XSString password,
			XSString defaultDatabase, XSBoolean isLocked,
			XSLanguage locale, InputSequence groups) throws TLException {
		assert userId != null: "AdminFacade::createUser(): userId is null.";
		assert name != null: "AdminFacade::createUser(): name is null.";
		assert password != null: "AdminFacade::createUser(): password is null.";
		assert isLocked != null: "AdminFacade::createUser(): isLocked is null.";
		assert locale != null: "AdminFacade::createUser(): locale is null.";
		assert groups != null: "AdminFacade::createUser(): groups is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("create-user"));
			return EmptySequence.getInstance();
		} 
		else {
			// Only defaultDatabase may be the empty sequence, and in that case it is passed on as
			// null. The other strings are passed through toString() unchanged, so an empty name or
			// password arrives as whatever that method yields.
			InputSequence newUserId = administrative.createUser( userId.toString(), name.toString(),
					password.toString(), defaultDatabase.isEmpty() ? null : defaultDatabase.toString(), 
					isLocked.getBooleanValue(), locale.toString(), accumulate(groups) );
			return newUserId;
		}
	}  //  createUser()
	
	/**
	 * Modify an existing user
	 * 
	 * @param userId				the userId of the user to modify
	 * @param name					a friendly display name for the user
	 * @param password				the password for the user
	 * @param defaultDatabase		the default database for the user (or empty sequence)
	 * @param locked				if true, then the user is locked, otherwise, the user is unlocked
	 * @param locale				the default locale for the user
	 * 
	 * @return  					true if user was successfully modified, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean alterUser(XSString userId, XSString name, XSString password,
			XSString defaultDatabase, XSBoolean locked, XSLanguage locale) throws TLException {
		assert userId != null: "AdminFacade::alterUser(): userId is null.";
		assert name != null: "AdminFacade::alterUser(): name is null.";
		assert password != null: "AdminFacade::alterUser(): password is null.";
		assert defaultDatabase != null: "AdminFacade::alterUser(): defaultDatabase is null.";
		assert locked != null: "AdminFacade::alterUser(): locked is null.";
		assert locale != null: "AdminFacade::alterUser(): locale is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("alter-user"));
			return XSBoolean.FALSE;
		}
		else {
			// Each empty argument becomes null, which the implementation takes to mean "leave this
			// attribute unchanged". A non-empty value replaces the attribute.
			boolean success = administrative.alterUser( userId.toString(), 
					name.isEmpty() ? null : name.toString(),
					password.isEmpty() ? null : password.toString(), 
					defaultDatabase.isEmpty() ? null : defaultDatabase.toString(), 
					locked.isEmpty() ? null : locked.getBooleanValue() ? Boolean.TRUE: Boolean.FALSE , 
					locale.isEmpty() ? null : locale.toString() );
			return success ? XSBoolean.TRUE : XSBoolean.FALSE;
		}
	}  // alterUser()
	
	/**
	 * Drop a user identity
	 * 
	 * @param userId			the userId of the user to delete
	 * @return					true if user was successfully deleted, false otherwise
	 * 
	 * @throws TLException
	 */
	public static XSBoolean dropUser(XSString userId) throws TLException {
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("drop-user"));
			return  XSBoolean.FALSE;
		}
		else {
			// Two cases are kept apart here. An empty sequence (no user given at all) is only a
			// warning that nothing was done. A zero-length string is a supplied but invalid id,
			// and is logged as an error. The isEmpty() test must come first so that the empty
			// sequence is never reported as a zero-length id.
			if (userId.isEmpty()) {
				warning(AdminException.dropUserNoOp());
				return XSBoolean.FALSE;
			}
			else if (userId.length()==0) {
				error(AdminException.zeroLengthUserId());
				return XSBoolean.FALSE;
			}
			else if (userId.isEmpty()) return XSBoolean.FALSE;
			else {
				return (administrative.dropUser(userId.toString())) ? XSBoolean.TRUE : XSBoolean.FALSE; 
			}
		}
	}  // dropUser()

	/**
	 * Add one or more groups to an existing user 
	 * 
	 * @param userId				the userId of the user to modify
	 * @param groups				a sequence of XSStrings giving the names of the groups that the
	 * 								 user should belong to 
	 * @return						true if groups were successfully added to user, false otherwise
	 * 
	 * @throws TLException
	 */
	public static XSBoolean addGroupsToUser(XSString userId, InputSequence groups) throws TLException {
		assert userId != null: "AdminFacade::addGroupsToUser(): userId is null.";
		assert groups != null: "AdminFacade::addGroupsToUser(): groups is null.";
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("add-groups-to-user"));
			return XSBoolean.FALSE;
		}
		else {
			// The user id is checked before the groups are accumulated. When the id is missing or
			// zero-length, the groups sequence is left unread.
			if (userId.isEmpty()) {
				warning(AdminException.addGroupsNoOp());
				return XSBoolean.FALSE;
			}
			else if (userId.length()==0) {
				error(AdminException.zeroLengthUserId());
				return XSBoolean.FALSE;
			}
			else if (userId.isEmpty()) {
				warning(AdminException.addGroupsNoOp());
				return XSBoolean.FALSE;
			}
			// Empty items are dropped during accumulation, so a groups sequence made only of empty
			// values also counts as nothing to add.
			String[] accumulatedGroups = accumulate(groups);
			if (accumulatedGroups.length == 0) {
				warning(AdminException.addGroupsNoOp());
				return XSBoolean.FALSE;
			} 
			else {
				return (administrative.addGroupsToUser(userId.toString(), accumulatedGroups)) ? XSBoolean.TRUE :
					XSBoolean.FALSE;
			}
		}
 	}  // addGroupsToUser()
	
	/**
	 * Remove one or more groups from an existing user
	 * 
	 * @param userId				the userId of the user to modify
	 * @param groups				a sequence of XSStrings giving the names of the groups to be removed
	 * @return						true if groups were successfully removed from user, false otherwise
	 * 
	 * @throws TLException
	 */
	public static XSBoolean removeGroupsFromUser(XSString userId, InputSequence groups) throws TLException {
		assert userId != null: "AdminFacade::removeGroupsToUser(): userId is null.";
		assert groups != null  : "AdminFacade::removeGroupsToUser(): groups is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("remove-groups-from-user"));
			return XSBoolean.FALSE;
		}
		else {
			if (userId.isEmpty()) {
				warning(AdminException.removeGroupsNoOp());
				return XSBoolean.FALSE;
			}
			else if (userId.length()==0) {
				error(AdminException.zeroLengthUserId());
				return XSBoolean.FALSE;
			}
			else if (userId.isEmpty()) {
				warning(AdminException.removeGroupsNoOp());
				return XSBoolean.FALSE;
			}
			// This inline loop reads the sequence the same way accumulate() does: the current item
			// comes first and empty items are skipped. Its result feeds the same zero-length no-op
			// check.
			String[] accumulatedGroups;
			if (groups != null) {
				Vector vector = new Vector();
				// accumulate the sequence 
				do {
					TypedValue typedValue = groups.getTypedValue();
					if (!typedValue.isEmpty()) {
						vector.add( ((CharSequence)typedValue).toString() );
					}
				} while (groups.next());
				// turn the results over to the implementation
				accumulatedGroups = new String[vector.size()];
				vector.copyInto(accumulatedGroups);
			} else {
				accumulatedGroups = new String[0];
			}
			
			if (accumulatedGroups.length == 0) {
				warning(AdminException.removeGroupsNoOp());
				return XSBoolean.FALSE;
			} 
			else {
				return (administrative.removeGroupsFromUser(userId.toString(), accumulatedGroups)) ? 
						XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	} // removeGroupsFromUser()
	
	/**
	 * Create a new access group
	 * 
	 * @param name					the name of the group
	 * @param comment				the user comment (empty if none)
	 * @return						the name of the user group created
	 * 
	 * @throws TLException
	 */
	public static InputSequence createGroup(XSString name, XSString comment) throws TLException {
		assert name != null: "AdminFacade::createGroup(): name is null.";
		assert comment != null: "AdminFacade::createGroup(): comment is null.";
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("create-group"));
			return EmptySequence.getInstance();
		}
		else {
			// An empty group name is a warning and a zero-length name is an error. The check order
			// keeps the empty sequence from reaching the length test.
			if (name.isEmpty()) {
				warning(AdminException.createGroupNoOp());
				return EmptySequence.getInstance();
			}
			else if (name.length()==0) {
				error(AdminException.zeroLengthGroupName());
				return EmptySequence.getInstance();
			}
			else {
				// An empty comment is passed as null, meaning the group has no comment.
				return administrative.createGroup(name.toString(), comment.isEmpty() ? null : comment.toString() );
			}
		}
		
	}
	
	/**
	 * Delete an existing access group
	 * 
	 * @param name					the name of the group to be deleted
	 * @return					    true if group was successfully deleted, false otherwise
	 * 
	 * @throws TLException
	 */
	public static XSBoolean dropGroup(XSString name) throws TLException {
		assert name != null: "AdminFacade::dropGroup(): name is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("drop-group"));
			return XSBoolean.FALSE;
		}
		else {
			if (name.isEmpty()) {
				warning(AdminException.dropGroupNoOp());
				return XSBoolean.FALSE;
			}
			else if (name.length()==0) {
				error(AdminException.zeroLengthGroupName());
				return XSBoolean.FALSE;
			}
			else {
				return (administrative.dropGroup(name.toString())) ? XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
		
	}
	
	/**
	 * Alter an existing access group
	 * 
	 * @param name					the (new) name of the group to be altered
	 * @param comment				the user comment (if any). empty signifies no user comment
	 * @return						true if group was successfully altered, false otherwise
	 * 
	 * @throws TLException
	 */
	public static XSBoolean alterGroup(XSString name, XSString comment) throws TLException {
		assert name != null: "AdminFacade::alterGroup(): name is null.";
		assert comment != null: "AdminFacade::alterGroup(): comment is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("alter-group"));
			return XSBoolean.FALSE;
		}
		else {
			if (name.isEmpty()) {
				warning(AdminException.alterGroupNoOp());
				return XSBoolean.FALSE;
			}
			else if (name.length()==0) {
				error(AdminException.zeroLengthGroupName());
				return XSBoolean.FALSE;
			}
			else {
				// In alterGroup, an empty comment passed as null means "no comment", as the
				// javadoc states. It does not mean "leave the comment unchanged".
				return (administrative.alterGroup(name.toString(), comment.isEmpty() ? null : comment.toString()))
				? XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
		
	}

	/**
	 * Describe an existing group
	 * @param group 				the group to describe
	 * @return		 				an InputSequence representing a single authority element of an access-control-list,
	 * 								 if the group exists, empty sequence otherwise.
	 * 
	 * @throws TLException
	 */
	public final static InputSequence listGroup(XSString group) throws TLException {
		assert group != null: "AdminFacade::listGroup(): group is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("list-group"));
			return EmptySequence.getInstance();
		}
		else {
			// An empty group name returns the empty sequence directly. It is not treated as an
			// error, and no warning is logged.
			return group.isEmpty() ? EmptySequence.getInstance() :
				administrative.listGroup(DynamicContext.getInstance(), group.toString());
		}
	}

	/**
	 * Create a database
	 * 
	 * @param name					the name of the database to create
	 * @param description			the description of the database (optional, or empty sequence)
	 * @return 						the name of the database that was created
	 * @throws TLException
	 */
	public static InputSequence createDatabase(XSString name, XSString description) throws TLException {
		assert name != null: "AdminFacade::createDatabase(): name is null.";
		assert description != null: "AdminFacade::createDatabase(): description is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("create-database"));
			return EmptySequence.getInstance();
		}
		else {
			// An empty name gives a warning, a zero-length name gives an error, and only a real
			// name reaches the implementation.
			if (name.isEmpty()) {
				warning(AdminException.createDatabaseNoOp());
				return EmptySequence.getInstance();
			}
			else if (name.length()==0) {
				error(AdminException.zeroLengthDatabaseName());
				return EmptySequence.getInstance();
			}
			else {
				return administrative.createDatabase(name.toString(), description.isEmpty() ? null : description.toString());
			}
		}
	}
	
	/**
	 * Remove an existing database (the empty database may not be removed)
	 *  
	 * @param name					the name of the database to remove
	 * @return 					true if database was successfully deleted, false otherwise
	 * 
	 * @throws TLException
	 */
	public static XSBoolean dropDatabase(XSString name) throws TLException {
		assert name != null: "AdminFacade::dropDatabase(): name is null.";
				
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("drop-database"));
			return XSBoolean.FALSE;
		}
		else {
			if (name.isEmpty()) {
				warning(AdminException.dropDatabaseNoOp());
				return XSBoolean.FALSE;
			}
			else if (name.length()==0) {
				error(AdminException.zeroLengthDatabaseName());
				return XSBoolean.FALSE;
			}
			else {
				return (administrative.dropDatabase(name.toString())) ? XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}

	/**
	 * Alter an existing database 
	 * 
	 * @param database					the name of the database to modify
	 * @param newName					the new name of the database to modify (or empty sequence)
	 * @param description				the new description of the database (or empty sequence)
	 * @return 							true if database was successfully altered, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean alterDatabase(XSString database, XSString newName, 
			XSString description) throws TLException {
		assert database != null: "AdminFacade::alterDatabase(): database is null.";
		assert newName != null: "AdminFacade::alterDatabase(): newName is null.";
		assert description != null: "AdminFacade::alterDatabase(): description is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("alter-database"));
			return XSBoolean.FALSE;
		}
		else {
			if (database.isEmpty()) {
				warning(AdminException.alterDatabaseNoOp());
				return XSBoolean.FALSE;
			}
			else if (database.length()==0) {
				error(AdminException.zeroLengthDatabaseName());
				return XSBoolean.FALSE;
			}
			else if (!newName.isEmpty() && newName.length()==0) {
				error(AdminException.zeroLengthDatabaseName());
				return XSBoolean.FALSE;
			}
			else {
				return (administrative.alterDatabase(database.toString(), newName.isEmpty() ? null : newName.toString(), 
						description.isEmpty() ? null : description.toString())) ?  XSBoolean.TRUE : XSBoolean.FALSE; 
			}
		}
	}
	
	/**
	 * Create a collection with configuration information given by an IntputSequence
	 * 
	 * @param dataSource			the name of the data source for the collection
	 * @param name					the name of the collection to create
	 * @param database				the database that the collection is to be placed in 
	 * @param description			the description of the collection (optional)
	 * @param configuration			any configuration information to be associated with this collection 
	 * 								(an empty sequence signifies no configuration information)
	 * @return						the name of the collection created
	 * @throws TLException
	 */
	public static InputSequence createCollection(XSString dataSource, XSString name,
			XSString database, XSString description, InputSequence configuration) throws TLException {
		assert dataSource != null: "AdminFacade::createCollection(): dataSource is null.";
		assert name != null: "AdminFacade::createCollection(): name is null.";
		assert database != null: "AdminFacade::createCollection(): database is null.";
		assert description != null: "AdminFacade::createCollection(): description is null.";
		assert configuration != null: "AdminFacade::createCollection(): configuration is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("create-collection"));
			return EmptySequence.getInstance();
		}
		else {
			// The configuration is serialized into a stream before the implementation is called.
			// If the sequence cannot be read, the collection is not created and the empty sequence
			// is returned.
			InputSequenceStream inputSequenceStream = new InputSequenceStream();
			try {
				inputSequenceStream.serialize(configuration);
			} catch (IOException e) {
				error(QueryIOException.streamError(e));
				return EmptySequence.getInstance();
			}
			// A stream that turns out empty after serialization is passed as null, meaning no
			// configuration. dataSource and description use the same empty-to-null rule, but name
			// and database are always passed as strings.
			return administrative.createCollection(dataSource.isEmpty() ? null : dataSource.toString(), 
					name.toString(), database.toString(), description.isEmpty() ? null : description.toString(), 
					inputSequenceStream.isEmpty() ? null : inputSequenceStream );
		}
	}
	
	/**
	 * Create a collection from a valid instance of an XML document
	 * 
	 * @param dataSource		the name of the data source for the collection
	 * @param name				the name of the collection to create
	 * @param database			the database that the collection is to be placed in
	 * @param description		a description for the new collection (optional or the empty sequence)
	 * @param configuration		any configuration information to be associated with this collection
	 * @param sample			a reference to a valid instance of an XML document
	 * @return 					the name of the collection that was created
	 * @throws TLException
	 */
	public static InputSequence createCollectionBasedOnXML(XSString dataSource, XSString name,
			XSString database, XSString description, InputSequence configuration, 
			InputSequence sample) throws TLException {
		assert dataSource != null: "AdminFacade::createCollectionBasedOnXML(): dataSource is null.";
		assert name != null: "AdminFacade::createCollectionBasedOnXML(): name is null.";	
		assert database != null: "AdminFacade::createCollectionBasedOnXML(): database is null.";
		assert description != null: "AdminFacade::createCollectionBaseOnXML(): description is null.";
		assert configuration != null: "AdminFacade::createCollectionBasedOnXML(): configuration is null.";
		assert sample != null: "AdminFacade::createCollectionBasedOnXML(): sample is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("create-collection"));
			return EmptySequence.getInstance();
		}
		else {
			// Both streams are filled before the call. A failure reading either one aborts the
			// creation, and a failure on the configuration means the sample is never read.
			InputSequenceStream inputStream = new InputSequenceStream();
			InputSequenceStream sampleStream = new InputSequenceStream();
			try {
				inputStream.serialize(configuration);
				sampleStream.serialize(sample);
			} catch (IOException e) {
				error(QueryIOException.streamError(e));
				return EmptySequence.getInstance();
			}
			
			return administrative.createCollectionBasedOnXML(dataSource.isEmpty() ? null : dataSource.toString(),
					name.toString(),  database.toString(), 
					description.isEmpty() ? null : description.toString(),
					inputStream.isEmpty() ? null : inputStream, 
					sampleStream.isEmpty() ? null : sampleStream );	
		}
	}
	
	/**
	 * Create a collection from a valid instance of an XMLSchema type definition
	 * 
	 * @param dataSource		the name of the data source for the collection
	 * @param name				the name of the collection to be created
	 * @param database			the database that the collection is to be placed in
	 * @param description		optional description of the collection to create (or empty sequence)
	 * @param configuration		any configuration information for this collection (or empty sequence)
	 * @param sample			a URI that points to a valid XMLSchema which defines a valid instance element
	 * @param rootElementName	a qualified name of the root element of any valid instance
	 * @return 					the name of the collection that was created
	 * @throws TLException
	 */
	public static InputSequence createCollectionBasedOnSchema(XSString dataSource, XSString name,
			XSString database, XSString description, InputSequence configuration,
			XSString sample, XSQName rootElementName) throws TLException {
		assert dataSource != null: "AdminFacade::createCollectionBasedOnSchema(): dataSource is null.";
		assert name != null: "AdminFacade::createCollectionBasedOnSchema(): name is null.";	
		assert database != null: "AdminFacade::createCollectionBasedOnSchema(): database is null.";
		assert description != null: "AdminFacade::createCollectionBasedOnSchema(): description is null.";
		assert configuration != null: "AdminFacade::createCollectionBasedOnSchema(): configuration is null.";
		assert sample != null: "AdminFacade::createCollectionBasedOnSchema(): sample is null.";
		assert rootElementName != null: "AdminFacade::createCollectionBasedOnSchema(): rootElementName is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("create-collection"));
			return EmptySequence.getInstance();
		}
		else {
			InputSequenceStream inputStream = new InputSequenceStream();
			try {
				inputStream.serialize(configuration);
			} catch (IOException e) {
				error(QueryIOException.streamError(e));
				return EmptySequence.getInstance();
			}
			// The XSQName is copied into a plain QName made of namespace URI and local name, which
			// is the form the implementation expects.
			QName rootElement = new QName(rootElementName.getNamespaceURI(), rootElementName.getLocalName());
			return administrative.createCollectionBasedOnSchema(dataSource.isEmpty() ? null :dataSource.toString(),
					name.toString(), database.toString(), description.isEmpty() ? null : description.toString(), 
					inputStream.isEmpty() ? null : inputStream, new URI(DynamicContext.getInstance(),sample).toString(),
					rootElement);
		}
	}
	
	/**
	 * Create a collection from a valid instance of an DTD definition
	 * 
	 * @param dataSource		the name of the data source for the collection
	 * @param name				the name of the collection to be created
	 * @param database			the database that the collection is to be placed in
	 * @param description		the description of the collection (or empty sequence)
	 * @param configuration		any configuration information for this collection (or empty sequence)
	 * @param sample			a URI that points to a valid DTD which defines a valid instance element
	 * @return 					the name of the collection that was created
	 * @throws TLException
	 */
	public static InputSequence createCollectionBasedOnDTD(XSString dataSource, XSString name,
			XSString database, XSString description, InputSequence configuration,
			XSString sample) throws TLException {
		assert dataSource != null: "AdminFacade::createCollectionBasedOnDTD(): dataSource is null.";
		assert name != null: "AdminFacade::createCollectionBasedOnDTD(): name is null.";	
		assert database != null: "AdminFacade::createCollectionBasedOnDTD(): database is null.";
		assert description != null: "AdminFacade::createCollectionBasedOnDTD(): description is null.";
		assert configuration != null: "AdminFacade::createCollectionBasedOnDTD(): configuration is null.";
		assert sample != null: "AdminFacade::createCollectionBasedOnDTD(): sample is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("create-collection"));
			return EmptySequence.getInstance();
		}
		else {
			InputSequenceStream inputStream = new InputSequenceStream();
			try {
				inputStream.serialize(configuration);
			} catch (IOException e) {
				error(QueryIOException.streamError(e));
				return EmptySequence.getInstance();
			}
			return administrative.createCollectionBasedOnDTD(dataSource.isEmpty() ? null : dataSource.toString(),
					name.toString(), database.toString(), 
					description.isEmpty() ? null : description.toString(), 
					inputStream.isEmpty() ? null : inputStream,
					new URI(DynamicContext.getInstance(), sample).toString());
		}
	}
	
	/**
	 * Drop an existing collection
	 * 
	 * @param collectionURI			the URI of the collection to drop
	 * @return						true if collection was successfully deleted, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean dropCollection(XSString collectionURI) throws TLException {
		assert collectionURI != null: "AdminFacade::dropCollection(): collectionURI is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("drop-collection"));
			return XSBoolean.FALSE;
		}
		else {
			// An empty collection URI only logs a warning. A zero-length one is an error. The
			// isEmpty() test must stay first so the two cases remain distinct.
			if (collectionURI.isEmpty()) {
				warning(AdminException.dropCollectionNoOp());
				return XSBoolean.FALSE;
			}
			else if (collectionURI.length()==0) {
				error(AdminException.zeroLengthCollectionName());
				return XSBoolean.FALSE;
			}
			else {
				// The URI is resolved against the dynamic context, so the implementation always
				// receives the resolved form rather than the raw argument.
				URI canonical = new URI(DynamicContext.getInstance(), collectionURI);
				return administrative.dropCollection(canonical.toString()) ? 
						XSBoolean.TRUE : XSBoolean.FALSE; 
			}
		}
	}
	
	/**
	 * Describe an existing collection
	 * 
	 * @param collectionURI			the URI of the collection to describe
	 * @return						an InputSequence describing the collection or the empty sequence if the collection URI is
	 * 								 invalid
	 * @throws TLException
	 */
	public static InputSequence describeCollection(XSString collectionURI) throws TLException {
		assert collectionURI != null: "AdminFacade::describeCollection(): collectionURI is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("describe-collection"));
			return EmptySequence.getInstance();
		}
		else {
			if (collectionURI.isEmpty()) {
				warning(AdminException.describeCollectionNoOp());
				return EmptySequence.getInstance();
			}
			else if (collectionURI.length()==0) {
				error(AdminException.zeroLengthCollectionName());
				return EmptySequence.getInstance();
			}
			else {
				// The same context instance supplies both the base for resolving the URI and the
				// virtual definition that the description is built from.
				DynamicContext dynamicContext = DynamicContext.getInstance();
				URI canonical = new URI(dynamicContext, collectionURI);
				return administrative.describeCollection(dynamicContext.getVirtualDefinition(), canonical.toString());
			}
		}
		
	}
	
	/**
	 * Modify an existing collection
	 * 
	 * @param collectionURI				the URI of the collection to be modified
	 * @param newName					the new name of the collection (or empty sequence)
	 * @param description				the description of the collection (or empty sequence)
	 * @param configuration				any configuration information to be associated with this collection
	 * 									 (an empty sequence signifies no configuration information). 
	 * @return 							true if collection was successfully altered, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean alterCollection(XSString collectionURI, XSString newName,
			XSString description, InputSequence configuration) throws TLException {
		assert collectionURI != null: "AdminFacade::alterCollection(): collectionURI is null.";
		assert newName != null: "AdminFacade::alterCollection(): newName is null.";
		assert description != null: "AdminFacade::alterCollection(): description is null.";
		assert configuration != null: "AdminFacade::alterCollection(): configuration is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("alter-collection"));
			return XSBoolean.FALSE;
		}
		else {
			if (collectionURI.isEmpty()) {
				warning(AdminException.alterCollectionNoOp());
				return XSBoolean.FALSE;
			}
			else if (collectionURI.length()==0) {
				error(AdminException.collectionURIInvalid(collectionURI.toString()));
				return XSBoolean.FALSE;
			}
			else if (!newName.isEmpty() && newName.length()==0) {
				error(AdminException.collectionURIInvalid(newName.toString()));
				return XSBoolean.FALSE;
			}
			else {
				// Serialization happens only after all argument checks have passed, so invalid
				// input never reads the configuration sequence.
				InputSequenceStream configurationStream = new InputSequenceStream();
				try {
					configurationStream.serialize(configuration);
				} 
				catch (IOException e) {
					error(QueryIOException.streamError(e));
					return XSBoolean.FALSE;
				}
				
				URI canonical = new URI(DynamicContext.getInstance(), collectionURI);
				return administrative.alterCollection(canonical.toString(), newName.isEmpty() ? null : newName.toString(), 
						description.isEmpty() ? null : description.toString(),
						configurationStream.isEmpty() ? null : configurationStream) ? 
					XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}
	
	/**
	 * Set an XMLSchema validation document of a collection
	 * 
	 * @param result				an externally provided object for use as a return value (to be filled in by implementation)
	 * @param collectionURI			the URI of the collection to be examined
	 * @param schema				the URI of the XMLSchema document to set
	 * @param validationVersion		the version of the document to set (or empty)
	 * @return						an integer giving the version of the validation document that was set
	 * @throws TLException
	 */
	public static XSInteger setValidationSchema(XSInteger result, XSString collectionURI, XSString schema, XSInteger validationVersion)
	throws TLException {
		// The caller supplies result and it is filled in place. Every path either attaches a value
		// to it, makes it empty or sets it to zero, and then returns the same object.
		assert result != null: "AdminFacade::setValidationSchema(): result is null.";
		assert collectionURI != null: "AdminFacade::setValidationSchema(): collectionURI is null.";
		assert schema != null: "AdminFacade::setValidationSchema(): validationDocument is null.";
		assert validationVersion != null: "AdminFacade::setValidationSchema(): validationVersion is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("set-validation-xsd"));
			result.makeEmpty();
		}
		else {
			if (collectionURI.isEmpty()) {
				warning(AdminException.setValidationXSDNoOp());
				// A missing collection URI produces zero rather than the empty sequence. A missing
				// administrative component or a zero-length URI produces the empty sequence.
				result.assumeZero();
			}
			else if (collectionURI.length()==0) {
				error(AdminException.collectionURIInvalid(collectionURI.toString()));
				result.makeEmpty();
			}
			else {
				URI canonical = new URI(DynamicContext.getInstance(), collectionURI);
				// An empty version is passed as null so the implementation can choose the version
				// itself. The integer value is boxed because null must be allowed.
				Integer valVersion = validationVersion.isEmpty() ? null : new Integer(validationVersion.getIntegerValue());
				
				String validationDocument = schema.isEmpty() ? null : schema.toString();
				
				// A null return from the implementation becomes the empty sequence instead of a
				// number.
				Integer returned = administrative.setValidationSchema(canonical.toString(), validationDocument, valVersion);
				
				if (returned!=null)
					result.attachInteger(returned.intValue());
				else result.makeEmpty();
			}
		}
		return result;
	}
	
	/**
	 * Set a DTD validation document of a collection
	 * 
	 * @param result				an externally provided object for use as a return value (to be filled in by implementation)
	 * @param collectionURI			the URI of the collection to be examined
	 * @param dtd					the URI of the DTD to set
	 * @param validationVersion		the version of the document to set (or empty)
	 * @return						an integer giving the version of the validation document that was set
	 * @throws TLException
	 */
	public static XSInteger setValidationDTD(XSInteger result, XSString collectionURI, XSString dtd, XSInteger validationVersion)
	throws TLException {
		assert result != null: "AdminFacade::setValidationDTD(): result is null.";
		assert collectionURI != null: "AdminFacade::setValidationDTD(): collectionURI is null.";
		assert dtd != null: "AdminFacade::setValidationDTD(): validationDocument is null.";
		assert validationVersion != null: "AdminFacade::setValidationDTD(): validationVersion is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("set-validation-dtd"));
			result.makeEmpty();
		}
		else {
			if (collectionURI.isEmpty()) {
				warning(AdminException.setValidationDTDNoOp());
				// This method follows the same result rules as setValidationSchema: zero for a
				// missing URI, and empty on any failure.
				result.assumeZero();
			}
			else if (collectionURI.length()==0) {
				error(AdminException.collectionURIInvalid(collectionURI.toString()));
				result.makeEmpty();
			}
			else {
				URI canonical = new URI(DynamicContext.getInstance(), collectionURI);
				Integer valVersion = validationVersion.isEmpty() ? null : new Integer(validationVersion.getIntegerValue());
				String validationDocument = dtd.isEmpty() ? null : dtd.toString();
				Integer returned = administrative.setValidationDTD(canonical.toString(), validationDocument, valVersion);
				if (returned != null) 
					result.attachInteger(returned.intValue());
				else result.makeEmpty();
			}
		}
		return result;
	}
	
	/**
	 * Remove one or all validation documents from a collection
	 * 
	 * @param collectionURI 	  	the URI to the collection to be modified
	 * @param validationVersion		the version of the document to remove (or empty)
	 * @return						true if validation documents were successfully removed
	 * @throws TLException
	 */
	public static XSBoolean removeValidationDocument(XSString collectionURI, XSInteger validationVersion) throws TLException {
		assert collectionURI != null: "AdminFacade::removeValidationDocument(): collectionURI is null.";
		assert validationVersion != null: "AdminFacade::removeValidationDocument(): validationVersion is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("remove-validation-document"));
			return XSBoolean.FALSE;
		}
		else {
			// An empty collection URI returns false without logging anything. The other validation
			// methods log a warning in this case.
			if (collectionURI.isEmpty()) {
				return XSBoolean.FALSE;
			}
			else {
				// An empty version is passed as null, which the javadoc describes as removing all
				// validation documents rather than one.
				Integer integer = validationVersion.isEmpty() ? null : new Integer(validationVersion.getIntegerValue());
				URI canonical = new URI(DynamicContext.getInstance(), collectionURI);
				return administrative.removeValidationDocument(canonical.toString(), integer) ?
						XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}

	/**
	 * Enable validation for a collection with the current validation document version(s)
	 * 
	 * @param collectionURI 		the collection to be modified
	 * @return						true if validation was successfully enabled, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean enableValidation(XSString collectionURI) throws TLException {
		assert collectionURI != null: "AdminFacade::enableValidation(): collectionURI is null";
			
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("enable-validation"));
			return XSBoolean.FALSE;
			
		}
		else {
			if (collectionURI.isEmpty()) {
				warning(AdminException.enableValidationNoOp());
				return XSBoolean.FALSE;
			}
			else if (collectionURI.length()==0) {
				error(AdminException.collectionURIInvalid(collectionURI.toString()));
				return XSBoolean.FALSE;
			}
			else {
				URI canonical = new URI(DynamicContext.getInstance(), collectionURI);
				return (administrative.enableValidation(canonical.toString())) ? XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}
	
	/**
	 * Disable validation for a collection
	 * 
	 * @param collectionURI 		the collection to be modified
	 * @return						true if validation was successfully disabled, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean disableValidation(XSString collectionURI) throws TLException {
		assert collectionURI != null: "AdminFacade::disableValidation(): collectionURI is null";
			
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("disable-validation"));
			return XSBoolean.FALSE;
			
		}
		else {
			if (collectionURI.isEmpty()) {
				warning(AdminException.disableValidationNoOp());
				return XSBoolean.FALSE;
			}
			else if (collectionURI.length()==0) {
				error(AdminException.collectionURIInvalid(collectionURI.toString()));
				return XSBoolean.FALSE;
			}
			else {
				URI canonical = new URI(DynamicContext.getInstance(), collectionURI);
				return (administrative.disableValidation(canonical.toString())) ? XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}

	/**
	 * Create a data source with the specified name and adapter which 
	 * is associated with the specified configuration information.
	 * 
	 * @param name				the name of the data source to create
	 * @param adapter			the URI of the adapter that is to be associated with this data source
	 * @param configuration  	information associated with this data source (an empty sequence signifies no configuration)
	 * @param description   	the description of the data source (optional, or empty sequence) 
	 * 
	 * @return					an InputSequence representing the new data source
	 * 
	 * @throws TLException
	 */
	public static InputSequence createDataSource(XSString name, XSString adapter, 
			InputSequence configuration, XSString description) throws TLException {
		assert name != null: "AdminFacade::createDataSource(): name is null.";
		assert adapter != null: "AdminFacade::createDataSource(): adapter is null.";
		assert configuration != null: "AdminFacade::createDataSource(): configuration is null.";
		assert description != null: "AdminFacade::createDataSource(): description is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("create-data-source"));
			return EmptySequence.getInstance();
		}
		else {
			// There is no isEmpty() test here, so an empty name and a zero-length name are handled
			// by the same length check.
			if (name.length()==0) {
				error(AdminException.dataSourceNameInvalid(name.toString()));
				return EmptySequence.getInstance();
			}
			else if (adapter.length()==0) {
				error(AdminException.adapterURIInvalid(adapter.toString()));
				return EmptySequence.getInstance();
			}
			else {
				// The configuration is serialized only after the name and adapter have been
				// checked.
				InputSequenceStream inputStream = new InputSequenceStream();
				try {
					inputStream.serialize(configuration);
				} 
				catch (IOException e) {
					error(QueryIOException.streamError(e));
					return EmptySequence.getInstance();
				}
				return administrative.createDataSource(name.toString(), adapter.toString(), 
						inputStream.isEmpty() ? null : inputStream, 
								   description.isEmpty() ? null : description.toString());
			}
		}
	}
	
	/**
	 * Replace old configuration information with new configuration information for a given
	 * data source
	 * 
	 * @param namespaceURI				the namespace URI of the data source to be modified
	 * @param localName					the local name of the data source to be modified
	 * @param configuration 			new configuration information for this data source (or empty sequence)
	 * @param description				the description of the data source (or empty sequence)
	 * @return					true if data source was successfully modified, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean alterDataSource(XSString namespaceURI, XSString localName, InputSequence configuration,
	XSString description) throws TLException {
		assert namespaceURI != null: "AdminFacade::alterDataSource(): namespaceURI is null.";
		assert localName != null: "AdminFacade::alterDataSource(): localName is null.";
		assert configuration != null: "AdminFacade::alterDataSource(): configuration is null.";
				
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("alter-data-source"));
			return XSBoolean.FALSE;
		}
		else {
			// The namespace URI and local name together form the data source's QName. Either one
			// being zero-length is rejected before any configuration is read.
			if (namespaceURI.length()==0) {
				error(AdminException.adapterURIInvalid(namespaceURI.toString()));
				return XSBoolean.FALSE;
			}
			else if (localName.length()==0) {
				error(AdminException.dataSourceNameInvalid(localName.toString()));
				return XSBoolean.FALSE;
			}
			else {
				InputSequenceStream inputStream = new InputSequenceStream();
				try {
					inputStream.serialize(configuration);
				} 
				catch (IOException e) {
					error(QueryIOException.streamError(e));
					// The data source is left unchanged if the configuration cannot be read.
					return XSBoolean.FALSE;   // unable to read the input sequence
				}
				// The QName is built directly from the two XSString arguments.
				QName dataSourceName = new QName(namespaceURI, localName);
				return administrative.alterDataSource(dataSourceName, 
						inputStream.isEmpty() ? null : inputStream, 
						description.isEmpty() ? null : description.toString()) ? 
					XSBoolean.TRUE : XSBoolean.FALSE;
			} 
		}
	}
	
	/**
	 * Modify the logging parameters for a data source
	 * 
	 * @param adapterName			the namespace URI of the adapter 
	 * @param dataSourceName		the local name of the data source
	 * @param isEnabled				is logging enabled
	 * @param loggingLevel			the level at which the data source should be logged
	 * @param location				location of the log files
	 * @param maxLogSize			maximum size of a logging file
	 * @param maxRollover			maximum number of log rollover files
	 * @return						true if the logging parameters were successfully modified, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean alterDataSourceLogging(XSString adapterName, XSString dataSourceName, 
			XSBoolean isEnabled, XSString loggingLevel, XSString location, XSPositiveInteger maxLogSize,
			XSPositiveInteger maxRollover)
	throws TLException {
		assert dataSourceName != null: "AdminFacade::alterDataSourceLogging(): dataSourceName is null.";
		assert adapterName != null: "AdminFacade::alterDataSourceLogging(): adapterName is null.";
		assert isEnabled != null: "AdminFacade::alterDataSourceLogging(): isEnabled is null.";
		assert loggingLevel != null: "AdminFacade::alterDataSourceLogging(): loggingLevel is null.";
		assert location != null: "AdminFacade::alterDataSourceLogging(): location is null.";
		assert maxLogSize != null: "AdminFacade::alterDataSourceLogging(): maxLogSize is null.";	
		assert maxRollover != null: "AdminFacade::alterDataSourceLogging(): max is null.";	
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("alter-data-source-logging"));
			return XSBoolean.FALSE;
		}
		else {
			if (adapterName.length()==0) {
				error(AdminException.adapterURIInvalid(adapterName.toString()));
				return XSBoolean.FALSE;
			}
			else if (dataSourceName.length()==0) {
				error(AdminException.dataSourceNameInvalid(dataSourceName.toString()));
				return XSBoolean.FALSE;
			}
			else {
				QName name = new QName(adapterName, dataSourceName);
				// isEnabled is read directly and is never treated as optional. The level,
				// location, size and rollover arguments become null when they are empty.
				return administrative.alterDataSourceLogging( name, isEnabled.getBooleanValue(),
					loggingLevel.isEmpty() ? null : loggingLevel.toString(), 
					location.isEmpty() ? null : location.toString(), 
					maxLogSize.isEmpty() ? null : new Integer(maxLogSize.getIntegerValue()),
					maxRollover.isEmpty() ? null : new Integer(maxRollover.getIntegerValue())) ? XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}
	/**
	 * Remove a data source
	 * 
	 * @param namespaceURI			the namespace URI of the data source to remove
	 * @param localName				the local name of the data source to remove
	 * @return						true if data source was successfully deleted, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean dropDataSource(XSString namespaceURI, XSString localName) throws TLException {
		assert namespaceURI != null: "AdminFacade::dropDataSource(): namespaceURI is null.";
		assert localName != null: "AdminFacade::dropDataSource(): localName is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("drop-data-source"));
			return XSBoolean.FALSE;
		}
		else {
			if (namespaceURI.length()==0) {
				error(AdminException.adapterURIInvalid(namespaceURI.toString()));
				return XSBoolean.FALSE;
			}
			else if (localName.length()==0) {
				error(AdminException.dataSourceNameInvalid(localName.toString()));
				return XSBoolean.FALSE;
			}
			else {
				// The data source is identified by its full QName, so namespace and local name
				// must both be non-zero-length.
				QName dataSourceName = new QName(namespaceURI, localName);
				return administrative.dropDataSource(dataSourceName) ? XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}
	
	/**
	 * Create a unique path alias
	 * 
	 * @param alias					the name of an alias
	 * @param path					the path that is to be associated with this unique alias
	 * @return 						an InputSequence associated with the newly created path alias
	 * @throws TLException
	 */
	public static InputSequence createPathAlias(XSString alias, XSString path) throws TLException {
		assert alias != null: "AdminFacade::createPathAlias(): alias is null.";
		assert path != null: "AdminFacade::createPathAlias(): path is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("create-path-alias"));
			return EmptySequence.getInstance();
		}
		else {
			// alias and path are passed straight through with no empty checks. Any validation is
			// left to the implementation.
			return administrative.createPathAlias(alias.toString(), path.toString());
		}
	}
	
	/**
	 * Alter the path of unique alias
	 * 
	 * @param alias					the name of an existing alias
	 * @param path					the path that is to be associated with this unique alias
	 * @return 						true if alias was successfully modified, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean alterPathAlias(XSString alias, XSString path) throws TLException {
		assert alias != null: "AdminFacade::alterPathAlias(): alias is null.";
		assert path != null: "AdminFacade::alterPathAlias(): path is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("alter-path-alias"));
			return XSBoolean.FALSE;
		}
		else {
			return (administrative.alterPathAlias(alias.toString(), path.toString())) ?
					XSBoolean.TRUE : XSBoolean.FALSE;
		}
	}
	
	/**
	 * Drop a path alias
	 * 
	 * @param path					the path that is to have its associated alias deleted
	 * @return						true if alias was successfully deleted
	 * @throws TLException
	 */
	public static XSBoolean dropPathAlias(XSString path) throws TLException {
		assert path != null: "AdminFacade::deletePathAlias(): path is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("drop-path-alias"));
			return XSBoolean.FALSE;
		}
		else {
			return (administrative.dropPathAlias(path.toString())) ? XSBoolean.TRUE : XSBoolean.FALSE;
		} 
	}
	
	/**
	 * Deploy an adapter
	 * @param uri					the unique adapter URI that is to be deployed
	 * @param bytes					an InputSequence representing the byte code that is to be deployed or the 
	 * 								 empty sequence if the adapter URI identifies an existing deployed URI
	 * 
	 * @return						true if adapter was successfully deployed, false otherwise
	 * 
	 * @throws TLException
	 */
	public static XSBoolean deployAdapter(XSString uri, InputSequence bytes) throws TLException {
		assert uri != null: "AdminFacade::deployAdapter(): uri is null.";
		assert bytes != null: "AdminFacade::deployAdapter(): bytes is null.";

		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("deploy-adapter"));
			return XSBoolean.FALSE;
		}
		else {
			// Only a zero-length URI is rejected here. An empty byte sequence is allowed, and it
			// becomes null below.
			if (uri.length()==0) {
				error(AdminException.adapterNameInvalid(uri.toString()));
				return XSBoolean.FALSE;
			}
			else {
				InputSequenceStream classStream = new InputSequenceStream();
				try {
					classStream.serialize(bytes);
				} 
				catch (IOException e) {
					error(QueryIOException.streamError(e));
					return XSBoolean.FALSE;
				}
				// A null class stream means the URI names an adapter that is already deployed, so
				// nothing new is uploaded.
				return administrative.deployAdapter(uri.toString(), classStream.isEmpty() ? null : classStream) ?
						XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}
	
	/**
	 * Undeploy an adapter
	 * @param uri					the unique URI adapter that is to be undeployed
	 * @return						true if adapter was successfully undeployed, false otherwise
	 * 
	 * @throws TLException
	 */
	public static XSBoolean undeployAdapter(XSString uri) throws TLException {
		assert uri != null: "AdminFacade::undeployAdapter(): uri is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("undeploy-adapter"));
			return XSBoolean.FALSE;
		}
		else {
			// An empty URI returns false with no warning.
			if (uri.isEmpty()) {
				return XSBoolean.FALSE;
			}
			else {
				return administrative.undeployAdapter(uri.toString()) ? XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}
	
	/**
	 * Modify a server property
	 * 
	 * @param property				a qualified name representing a single property
	 * @param value					the new value for the property
	 * @return						true if the server property was successfully modified, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean alterServerProperty(XSQName property, XSAnySimpleType value) throws TLException {
		assert property != null: "AdminFacade::alterServerProperty(): property is null.";
		assert value != null: "AdminFacade::alterServerProperty(): value is null.";

		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("alter-server"));
			return XSBoolean.FALSE;
		}
		else {
			// An empty property name returns false silently. The value is passed through
			// toString() whatever its simple type.
			if (property.isEmpty()) return XSBoolean.FALSE;
			else return (administrative.alterServerProperty(property.toString(), value.toString())) ? XSBoolean.TRUE : XSBoolean.FALSE;
		}
	}
	
	/**
	 * Abort a transaction 
	 * @param id 				a valid string representation of a transaction Id that is to be aborted
	 * @return					true if transaction was successfully aborted, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean abortTransaction(XSString id) throws TLException { 
		assert id != null: "AdminFacade::abortTransaction(): transactionId is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("abort-transaction"));
			return XSBoolean.FALSE;
		}
		else {
			
			// Only an empty id is a no-op. Any other string, including a zero-length one, goes to
			// the implementation.
			if (id.isEmpty()) {
				warning(AdminException.abortTransactionNoOp());
				return XSBoolean.FALSE;
			}
			else {  
				return (administrative.abortTransaction(id.toString())) ? XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}

	/**
	 * Grant permission at a given URI and path to groups
	 * 
	 * @param uri					a string denoting the Xindice URI
	 * @param permissions			a sequence of strings representing permissions that are to be granted to groups
	 * @param groups				a sequence of strings representing the groups that are to be associated with a permission
	 * @return						true if permissions were successfully granted to groups, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean grantPermission(XSString uri, InputSequence permissions, InputSequence groups)
	throws TLException {
		assert uri != null: "AdminFacade::grantPermission(): uri is null.";
		assert permissions != null: "AdminFacade::grantPermission(): permissions is null.";
		assert groups != null: "AdminFacade::grantPermission(): groups is null.";

		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("grant-permission"));
			return XSBoolean.FALSE;
		}
		else {
			String[] accPermissions = accumulate(permissions); 
			String[] accGroups = accumulate(groups);
			// Both sequences are accumulated before uri is tested, so they are consumed even when
			// the call turns out to be a no-op. Any one missing part (uri, permissions or groups)
			// makes the whole grant a warning that nothing was done.
			if (uri.isEmpty() || (accPermissions.length == 0) || (accGroups.length == 0)) {
				warning(AdminException.grantPermissionNoOp());
				return XSBoolean.FALSE;
			}
			else return (administrative.grantPermission(uri.toString(), accPermissions, accGroups)) ?  
					XSBoolean.TRUE : XSBoolean.FALSE;
		}
	}
	
	/**
	 * Revoke permissions at a given URI and path from groups
	 * 
	 * @param uri					a string denoting the Xindice URI
	 * @param permissions			a sequence of strings representing permissions that are to be revoked from groups
	 * @param groups				a sequence of strings representing the groups that are to be associated with a permission
	 * @return						true if permissions were successfully revoked to groups, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean revokePermission(XSString uri, InputSequence permissions, InputSequence groups)
	throws TLException {
		assert uri != null: "AdminFacade::revokePermission(): uri is null.";
		assert permissions != null: "AdminFacade::revokePermission(): permissions is null.";
		assert groups != null: "AdminFacade::revokePermission(): groups is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("revoke-permission"));
			return XSBoolean.FALSE;
		}
		else {
			String[] accPermissions = accumulate(permissions);
			String[] accGroups = accumulate(groups);
			// The no-op rule matches grantPermission: an empty uri, or zero accumulated
			// permissions or groups, does nothing and returns false.
			if (uri.isEmpty() || (accPermissions.length == 0) || (accGroups.length == 0)) {
				warning(AdminException.revokePermissionNoOp());
				return XSBoolean.FALSE;
			} else {
				return (administrative.revokePermission(uri.toString(), accPermissions, accGroups)) ?
						XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}
	
	/**
	 * Set a new permission of a group at a URI and path
	 * 
	 * @param uri					a string that represents a URI for Xindice management
	 * @param permissions			a sequence of strings that represent permissions to be granted to a group
	 * @param group					the group that is to be associated with a permission
	 * @return						true if permissions were successfully set to groups, false otherwise
	 * 
	 * @throws TLException
	 */
	public static XSBoolean setPermission(XSString uri, InputSequence permissions, XSString group)
	throws TLException {
		assert uri != null: "AdminFacade::setPermission(): uri is null.";
		assert permissions != null: "AdminFacade::setPermission(): permissions is null.";
		assert group != null: "AdminFacade::setPermission(): group is null.";

		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("revoke-permission"));
			return XSBoolean.FALSE;
		}
		else {
			String[] accPermissions = accumulate(permissions);
			// Unlike grant and revoke, an empty permissions list is not a no-op here. It is handed
			// to the implementation as a zero-length array, so a group can be set to hold no
			// permissions at all.
			if (uri.isEmpty() || group.isEmpty()) {
				warning(AdminException.setPermissionNoOp());
				return XSBoolean.FALSE;
			} else {
				// The group name is a single string, not a sequence, so only one group's
				// permissions are replaced per call.
				return (administrative.setPermission(uri.toString(), accPermissions, group.toString())) ?
						XSBoolean.TRUE : XSBoolean.FALSE;
			}
		}
	}
	
	/**
	 * Modify the server configuration
	 * 
	 * @param configuration			an InputSequence representing the new server configuration information 
	 * @return						true if server configuration information was successfully updated,
	 * 								false otherwise
	 * @throws TLException
	 */
	public static XSBoolean setServerConfiguration(InputSequence configuration) throws TLException {
		assert configuration != null: "AdminFacade::setServerConfiguration(): configuration is null.";
		
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("set-server-configuration"));
			return XSBoolean.FALSE;
		}
		else {
			// The server configuration is serialized in full before the call. A read failure
			// leaves the configuration untouched and returns false.
			InputSequenceStream inputStream = new InputSequenceStream();
			try {
				inputStream.serialize(configuration);
			} catch (IOException e) {
				error(QueryIOException.streamError(e));
				return XSBoolean.FALSE;
			}
			// An empty configuration stream is passed as null.
			return administrative.setServerConfiguration(inputStream.isEmpty() ? null : inputStream) ?
			 		XSBoolean.TRUE : XSBoolean.FALSE;
		}
		
	}
	
	/**
	 * Clear one or more log files
	 * @param name					name of the log to be cleared
	 * @return						true if the logs were successfully cleared, false otherwise
	 * @throws TLException
	 */
	public static XSBoolean clearLog(XSString name) throws TLException {
		Administrative administrative = getAdministrative();
		if (administrative == null) {
			error(AdminException.noAdministrative("clear-log"));
			return XSBoolean.FALSE;
		}
		else {
			// name is not checked for emptiness. Whether all logs or one log is cleared is decided
			// entirely by the implementation.
			return (administrative.clearLog(name.toString())) ? XSBoolean.TRUE : XSBoolean.FALSE;
		}
	}
	
	/**
	 * Log a warning
	 * 
	 * @param warning	the TLException to log
	 * 
	 * @throws TLException
	 */
	protected static void warning(TLException warning) throws TLException {
		 // warning, error and fatal differ only in the level they pass to DynamicUtility.log.
		 // Because logging is declared to throw TLException, a logged problem may end the call
		 // before the return statement that follows it.
		 DynamicUtility.log(4, warning);
	}
	
	/**
	 * Log an error
	 * 
	 * @param error	the TLException to log
	 * 
	 * @throws TLException
	 */
	protected static void error(TLException error) throws TLException {
		DynamicUtility.log(2, error);
	}
	
	/**
	 * Log a fatal error
	 * 
	 * @param fatal	the TLException to log
	 * 
	 * @throws TLException
	 */
	protected static void fatal(TLException fatal) throws TLException {
		DynamicUtility.log(1, fatal);
	}
	
	/**
	 * Get the administrative component in effect for this query
	 * 
	 * @return	the administrative component in effect for this query
	 * 
	 * @throws TLException
	 */
	private static final Administrative getAdministrative() throws TLException {
		// The administrative component is chosen afresh on every call. Whenever the TEST_MODE
		// option is set to any non-null value, the stub is used and the context's own component is
		// ignored. So a query run in test mode never reaches the real back end, even if the
		// context has one.
		DynamicContext dynamicContext = DynamicContext.getInstance();
		return 
			(dynamicContext.getOption(XQueryOptions.TEST_MODE) != null)
			? AdministrativeStub.getInstance()
			: dynamicContext.getAdministrative();	
	}		

	/**
	 * Turn an InputSequence into an array of Strings, each element of which represents 
	 * a String representation of the sequence
	 * 
	 * @param inputSequence			the sequence to convert to a string array
	 * 
	 * @return						a String array corresponding to the input sequence
	 * 								or an empty array if the input sequence is null
	 * 
	 * @throws TLException 
	 * 
	 */
	public static String[] accumulate(InputSequence inputSequence) throws TLException {
		String []results;
		
		// A null sequence becomes an empty array, so callers can always check the result's length
		// instead of testing for null.
		if (inputSequence != null) {
			// assume input sequence is of character values; if not an error will be
			// raised at runtime
			Vector vector = new Vector();
			// accumulate the sequence 
			do {
				// This is a do/while, so the current item is read before next() is first called.
				// The sequence must already be positioned on its first item. Calling next() first
				// would silently drop that item.
				TypedValue typedValue = inputSequence.getTypedValue();
				// Empty items are skipped rather than kept as empty strings. For example, the
				// sequence ("a", (), "b") becomes the array {"a", "b"}, and a sequence holding
				// only () becomes a zero-length array.
				if (!typedValue.isEmpty()) {
					// Every non-empty item must be a CharSequence. A numeric or node item fails
					// here with a ClassCastException instead of a query error.
					vector.add( ((CharSequence)typedValue).toString() );
				}
			} while (inputSequence.next());
			// turn the results over to the implementation
			results = new String[vector.size()];
			// The sequence has been advanced to its end and is not rewound. A sequence passed here
			// cannot be read a second time by the caller.
			vector.copyInto(results);
		} else {
			results = new String[0];
		}		
		
		return results;
	}

	/*
	 * Return the Class object for a given class name
	 */
	static Class classForName(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException is rethrown as an Error, so callers need no
			// try/catch. A missing class still stops execution, though, and the message is kept.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
    
}
