/*
 * Declares the administrative operations of the query engine. Fixed admin URIs name server
 * resources such as sessions, users, groups, collections and data sources. QNames in the tig
 * namespace name the query-language functions for users, collections, databases, groups, sessions
 * and the log, and the methods carry out the matching work. Users, groups and sessions can also be
 * read as Queriable views. Every create method returns an InputSequence, while most alter, drop
 * and permission calls return a boolean. The QNames cover fewer operations than the methods: data
 * sources, path aliases, adapters, validation and permissions have methods here but no function
 * name.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;

import java.io.InputStream;

public interface Administrative
{
    /**
     * Each admin URI shares one scheme prefix and differs only in its resource name. They are
     * CharArrayReference values, the same type that ExecutionContext.getQueriable and
     * QueryRuntime.getQueriable accept for a URI.
     */
    public static final CharArrayReference SESSIONS_URI = new CharString("admin://sessions");
    public static final CharArrayReference USERS_URI = new CharString("admin://users");
    public static final CharArrayReference GROUPS_URI = new CharString("admin://groups");
    public static final CharArrayReference COLLECTIONS_URI =
            new CharString("admin://collections");
    public static final CharArrayReference DATA_SOURCES_URI =
            new CharString("admin://data-sources");
    public static final CharArrayReference ADAPTERS_URI =
            new CharString("admin://adapters");
    public static final CharArrayReference PATH_ALIASES_URI =
            new CharString("admin://path-aliases");
    public static final CharArrayReference DATABASES_URI = 
            new CharString("admin://databases");
    public static final CharArrayReference TRANSACTIONS_URI =
            new CharString("admin://transactions");
    /**
     * PROCEDURES_URI sits beneath the COLLECTIONS_URI path rather than at the top level like the
     * other admin URIs, so procedures are addressed as one named entry under collections.
     */
    public static final CharArrayReference PROCEDURES_URI = 
            new CharString("admin://collections/xquerystoredprocedure");
    public static final CharArrayReference SERVER_CONFIG_URI = 
            new CharString("admin://server-configuration");
            
        
    // The query language user functions
    public static final QName TIG_CREATE_USER =
        new QName(Namespaces.TIG_URI, new CharString("create-user"));
    /**
     * Each function QName pairs Namespaces.TIG_URI with a hyphenated local name. This user group
     * lines up with createUser, alterUser, dropUser, addGroupsToUser and removeGroupsFromUser
     * below.
     */
    public static final QName TIG_ALTER_USER =
        new QName(Namespaces.TIG_URI, new CharString("alter-user"));
    public static final QName TIG_DROP_USER =
        new QName(Namespaces.TIG_URI, new CharString("drop-user"));
    public static final QName TIG_ADD_GROUPS_TO_USER =
        new QName(Namespaces.TIG_URI, new CharString("add-groups-to-user"));
    public static final QName TIG_REMOVE_GROUPS_FROM_USER =
        new QName(Namespaces.TIG_URI, new CharString("remove-groups-from-user"));

    // The query language collection functions
    public static final QName TIG_CREATE_COLLECTION =
        new QName(Namespaces.TIG_URI, new CharString("create-collection"));
    public static final QName TIG_ALTER_COLLECTION =
        new QName(Namespaces.TIG_URI, new CharString("alter-collection"));
    public static final QName TIG_DROP_COLLECTION =
        new QName(Namespaces.TIG_URI, new CharString("drop-collection"));

    // The query language database functions
    public static final QName TIG_CREATE_DATABASE =
        new QName(Namespaces.TIG_URI, new CharString("create-database"));
    public static final QName TIG_ALTER_DATABASE =
        new QName(Namespaces.TIG_URI, new CharString("alter-database"));
    public static final QName TIG_DROP_DATABASE =
        new QName(Namespaces.TIG_URI, new CharString("drop-database"));
    
    // The query language group functions
    public static final QName TIG_CREATE_GROUP =
        new QName(Namespaces.TIG_URI, new CharString("create-group"));
    public static final QName TIG_ALTER_GROUP =
        new QName(Namespaces.TIG_URI, new CharString("alter-group"));
    public static final QName TIG_DROP_GROUP =
        new QName(Namespaces.TIG_URI, new CharString("drop-group"));

    // The query language session functions
    public static final QName TIG_KILL_ALL_SESSIONS =
        new QName(Namespaces.TIG_URI, new CharString("kill-all-sessions"));
    /**
     * The session names pair with killSession and killAllSessions; no method in this interface
     * shares the list-active-sessions name.
     */
    public static final QName TIG_KILL_SESSION =
        new QName(Namespaces.TIG_URI, new CharString("kill-session"));
    public static final QName TIG_LIST_ACTIVE_SESSIONS =
        new QName(Namespaces.TIG_URI, new CharString("list-active-sessions"));
    
    // The query language log functions
    public static final QName TIG_CLEAR_LOG =
        new QName(Namespaces.TIG_URI, new CharString("clear-log"));

    public Queriable getSessionsQueriable() throws TLException;
    public boolean killSession(String sessionId) throws TLException;
    public boolean killAllSessions() throws TLException;
    /**
     * getUsersQueriable and getGroupsQueriable take just a name and return a Queriable. listUser
     * and listGroup also take the QueryRuntime and return an InputSequence instead.
     */
    public Queriable getUsersQueriable(String user) throws TLException;
    public InputSequence listUser(QueryRuntime runtime, String user) throws TLException;
    /**
     * createUser receives the whole account at once, including its initial groups as an array.
     * Later group changes go through addGroupsToUser and removeGroupsFromUser, which take the same
     * String[] form.
     */
    public InputSequence createUser(String user, String name, String password,
        String defaultDatabase, boolean isLocked, String locale, String[] groups) throws TLException;
    /**
     * isLocked is a boxed Boolean here but a primitive in createUser, so a null value can be passed
     * through when altering.
     */
    public boolean alterUser(String user, String name, String password, String defaultDatabase, 
        Boolean isLocked, String locale) throws TLException;
    public boolean dropUser(String user) throws TLException;
    public boolean addGroupsToUser(String user, String[] groups) throws TLException;
    public boolean removeGroupsFromUser(String user, String[] groups) throws TLException;
    public Queriable getGroupsQueriable(String group) throws TLException;
    public InputSequence createGroup(String group, String description)
        throws TLException;
    public boolean dropGroup(String group) throws TLException;
    public boolean alterGroup(String group, String description) throws TLException;
    public InputSequence listGroup(QueryRuntime runtime, String group) throws TLException;
    /**
     * Database, group and path-alias calls share one shape: create returns an InputSequence, while
     * alter and drop take the same key and return a boolean.
     */
    public InputSequence createDatabase(String database, String description)
        throws TLException;
    public boolean dropDatabase(String database) throws TLException;
    /**
     * Only alterDatabase takes a newName; createDatabase accepts just a name and a description.
     */
    public boolean alterDatabase(String database, String newName, String description)
        throws TLException;
    /**
     * The four collection-creation methods share the leading dataSource, collection, database,
     * description and configuration arguments. They differ only in the extra input: an XML
     * InputStream, a schema URI with a root element QName, or a DTD URI.
     */
    public InputSequence createCollection(String dataSource, String collection,
        String database, String description, InputStream configuration) throws TLException;
    public InputSequence createCollectionBasedOnXML(String dataSource, 
        String collection, String database, String description, InputStream configuration, 
        InputStream xml) throws TLException;
    public InputSequence createCollectionBasedOnSchema(String dataSource, 
        String collection, String database, String description, InputStream configuration, 
        String uri, QName rootName) throws TLException;
    public InputSequence createCollectionBasedOnDTD(String dataSource, 
        String collection, String database, String description, InputStream configuration, 
        String uri) throws TLException;
    public boolean dropCollection(String collection) throws TLException;
    /**
     * describeCollection needs a GenericSchemaDefinition as well as the collection name, unlike
     * the other collection calls, which take names, streams and strings only.
     */
    public InputSequence describeCollection(GenericSchemaDefinition definition, String collection) throws TLException;
    /**
     * alterCollection identifies the collection by name alone and has no data source or database
     * parameter, so neither can be changed through it.
     */
    public boolean alterCollection(String collection, String newName, String description,
        InputStream configuration) throws TLException;
    /**
     * version is a boxed Integer, so null can be passed through; the method also returns an Integer.
     */
    public Integer setValidationSchema(String collection, String uri, Integer version) throws TLException;
    /**
     * Both validation setters take a document URI and an optional boxed version and return an
     * Integer. removeValidationDocument takes its version in the same boxed form, and
     * enableValidation and disableValidation need only the collection name.
     */
    public Integer setValidationDTD(String collection, String uri, Integer version) throws TLException;
    public boolean removeValidationDocument(String collection, Integer version) throws TLException;
    public boolean enableValidation(String collection) throws TLException;
    public boolean disableValidation(String collection) throws TLException;
    /**
     * createDataSource names the data source and its adapter with Strings, but alterDataSource,
     * alterDataSourceLogging and dropDataSource identify it by QName. Callers holding a String
     * name must therefore build a QName first.
     */
    public InputSequence createDataSource(String name, String adapter, 
        InputStream configuration, String description) throws TLException;
    public boolean alterDataSource(QName name, InputStream configuration, 
        String description) throws TLException;
    /**
     * Here isEnabled is a boolean, while maxLogSize and maxRollover are boxed Integers that may
     * be null.
     */
    public boolean alterDataSourceLogging(QName name, boolean isEnabled, 
        String loggingLevel, String location, Integer maxLogSize, Integer maxRollover)
        throws TLException;
    public boolean dropDataSource(QName name) throws TLException;
    public InputSequence createPathAlias(String alias, String path) throws TLException;
    public boolean alterPathAlias(String alias, String path) throws TLException;
    public boolean dropPathAlias(String alias) throws TLException;
    /**
     * An adapter is deployed from an InputStream under a name and undeployed by that same name.
     */
    public boolean deployAdapter(String adapterName, InputStream inputStream) throws TLException;
    public boolean undeployAdapter(String adapterName) throws TLException;
    /**
     * alterServerProperty changes one keyword/value pair, whereas setServerConfiguration takes a
     * whole configuration as a stream.
     */
    public boolean alterServerProperty(String keyword, String value) throws TLException;
    public boolean abortTransaction(String transaction_id) throws TLException;    
    /**
     * The actions and groups arrays are taken as parallel inputs, whereas setPermission accepts
     * one group for all actions.
     */
    public boolean grantPermission(String resource, String[] actions, String[] groups) throws TLException;
    /**
     * revokePermission has exactly the parameter shape of grantPermission.
     */
    public boolean revokePermission(String resource,
        String[] actions, String[] groups) throws TLException;
    public boolean setPermission(String resource, String[] actions, String group) throws TLException;
    public boolean setServerConfiguration(InputStream configuration) throws TLException;
    /**
     * clearLog is the method behind TIG_CLEAR_LOG and selects the log by a String name.
     */
    public boolean clearLog(String log) throws TLException;
    /**
     * enterSystemMode and returnToUserMode take no arguments and return nothing, so any mode they
     * switch is held by the implementing object. Every other method here declares TLException;
     * these two do not.
     */
    public void enterSystemMode();
    public void returnToUserMode();
}
