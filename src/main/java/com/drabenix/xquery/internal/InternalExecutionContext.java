/*
 * Decorates another ExecutionContext. It builds queriables itself for the test, http, ftp, file,
 * user and internal URI protocols, and writeables for test, file and ftp; every other request,
 * including any URI whose protocol is not matched, goes to the wrapped context. Options are looked
 * up in the wrapped context first and then in a static default map, filled once at class load from
 * fixed values and JVM system properties. The log, globals, administrative interface, Java
 * function manager and procedure manager all come from the wrapped context. When the wrapped
 * context has no page service, a file system one is created and initialized against this wrapper.
 */
package com.drabenix.xquery.internal;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserOptions;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.VariableMap;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.paging.PageService;
import com.drabenix.xquery.paging.filesystem.FileSystemPageService;
import com.drabenix.xquery.streaming.FileDescriptor;
import com.drabenix.xquery.streaming.HttpDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;
import com.drabenix.xquery.streaming.UserStreamDescriptor;
import com.drabenix.xquery.streaming.file.FileWriteable;
import com.drabenix.xquery.streaming.ftp.FTPDescriptor;
import com.drabenix.xquery.streaming.ftp.FTPWriteable;
import com.drabenix.xquery.test.UseCaseFactory;
import com.drabenix.xquery.test.WriteableStub;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 *  Wraps an execution context, adding the test, streaming and internal collection handlers
 *  and a set of default options.
 **/
public class InternalExecutionContext implements ExecutionContext {

    /*****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************
     *  Constants
     *****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************/
    public static final int            DEFAULT_DECIMAL_SCALE = 20;

    /*****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************
     *  Instance variables
     *****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************/


    /** The function registry. **/
    private final FunctionRegistry     m_functionRegistry;

    /** The wrapped execution context. **/
    private final ExecutionContext     m_executionContext;


    /*****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************
     *  Static variables and methods
     *****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************/

    /** The Internal Protocol. **/
    private static final String        INTERNAL_PROTOCOL = "internal";


    /** The default options. **/
    private static final Map           DEFAULT_OPTIONS = new HashMap();

    static {
        // DEFAULT_OPTIONS is filled only here, during class initialization, and getOption reads it
        // afterwards. The fixed entries go in first so that the system properties read below can
        // replace them; for example xquery.opt.level=3 replaces the default optimize level 2 with
        // XSInteger(3). A TLException thrown inside this block ends it early, and the entries
        // already put stay in the map.
        try {

            DEFAULT_OPTIONS.put(XQueryOptions.BINARY_ENCODING, XQueryOptions.BASE64_ENCODING);
            DEFAULT_OPTIONS.put(XQueryOptions.CHARSET_ENCODING, new CharString("UTF-8"));
            DEFAULT_OPTIONS.put(XQueryOptions.ROUND_TRIPPING, XSBoolean.FALSE);
            DEFAULT_OPTIONS.put(XQueryOptions.SIGNIFICANT_DIGITS, new XSInteger(DEFAULT_DECIMAL_SCALE));
            DEFAULT_OPTIONS.put(ParserOptions.TRACK_LINE_NUMBERS, XSBoolean.TRUE);
            DEFAULT_OPTIONS.put(XQueryOptions.OPTIMIZE, new XSInteger(2));

            // Each property is read only once, so changing it after this class has loaded does not
            // change the defaults.
            String     xqueryCode = System.getProperty("xquery.code");
            String     xqueryTiming = System.getProperty("xquery.timing");
            String     blockInlining = System.getProperty("block.inlining");
            String     monitorMemory = System.getProperty("monitor.memory");
            String     optimizeLevel = System.getProperty("xquery.opt.level");
            String     maxIndexMemory = System.getProperty("xquery.max.index.memory");
            String     experimentalMode = System.getProperty("xquery.experimental");

            // An empty xquery.code is skipped, which also keeps charAt(length - 1) from failing.
            // The stored value always ends in a separator: "gen" becomes "gen/", while a value
            // already ending in a slash or backslash is kept as given.
            if (xqueryCode != null && xqueryCode.length() > 0) {
                char     lastChar = xqueryCode.charAt(xqueryCode.length() - 1);
                CharArrayReference     reference;

                if (lastChar != '/' && lastChar != '\\')
                    reference = new UnsyncStringBuffer(xqueryCode).append('/');
                else
                    reference = new CharString(xqueryCode);

                DEFAULT_OPTIONS.put(XQueryOptions.REPORT_GENERATED, reference);
            }

            // Only a case-insensitive "true" stores TRUE; any other value, including an empty one,
            // stores FALSE, and an absent property leaves the option unset.
            if (blockInlining != null)
                DEFAULT_OPTIONS.put(XQueryOptions.BLOCK_INLINING, blockInlining.equalsIgnoreCase(Boolean.TRUE.toString()) ? XSBoolean.TRUE : XSBoolean.FALSE);

            // The presence of xquery.timing is enough: any value, even "false", turns timing
            // reports on.
            if (xqueryTiming != null)
                DEFAULT_OPTIONS.put(XQueryOptions.REPORT_TIMING, XSBoolean.TRUE);

            // Only "true" in any case enables memory monitoring, as in the command-line context.
            if (monitorMemory != null && monitorMemory.equalsIgnoreCase("true"))
                DEFAULT_OPTIONS.put(XQueryOptions.MONITOR_MEMORY, new CharString(monitorMemory));

            // Integer.parseInt throws NumberFormatException on a non-numeric value. That is not a
            // TLException, so it escapes the catch below and class initialization fails; the same
            // holds for xquery.max.index.memory.
            if (optimizeLevel != null)
                DEFAULT_OPTIONS.put(XQueryOptions.OPTIMIZE, new XSInteger(Integer.parseInt(optimizeLevel)));

            if (maxIndexMemory != null)
                DEFAULT_OPTIONS.put(XQueryOptions.MAX_INDEX_MEMORY, new XSInteger(Integer.parseInt(maxIndexMemory)));

            // Once the property is set, the option is always present: a value other than a
            // case-insensitive "true" stores false rather than leaving the entry out.
            if (experimentalMode != null)
                DEFAULT_OPTIONS.put(XQueryOptions.EXPERIMENTAL, XSBoolean.getBoolean(experimentalMode.equalsIgnoreCase("true")));

        }
        catch (TLException e) {

        }
    }


