/*
 * Supplies the environment a command-line query run needs. URIs starting with test resolve to
 * use-case queriables, a fixed set of admin URIs resolve to GenericQueriables filled from
 * AdminData, and writes are allowed only below PROCEDURES_URI, each as a FileWriteable. The
 * constructor builds the CommandLineLog at the given priority and the CommandLineAdministrative
 * that getLog and getAdministrative then return. The procedure manager is made on first request,
 * and options come from a system property and fixed answers.
 */
package com.drabenix.tools.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.exception.InvalidOperationException;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.VariableMap;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.paging.PageService;
import com.drabenix.xquery.test.AdminData;
import com.drabenix.xquery.test.UseCaseFactory;

class CommandLineExecutionContext implements ExecutionContext {

    /**
     * priority is the bit mask CommandLineLog tests, in which each set bit enables one message
     * level.
     */
    CommandLineExecutionContext(int priority) {
        m_log = new CommandLineLog(priority);
        m_administrative = new CommandLineAdministrative();
    }

    // COMMENT: context enumerators
    public final CharArrayReference getBaseURI() {
        return m_baseURI;
    }

    public final Queriable getQueriable(QueryRuntime runtime, CharArrayReference uri)
        throws TLException
    {
        Queriable queriable = null;

        if (Strings.equalsSubsequence(uri, 0, "test".length(), "test")) {
            queriable = UseCaseFactory.getQueriable(uri);
        }
        else if (Strings.equalsSubsequence(uri, 0, "admin".length(), "admin")) {
            // After the prefix check, admin URIs must match a constant exactly; an admin URI not
            // listed here leaves queriable null.
            if (uri.equals(Administrative.SESSIONS_URI)) {
                queriable = new GenericQueriable(Administrative.SESSIONS_URI, AdminData.getAdminSessions());
            }
            else if (uri.equals(Administrative.USERS_URI)) {
                queriable = new GenericQueriable(Administrative.USERS_URI, AdminData.getAdminUsers());
            }
            else if (uri.equals(Administrative.PATH_ALIASES_URI)) {
                queriable = new GenericQueriable(Administrative.PATH_ALIASES_URI, AdminData.getAdminPathAliases());
            }
            else if (uri.equals(Administrative.DATABASES_URI)) {
                queriable = new GenericQueriable(Administrative.DATABASES_URI, AdminData.getAdminDatabases());
            }
            else if (uri.equals(Administrative.GROUPS_URI)) {
                queriable = new GenericQueriable(Administrative.GROUPS_URI, AdminData.getAdminGroups());
            }
            else if (uri.equals(Administrative.TRANSACTIONS_URI)) {
                queriable = new GenericQueriable(Administrative.TRANSACTIONS_URI, AdminData.getAdminTransactions());
            }
            else if (uri.equals(Administrative.COLLECTIONS_URI) || uri.equals(Administrative.DATA_SOURCES_URI)
                     || uri.equals(Administrative.ADAPTERS_URI) || uri.equals(Administrative.SERVER_CONFIG_URI)) {
                // AdminData holds no collections, data sources, adapters or server configuration:
                // these are served empty.
                queriable = new GenericQueriable(new CharString(uri.toString()));
            }
        }

        // Reached with null for unknown prefixes, unlisted admin URIs and use-case lookups that
        // return null, so a caller gets an exception and never a null queriable.
        if (queriable == null) {
            throw new InvalidOperationException("URI " + uri + " cannot be resolved.");
        }
        return queriable;
    }

    public final Queriable getImplicitContext() {
        return null;
    }

    public CharArrayReference getOption(QName name) {
        assert name != null : "CommandLineExecutionContext::getOption(): name is null.";

        // Options are compared by identity, so only the XQueryOptions constants themselves match;
        // an equal but separate QName gets null.
        if (name == XQueryOptions.MONITOR_MEMORY) {
            String option = System.getProperty("monitor.memory"); // COMMENT: may be null

            if (option != null) {
                // Running with -Dmonitor.memory=TRUE turns memory monitoring on; any other value
                // falls through to null.
                if (option.equalsIgnoreCase("true")) {
                    return XSBoolean.TRUE;
                }
            }
        }
        else if (name == XQueryOptions.EXPERIMENTAL) {
            // Experimental features are reported as on for every run.
            return XSBoolean.TRUE;
        }

        return null;
    }

    public void bindGlobals(VariableMap globals) throws TLException {
        // Declares session-id and user-id as globals in the TIG namespace for every query bound
        // through this context.
        globals.register(Namespaces.TIG_URI, SESSION_ID, 48);
        globals.register(Namespaces.TIG_URI, USER_ID, 48);
    }

    // COMMENT: statement level enumerators
    public final Log getLog() {
        return m_log;
    }

    public Writeable getWriteable(QueryRuntime runtime, CharArrayReference uri)
        throws TLException
    {
        if (Strings.equalsSubsequence(uri, 0,
                                      Administrative.PROCEDURES_URI.length(),
                                      Administrative.PROCEDURES_URI))
        {
            // A URI made of the PROCEDURES_URI prefix followed by proc.xq yields a FileWriteable
            // for proc.xq alone.
            return new FileWriteable(uri.getSubSequence(Administrative.PROCEDURES_URI.length(), uri.length()));
        }
        // Every other URI is refused, so procedure storage is the only place a query can write to
        // here.
        throw new UnsupportedOperationException("getWriteable");
    }

    public Administrative getAdministrative()
        throws TLException
    {
        return m_administrative;
    }

    public final JavaFunctionManager getJavaFunctionManager() throws TLException {
        return null;
    }

    public ProcedureManager getProcedureManager() throws TLException {
        // Created on the first call; the same instance is returned after that.
        if (m_procedureManager == null) {
            m_procedureManager = new IntegrationProcedureManager();
        }
        return m_procedureManager;
    }

    public final PageService getPageService() {
        return null;
    }

    /**
     * Never reassigned in this class, so getBaseURI always returns the null reference.
     */
    private CharArrayReference m_baseURI = CharArrayReference.NULL_REFERENCE;

    private Log m_log;
    private Administrative m_administrative;

    private ProcedureManager m_procedureManager;

    private static final CharString SESSION_ID = new CharString("session-id");
    private static final CharString USER_ID = new CharString("user-id");
}
