/*
 * Answers the engine's administrative requests for a command-line run without keeping any state.
 * Most requests write one or more "[admin]:" lines to standard error and then report success with
 * true, an empty sequence or null. Because no field is kept, no call sees the effect of an earlier
 * one. createUser and createGroup are the only calls that return data. Both go through useCase,
 * which wraps the bib.xml use-case document from UseCaseProvider in a sequence typed by the schema
 * of the users or groups queriable, found through the current dynamic context.
 */
package com.drabenix.tools.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.test.UseCaseFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * This class specifies the interface support for administrative interface in
 * the simple XQuery engine at the command line.
 */
public class CommandLineAdministrative
    implements Administrative
{
    /**
     * Does nothing, so switching between system mode and user mode changes nothing in any later
     * call on this object.
     */
    public void enterSystemMode()
    {
    }


    public void returnToUserMode()
    {
    }


    /**
     * Returns null rather than a queriable, so a caller gets no session data from this object and
     * must handle null.
     */
    public Queriable getSessionsQueriable()
        throws TLException
    {
        return null;
    }


    public final boolean killSession(String argSessionId)
        throws TLException
    {
        // Only logs the id and returns true for any id, including one that names no session.
        System.err.println("[admin]: kill session " + argSessionId);
        return true;
    }


    public final boolean killAllSessions()
        throws TLException
    {
        System.err.println("[admin]: kill all sessions");
        return true;
    }


    /**
     * Returns null for every user id, null included.
     */
    public final Queriable getUsersQueriable(String argUserId)
    {
        return null;
    }


    /**
     * Ignores both the runtime and the pattern and returns the empty sequence, so a listing never
     * matches any user.
     */
    public InputSequence listUser(QueryRuntime runtime, String pattern)
        throws TLException
    {
        return EmptySequence.getInstance();
    }


    public Queriable getGroupsQueriable(String argGroupName)
        throws TLException
    {
        return null;
    }


    /**
     * Logs every argument except the password and the groups array, which is neither printed nor
     * read. It then returns the use-case document typed by the users schema, so a query over the
     * result sees that document rather than the new user.
     */
    public final InputSequence createUser(String argUserId,
                                   String argName,
                                   String argPassword,
                                   String argDefaultDatabase,
                                   boolean argIsLocked,
                                   String argLocaleName,
                                   String[] argGroups)
        throws TLException
    {
        // the password itself is never written out
        System.err.println("[admin]: create user ("
                    + argUserId + ","
                    + argName + ","
                    + "***" + ","
                    + argDefaultDatabase + ","
                    + argIsLocked + ","
                    + argLocaleName + ")"
        );

        // Needs a current DynamicContext whose query environment resolves USERS_URI; useCase casts
        // that queriable's schema definition.
        return useCase(Administrative.USERS_URI);
    }


    public final boolean alterUser(String argUserId,
                                   String argNewName,
                                   String argNewPassword,
                                   String argNewDefaultDatabase,
                                   Boolean argIsLocked,
                                   String argLocaleName)
        throws TLException
    {
        // Prints a header line and then one line for each non-null argument among those tested, so
        // altering only the name prints two lines and passing all nulls prints only the header.
        System.err.println("[admin]: altering user " + argUserId + " with");
        if (argNewName != null)
            System.err.println("[admin]: name = " + argNewName);
        if (argNewPassword != null)
            System.err.println("[admin]: password = ***");
        if (argIsLocked != null)
            System.err.println("[admin]: locked = " + argIsLocked);
        if (argLocaleName != null)
            System.err.println("[admin]: locale = " + argLocaleName);

        return true;
    }


    public final boolean dropUser(String argUserId)
        throws TLException
    {
        System.err.println("[admin]: drop user " + argUserId);
        return true;
    }


    /**
     * The groups array is never read, so null, empty and full arrays all produce the same single
     * line.
     */
    public final boolean addGroupsToUser(String argUserId, String[] argGroups)
        throws TLException
    {
        System.err.println("[admin]: add groups to user " + argUserId);

        return true;
    }


    public final boolean removeGroupsFromUser(String argUserId, String[] argGroups)
        throws TLException
    {
        System.err.println("[admin]: remove groups from user " + argUserId);

        return true;
    }


    public final InputSequence createGroup(
                                    String argGroupName, String argComment)
        throws TLException
    {
        System.err.println("[admin]: create group ("
                    + argGroupName + "," + argComment + ")"
        );

        // Returns the same use-case document that createUser returns, here typed by the groups
        // schema.
        return useCase(Administrative.GROUPS_URI);
    }


    public final boolean dropGroup(String argGroupName)
        throws TLException
    {
        System.err.println("[admin]: drop group " + argGroupName);
        return true;
    }


    /**
     * Logs nothing and returns false for every input, unlike the other alter methods here, which
     * return true.
     */
    public boolean alterGroup(String argGroupName, String argNewName)
        throws TLException
    {
        return false;
    }


    public InputSequence listGroup(QueryRuntime runtime, String pattern)
        throws TLException
    {
        return EmptySequence.getInstance();
    }


    /**
     * Logs only the name; the description is not used and the empty sequence is returned.
     */
    public InputSequence createDatabase(String name, String description)
        throws TLException
    {
        System.err.println("[admin]: create database " + name);
        return EmptySequence.getInstance();
    }


    public boolean dropDatabase(String name)
        throws TLException
    {
        System.err.println("[admin]: drop database " + name);
        return true;
    }


    public boolean alterDatabase(String database, String newName,
                                 String description)
        throws TLException
    {
        System.err.println("[admin]: alter database property"
            + " database = " + database
            + ", new name = " + newName
            + ", description = " + description
        ) ;
        return true ;
    }


    /**
     * The config stream is neither read nor closed; the log line only says that a stream was
     * given.
     */
    public InputSequence createCollection(String dataSource,
                                          String collection,
                                          String database,
                                          String description,
                                          InputStream config)
        throws TLException
    {
        System.err.println("[admin]: create collection " + collection
            + ", dataSource = " + dataSource
            + ", database = " + database
            + ", description = " + description
            + ", configuration is stream."
        );
        return EmptySequence.getInstance();
    }


    /**
     * Neither stream is read, and the description is passed in but not printed.
     */
    public InputSequence createCollectionBasedOnXML(String dataSource,
                                           String collection,
                                           String database,
                                           String description,
                                           InputStream config,
                                           InputStream xml)
        throws TLException
    {
        System.err.println("[admin]: create collection " + collection
            + ", dataSource = " + dataSource
            + ", database = " + database
            + ", configuration is stream, xml is stream."
        );
        return EmptySequence.getInstance();
    }


    public InputSequence createCollectionBasedOnSchema(String dataSource,
                                            String collection,
                                            String database,
                                            String description,
                                            InputStream config,
                                            String schema,
                                            QName rootName)
        throws TLException
    {
        // Unlike the other collection methods, this one calls sink, which reads config to its end.
        // The caller's stream is therefore spent after this call. A null config, or a read
        // failure, prints as null.
        System.err.println("[admin]: create collection " + collection
            + ", dataSource = " + dataSource
            + ", database = " + database
            + ", description = " + description
            + ", configuration = " + sink(config)
            + ", schema is " + schema
            + ", root is " + rootName
        );
        return EmptySequence.getInstance();
    }


    public InputSequence createCollectionBasedOnDTD(String dataSource,
                                          String collection,
                                          String database,
                                          String description,
                                          InputStream config,
                                          String dtd)
        throws TLException
    {
        System.err.println("[admin]: create collection " + collection
            + ", dataSource = " + dataSource
            + ", database = " + database
            + ",description = " + description
            + ", configuration is stream, dtd is " + dtd
        );
        return EmptySequence.getInstance();
    }


    public boolean dropCollection(String collection)
        throws TLException
    {
        System.err.println("[admin]: drop collection " + collection);
        return true;
    }


    /**
     * Ignores both arguments and returns the empty sequence, so every collection is described with
     * no content.
     */
    public InputSequence describeCollection(
        GenericSchemaDefinition schemaDefinition,
        String collection
    )
        throws TLException
    {
        return EmptySequence.getInstance();
    }

    public boolean alterCollection(String collection,
                                   String newName, String description,
                                   InputStream config)
        throws TLException
    {
        System.err.println("[admin]: alter collection "
            + collection
            + ", name = " + newName
            + ", description = " + description
        );
        return true;
    }


    /**
     * Logs the schema and the collection, ignores the version and returns null instead of a
     * version number.
     */
    public Integer setValidationSchema(String collectionURI,
                                    String schemaAssemblyURI,
                                    Integer version)
        throws TLException
    {
        System.err.println("[admin]: set schema " + schemaAssemblyURI + " for " + collectionURI);
        return null;
    }


    /**
     * As in setValidationSchema, the version argument is not used and null is returned.
     */
    public Integer setValidationDTD(String collectionURI,
                                    String dtdURI,
                                    Integer version)
        throws TLException
    {
        System.err.println("[admin]: set dtd " + dtdURI + " for " + collectionURI);
        return null;
    }


    public boolean removeValidationDocument(String collectionURI, Integer version)
        throws TLException
    {
        System.err.println("[admin]: remove-validation-document: collection = " + collectionURI + ", version = " + version);
        return true;
    }


    public boolean enableValidation(String collectionURI)
        throws TLException
    {
        System.err.println("[admin]: enable validation for " + collectionURI);
        return true;
    }


    public boolean disableValidation(String collectionURI)
        throws TLException
    {
        System.err.println("[admin]: disable validation for " + collectionURI);
        return true;
    }


    /**
     * Only the name and the type are logged; config and description are not read.
     */
    public InputSequence createDataSource(String name, String type,
                                   InputStream config,
                                   String description)
        throws TLException
    {
        System.err.println(
            "[admin]: create-data-source"
            + " name = " + name
            + ", adapter = " + type
        );

        return EmptySequence.getInstance();
    }


    /**
     * The QName is joined in by string concatenation, so its toString form is what appears in the
     * line.
     */
    public boolean alterDataSource(QName name,
                                   InputStream config,
                                   String description)
        throws TLException
    {
        System.err.println(
            "[admin]: alter-data-source"
            + " name = " + name
        );

        return true;
    }


    /**
     * The boxed maxLogSize and maxRollover may be null and then print as null.
     */
    public boolean alterDataSourceLogging(
                                   QName name,
                                   boolean isEnabled,
                                   String loggingLevel,
                                   String location,
                                   Integer maxLogSize,
                                   Integer maxRollover)
        throws TLException
    {
        System.err.println(
            "[admin]: alter-data-source-logging"
            + " name = " + name
            + ", isEnabled = " + isEnabled
            + ", logging-level = " + loggingLevel
            + ", location = " + location
            + ", maxLogSize = " + maxLogSize
            + ", max-rollover = " + maxRollover);

        return true;
    }


    public boolean dropDataSource(QName name)
        throws TLException
    {
        System.err.println(
            "[admin]: drop-data-source"
            + " name = " + name
        );

        return true;
    }


    public InputSequence createPathAlias(String alias, String path)
        throws TLException
    {
        System.err.println("[admin]: create-path-alias"
            + " alias = " + alias
            + ", path = " + path
        );

        return EmptySequence.getInstance();
    }


    public boolean alterPathAlias(String alias, String newPath)
        throws TLException
    {
        System.err.println("[admin]: alter-path-alias"
            + " alias = " + alias
            + ", path = " + newPath
        );

        return true;
    }


    public boolean dropPathAlias(String alias)
        throws TLException
    {
        System.err.println("[admin]: drop-path-alias path = " + alias);
        return true;
    }


    /**
     * The adapter class stream is not read; only the adapter name is logged.
     */
    public boolean deployAdapter(String adapterName, InputStream adapterClass)
        throws TLException
    {
        System.err.println(
            "[admin]: deploy-adapter"
            + " uri = " + adapterName
        );

        return true;
    }


    public boolean undeployAdapter(String adapterName)
        throws TLException
    {
        System.err.println(
            "[admin]: undeploy-adapter"
            + " uri = " + adapterName
        );

        return true;
    }


    public boolean alterServerProperty(String property, String value)
        throws TLException
    {
        System.err.println(
            "[admin]: alter-server-property"
            + " property = " + property
            + ", value = " + value
        );

        return true;
    }


    public boolean abortTransaction(String transactionId)
        throws TLException
    {
        System.err.println("[admin]: abort-transaction"
            + " transaction-id = " + transactionId
        );

        return true;
    }


    /**
     * Grants nothing, logs nothing and returns true for every input.
     */
    public boolean grantPermission(String resource, String[] actions, String[] groups)
        throws TLException
    {
        return true;
    }


    /**
     * Like grantPermission, this neither logs nor changes anything and returns true.
     */
    public boolean revokePermission(String resource, String[] actions, String[] groups)
        throws TLException
    {
        return true;
    }


    public boolean setPermission(String resource, String[] actions, String group)
        throws TLException
    {
        // actions must not be null, because Arrays.asList on a null array throws
        // NullPointerException before anything prints. The list form shows the actions as, for
        // example, [read, write].
        System.err.println("[admin]: set-permission resource = " + resource
            + ", actions = " + Arrays.asList(actions) + ", group = " + group);
        return true;
    }


    /**
     * Ignores the stream without reading it and returns true without logging.
     */
    public boolean setServerConfiguration(InputStream config)
        throws TLException
    {
        return true;
    }


    /**
     * Ignores the name and returns true without logging.
     */
    public boolean clearLog(String name)
        throws TLException
    {
        return true;
    }


    /**
     * Returns the bib.xml use-case document read through the schema of the queriable at uri, which
     * typed the call's result, so the steps over it take the nodes they name.
     */
    private static InputSequence useCase(CharArrayReference uri)
        throws TLException
    {
        DynamicContext context = DynamicContext.getInstance();

        // The queriable for uri is looked up through the current context's query environment, and
        // its schema definition is cast to GenericSchemaDefinition. A queriable whose schema is of
        // another type fails here with ClassCastException.
        return new ProxiedIOSequence(context, new UseCaseProvider(),
            (GenericSchemaDefinition) context.getQueryEnvironment().getQueriable(uri)
                .getQueriable().getSchemaDefinition());
    }


    /**
     * Writes the whole bib.xml use-case document in one provide call.
     */
    private static final class UseCaseProvider
        implements OutputSequenceProvider
    {
        /**
         * Always true; together with next returning false, the output comes from the provide call
         * rather than item by item.
         */
        public boolean isAggregated()
        {
            return true;
        }


        public boolean next(QueryRuntime runtime)
        {
            // Returns false on every call, so there is never a further item to step to.
            return false;
        }


        public void provide(QueryRuntime runtime, OutputSequence outputSequence)
            throws TLException
        {
            // Loads the document through the use-case queriable on every provide call, using the
            // runtime passed in.
            InputSequence bib = UseCaseFactory.getQueriable(
                    "test://xmp/bib.xml").loadDocument(runtime);

            // The calls keep this order: create sets the child axis with full navigation, start
            // begins the walk, next moves onto the first item, storeAll writes from that item into
            // outputSequence, and end finishes the walk.
            bib.create(AxisTypes.CHILD, InputMode.NAVIGATE_ALL, false);
            bib.start();
            bib.next();
            bib.storeAll(outputSequence, 0);
            bib.end();
        }


        public CharArrayReference getDocumentURI()
        {
            // No document URI is reported for the provided content.
            return null;
        }


        /**
         * Nothing is held between calls, because provide ends the loaded sequence itself.
         */
        public void release()
        {
        }
    }


    /**
     * Reads the stream to its end and decodes the bytes as UTF-8; the stream is not closed here.
     * No stream, as for an empty configuration, gives null.
     */
    protected static String sink(InputStream is)
    {
        if (is == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 256-byte chunks. A 600-byte stream might arrive as reads of 256, 256 and 88
            // bytes before read returns -1 and the loop ends.
            byte[] chunk = new byte[256];
            int length = is.read(chunk);
            while (length >= 0)
            {
                // Only the bytes read in this pass are copied, so a short last chunk adds no stale
                // bytes left from the previous read.
                out.write(chunk,0,length);
                length = is.read(chunk);
            }
            // Malformed UTF-8 bytes are decoded as replacement characters rather than raising an
            // error.
            return new String(out.toByteArray(),"UTF-8");
        }
        catch (IOException ex)
        {
            // A read failure prints its stack trace to standard error and yields null, so a caller
            // that prints the result shows null instead of receiving an exception; bytes already
            // read are discarded.
            ex.printStackTrace();
            return null;
        }
    }
}