    /*****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************
     *  Constructors
     *****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************/

    public InternalExecutionContext(FunctionRegistry functionRegistry, ExecutionContext internalExecutionContext) {
        // No null checks are made. Each delegating method dereferences the wrapped context, and
        // the registry is used only for the internal protocol URIs.
        m_functionRegistry = functionRegistry;
        m_executionContext = internalExecutionContext;
    }


    /*****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************
     *  Methods
     *****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************/

    /**
     *  Returns a queriable on the given URI.
     *  The queryRuntime is used for querying the environment for optional settings.
     *  URIs not handled here are passed on to the wrapped context.
     **/
    public Queriable getQueriable(QueryRuntime queryRuntime, CharArrayReference queriableURI) throws TLException {
        assert queryRuntime != null : "InternalExecutionContext::getQueriable(): queryRuntime is null.";
        assert queriableURI != null : "InternalExecutionContext::getQueriable(): queriableURI is null";

        // Only the parsed protocol is used. Each queriable below, and the wrapped call, receives
        // the caller's original reference rather than the parsed URI.
        URI     uri = new URI(queryRuntime, queriableURI);
        CharArrayReference  protocol = uri.getProtocol();

        // A URI without a protocol cannot match any branch below, so it goes straight to the
        // wrapped context.
        if (protocol == null)
            return m_executionContext.getQueriable(queryRuntime, queriableURI);

        // A test URI without the experimental option returns nothing here. Control falls through,
        // matches none of the branches below, and reaches the wrapped context at the end.
        if (protocol.equals("test")) {
            if (queryRuntime.getOption(XQueryOptions.EXPERIMENTAL) != null)
                return UseCaseFactory.getQueriable(queriableURI);
        }
        else if (protocol.equals("http"))
            return new StreamingQueriable(new HttpDescriptor(queriableURI));
        else if (protocol.equals("ftp"))
            return new StreamingQueriable(new FTPDescriptor(queriableURI));

        // This is a separate if chain. It is reached by the test fall-through and by every
        // protocol other than http and ftp.
        if (protocol.equals("file"))
            return new StreamingQueriable(new FileDescriptor(queriableURI));
        else if (protocol.equals("user"))
            return new StreamingQueriable(new UserStreamDescriptor(queryRuntime, queriableURI));
        else if (protocol.equals(InternalExecutionContext.INTERNAL_PROTOCOL)) {
            // Only the two exact function URIs are served from the registry; any other internal
            // URI falls through to the wrapped context.
            if (queriableURI.equals(FunctionRegistry.FUNCTIONS_URI))
                return m_functionRegistry.getFunctionQueriable();
            else if (queriableURI.equals(FunctionRegistry.JAVA_FUNCTIONS_URI))
                return m_functionRegistry.getJavaOnlyFunctionQueriable();
        }

        return m_executionContext.getQueriable(queryRuntime, queriableURI);
    }


    /**
     *  Returns the implicit context that will be used in the absence of explicit document(),
     *  collection() and URI functions.
     **/
    public Queriable getImplicitContext() {
        return m_executionContext.getImplicitContext();
    }


    /**
     *  Binds the externals in the given VariableMap through the wrapped context.
     **/
    public final void bindGlobals(VariableMap variableMap) throws TLException {
        m_executionContext.bindGlobals(variableMap);
    }


    /**
     *  Returns the requested option, falling back to the default options, or null if
     *  neither has it.
     **/
    public final CharArrayReference getOption(QName option) {
        // The wrapped context always wins, and a default is used only when it returns null. For
        // example, when the wrapped context has no optimize option, the result is the default
        // XSInteger 2, or the xquery.opt.level value if that property was set. Any value added to
        // DEFAULT_OPTIONS must be a CharArrayReference, or this cast throws ClassCastException.
        CharArrayReference     value = m_executionContext.getOption(option);

        return value != null ? value : (CharArrayReference) DEFAULT_OPTIONS.get(option);
    }


    /**
     *  Returns the Log of the wrapped context.
     **/
    public final Log getLog() {
        return m_executionContext.getLog();
    }


    /**
     *  Returns a Writeable on the given URI.
     *
     *  The queryRuntime is used for querying the environment for optional settings.
     *  URIs not handled here are passed on to the wrapped context.
     **/
    public final Writeable getWriteable(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
        assert uri != null : "XQueryEngine::getQueriable(): uri is null";

        // Unlike getQueriable, the ftp writeable and the wrapped context receive u.getURI() rather
        // than the caller's reference. The file writeable takes the parsed URI object itself.
        URI     u = new URI(queryRuntime, uri);
        CharArrayReference  protocol = u.getProtocol();

        // A null protocol is allowed here and handled by the http branch.
        if (protocol != null && protocol.equals("test")) {
            // A test URI without the experimental option is not rejected; it falls through to the
            // wrapped context.
            if (queryRuntime.getOption(XQueryOptions.EXPERIMENTAL) != null)
                return new WriteableStub(uri);
        }
        else if (protocol != null && protocol.equals("file"))
            return new FileWriteable(queryRuntime, u);
        else if (protocol != null && protocol.equals("ftp"))
            return new FTPWriteable(u.getURI());
        else if (protocol == null || protocol.equals("http"))
            queryRuntime.log(1, DynamicException.writeURIInvalid(uri.toString()));

        // Logging the invalid write URI at level 1 does not end the call. http and protocol-less
        // URIs, like any unmatched protocol, still reach the wrapped context here.
        return m_executionContext.getWriteable(queryRuntime, u.getURI());
    }


    /**
     *  Returns the Administrative interface of the wrapped context.
     **/
    public final Administrative getAdministrative() throws TLException {
        return m_executionContext.getAdministrative();
    }


    /**
     *  Returns the Java function manager of the wrapped context.
     **/
    public final JavaFunctionManager getJavaFunctionManager() throws TLException {
        return m_executionContext.getJavaFunctionManager();
    }


    /**
     *  Returns the Procedure Manager of the wrapped context.
     **/
    public ProcedureManager getProcedureManager() throws TLException {
        return m_executionContext.getProcedureManager();
    }


    /**
     *  Returns the PageService of the wrapped context, or a new file system page service
     *  if the wrapped context has none.
     **/
    public final PageService getPageService() {
        // The fallback is not stored. Each call made while the wrapped context has no page service
        // creates and initializes a new FileSystemPageService.
        PageService    pageService = m_executionContext.getPageService();

        if (pageService == null) {
            FileSystemPageService    fileService = new FileSystemPageService();

            try {
                // It is given this wrapper rather than the wrapped context, so any options it
                // reads through its context include the defaults.
                fileService.initialize(this);
                pageService = fileService;
            }
            catch (IOException e) {
                // The IOException is rethrown unchecked because getPageService declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }

        return pageService;
    }

}
