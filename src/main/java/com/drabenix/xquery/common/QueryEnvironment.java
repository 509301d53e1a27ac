/*
 * Holds the shared state one query needs while it is compiled and run: the engine, the execution
 * context, the QName table, the namespaces and schemas in scope, the registered queriables, stored
 * procedure descriptors, option values and registered regular expressions. Queriables and
 * procedures are kept in lists where each entry's index equals its position, so callers can refer
 * to them by integer handle. Schema and WSDL imports go into compilers that are created on first
 * use and share one schema compiler; compileInScopeSchemas and compileInScopeServices then turn
 * what was imported into the schemas and web service library in scope. Options are copied from a
 * runtime by seed and later handed to a query context by populate.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.compile.ConstructorDescriptor;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.framework.stored.ProcedureDescriptor;
import com.drabenix.xquery.framework.stored.StoredProcedure;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.internal.XQueryBufferAllocator;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.webservices.types.WSDLTypes;
import com.drabenix.xquery.webservices.wsdl.ServiceDefinition;
import com.drabenix.xquery.webservices.wsdl.WSDLCompiler;
import com.drabenix.xquery.webservices.wsdl.WebServiceDescriptor;
import com.drabenix.xquery.webservices.wsdl.WebServiceLibrary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueryEnvironment {

    /**
     * Index the public constructor gives the generic queriable, which always sits at position zero
     * of the queriable list until an override replaces it.
     */
    public static final int GENERIC_QUERIABLE = 0;

    // The query engine handle.
    protected final XQueryEngine m_xqueryEngine;

    // The execution context (thread) of this query environment.
    protected final ExecutionContext m_executionContext;

    /**
     * Supplied by the caller and never created here, so every user of this environment shares the
     * same table.
     */
    protected final QNameTable m_qNameTable;

    // The current namespaces in scope.
    protected final PrefixMapping m_inScopeNamespaces;

    // The current schemas in scope.
    protected ValidationDocument m_inScopeSchemas;

    // The base URI.
    protected CharArrayReference m_baseURI;

    /**
     * Holds QueriableReference entries whose stored index equals their list position. The
     * protected constructor keeps the caller's list object itself, so later additions also show up
     * in the caller's list.
     */
    protected ArrayList m_queriables;

    /**
     * Created on the first addProcedureDescriptor call, so getProcedureDescriptor(int) and
     * getStoredProcedure(int) need at least one descriptor to have been added first.
     */
    protected ArrayList m_procedureDescriptors;

    // The schema compiler in use.
    protected SchemaCompiler m_schemaCompiler;

    // The current set of options in scope.
    protected final CharArrayReference[] m_options;

    // The wsdl compiler in use.
    protected WSDLCompiler m_wsdlCompiler;

    // The current list of services in scope.
    protected WebServiceLibrary m_inScopeWebServices;

    /**
     * Created on the first register call; a handle returned by register is a position in this
     * list.
     */
    private List m_regularExpressions;
    /**
     * Stores flat pairs, a schema URI followed by its location, which is added as given with no
     * null check, so getSchemaURIs yields the two values alternately.
     */
    private List m_importedSchemaURIs;
    /**
     * Stores flat pairs, a WSDL URI followed by its list of service definitions, where null means
     * every service in that WSDL was put in scope.
     */
    private List m_importedServiceURIs;
    /**
     * True only while index zero holds the generic queriable from the public constructor; the
     * protected constructor leaves it false, so an override never clears a list passed in.
     */
    private boolean m_usingDefaultGenericQueriable;

    /**
     * The position of each name here is also its slot in m_options, and seed and populate both
     * index by that position, so the order must match in both.
     */
    private static final QName[] OPTIONS = {
        XQueryOptions.BINARY_ENCODING,
        XQueryOptions.CHARSET_ENCODING,
        XQueryOptions.DEFAULT_COLLATION,
        XQueryOptions.SIGNIFICANT_DIGITS,
        XQueryOptions.STRICT,
        XQueryOptions.VALIDATION_MODE,
        XQueryOptions.VALIDATION_VERSION,
        XQueryOptions.XMLSPACE_HANDLING,
        XQueryOptions.XQUERY_FLAGGER,
    };

    /**
     * The queriable list must exist and be empty before setupGenericQueriable runs, because that
     * method asserts the generic entry is added first.
     */
    public QueryEnvironment(XQueryEngine xqueryEngine, ExecutionContext executionContext, QNameTable qNameTable, PrefixMapping inScopeNamespaces, ValidationDocument inScopeSchemas) {
        m_xqueryEngine = xqueryEngine;
        m_executionContext = executionContext;
        m_qNameTable = qNameTable;
        m_inScopeNamespaces = inScopeNamespaces;
        m_inScopeSchemas = inScopeSchemas;

        m_queriables = new ArrayList();
        setupGenericQueriable();
        m_usingDefaultGenericQueriable = true;

        m_baseURI = null;
        // Every slot stays null until seed copies values from a runtime.
        m_options = new CharArrayReference[OPTIONS.length];
    }

    /**
     * No generic queriable is added here and the override flag keeps its default of false, so the
     * supplied list is used exactly as it is.
     */
    protected QueryEnvironment(XQueryEngine xqueryEngine, ExecutionContext executionContext, QNameTable qNameTable, PrefixMapping inScopeNamespaces, ValidationDocument inScopeSchemas, ArrayList queriables) {
        m_xqueryEngine = xqueryEngine;
        m_executionContext = executionContext;
        m_qNameTable = qNameTable;
        m_inScopeNamespaces = inScopeNamespaces;
        m_inScopeSchemas = inScopeSchemas;
        m_queriables = queriables;

        m_baseURI = null;
        m_options = new CharArrayReference[OPTIONS.length];
    }

    /**
     * A negative index counts as dynamic without any lookup; a non-negative index beyond the list
     * makes ArrayList throw IndexOutOfBoundsException.
     */
    public final boolean isQueriableDynamic(int index) {
        return index < 0 || ((QueriableReference) m_queriables.get(index)).isDynamic();
    }

    public XQueryBufferAllocator getBufferAllocator() {
        return m_xqueryEngine.getBufferAllocator();
    }

    public final ExecutionContext getExecutionContext() {
        return m_executionContext;
    }

    public final QNameTable getQNameTable() {
        return m_qNameTable;
    }

    public final PrefixMapping getInScopeNamespaces() {
        return m_inScopeNamespaces;
    }

    public final ValidationDocument getInScopeSchemas() {
        return m_inScopeSchemas;
    }

    public final WebServiceLibrary getInScopeWebServices() {
        return m_inScopeWebServices;
    }

    /**
     * Expects compileInScopeServices to have already built the library, since the field is
     * dereferenced with no null check.
     */
    public final WebServiceDescriptor getWebService(QName serviceName) {
        return m_inScopeWebServices.getDescriptor(serviceName);
    }

    public final CharArrayReference getBaseURI() {
        return m_baseURI;
    }

    public final void setBaseURI(CharArrayReference uriReference) {
        // The null check only happens when assertions are enabled.
        assert (uriReference != null): "QueryEnvironment::setBaseURI(): baseURI is null.";
        m_baseURI = uriReference;
    }

    public final QueriableReference getQueriable(int index) {
        return (QueriableReference) m_queriables.get(index);
    }

    /**
     * Linear scan comparing each stored URI with the argument; the first match wins, so with
     * duplicate URIs the earlier entry is returned, and null means no match.
     */
    public final QueriableReference getQueriable(CharArrayReference queriableURI) {
        QueriableReference queriableReference = null;
        for(int i = 0, count = m_queriables.size(); i < count; i++){
            queriableReference = (QueriableReference) m_queriables.get(i);
            if (queriableReference.getURI().equals(queriableURI))
               return queriableReference;
        }
        return null;
    }

    public final QueriableReference addQueriable(CharArrayReference namespaceURI, Queriable queriable, boolean isLocalQueriable) {
        // The generic queriable is never replaced through this overload.
        return addQueriable(namespaceURI, queriable, false, isLocalQueriable);
    }

    public final QueriableReference addQueriable(CharArrayReference namespaceURI, Queriable queriable, boolean overrideDefaultQueriable, boolean isLocalQueriable) {
        assert (namespaceURI != null) : "QueryEnvironment::addQueriable(): uri is null.";
        assert (queriable != null) : "QueryEnvironment::addQueriable(): queriable is null.";
        // The reference is built with the current size as its index once any clearing of the
        // generic queriable is done, so its index matches its position.
        // The generic queriable is replaced only while it is still the sole entry; once another
        // queriable exists it stays at index zero and the new one is appended.
        if (overrideDefaultQueriable && m_usingDefaultGenericQueriable && m_queriables.size() == 1) {
            // For example, a fresh environment holds only the generic entry, so an override call
            // empties the list and the new reference gets index 0; a later override call sees the
            // flag false and appends at index 1.
            m_queriables.clear();
            m_usingDefaultGenericQueriable = false;
        }
        // The version comes from the queriable itself, and the index is the size before the add,
        // which keeps index equal to position.
        QueriableReference queriableReference = new QueriableReference(this, m_queriables.size(), namespaceURI, queriable.getVersion(), queriable, isLocalQueriable);
        m_queriables.add(queriableReference);

        return queriableReference;
    }

    public final Iterator getQueriables() {
        // The iterator works over the live list, so adding a queriable while iterating makes the
        // ArrayList iterator fail fast.
        return m_queriables.iterator();
    }

    public final int getQueriableCount() {
        return m_queriables.size();
    }

    /**
     * Tries the engine's function registry first, then a constructor for a simple type with that
     * name, then the web services in scope; with no engine, only the web services are searched.
     */
    public FunctionDescriptor getFunctionDescriptor(QueryRuntime queryRuntime, QName functionName, boolean internal) throws TLException {
        FunctionDescriptor descriptor = null;
        if (m_xqueryEngine != null) {
            descriptor = m_xqueryEngine.getFunctionRegistry().getFunction(functionName, internal);
            if (descriptor == null) {
                ItemType constructorType = ItemTypeFactory.lookupSimpleType(queryRuntime, functionName);
                if (constructorType != null) {
                    // A type name used as a function name becomes a constructor call for that
                    // type.
                    descriptor = new ConstructorDescriptor(constructorType);
                }
            }
        }
        // If no function or constructor has been found, look the name up
        // among the web services in scope.
        if (descriptor == null && m_inScopeWebServices != null) {
            descriptor = m_inScopeWebServices.getDescriptor(functionName);
        }
        return descriptor;
    }

    /**
     * Always appends a new descriptor without looking for an existing one;
     * getProcedureDescriptor(QName) does that lookup first. Only the local part of the name is
     * passed to the engine.
     */
    public final ProcedureDescriptor addProcedureDescriptor(QName procedureName) throws TLException {
        assert (procedureName != null) : "QueryEnvironment::addQueriable(): uri is null.";
        if (m_procedureDescriptors == null) {
            m_procedureDescriptors = new ArrayList();
        }
        // Whatever the engine returns is cast, so a stored query that is not a StoredProcedure
        // fails here with ClassCastException.
        StoredProcedure procedure = (StoredProcedure) m_xqueryEngine.retrieveStoredQuery(procedureName.getLocalName());
        // The descriptor's index is the list size before the add, matching its position.
        ProcedureDescriptor procedureDescriptor = new ProcedureDescriptor(procedureName, procedure, m_procedureDescriptors.size());
        m_procedureDescriptors.add(procedureDescriptor);
        return procedureDescriptor;
    }

    /**
     * Find-or-add: a name seen before gets back the same descriptor and index, and an unknown name
     * is added through addProcedureDescriptor.
     */
    public final ProcedureDescriptor getProcedureDescriptor(QName procedureName) throws TLException {
        if (m_procedureDescriptors != null) {
            ProcedureDescriptor procedureDescriptor;
            for(Iterator procedures = m_procedureDescriptors.iterator(); procedures.hasNext();) {
                procedureDescriptor = (ProcedureDescriptor) procedures.next();
                if (procedureDescriptor.getName().equals(procedureName)) {
                    return procedureDescriptor;
                }
            }
        }
        return addProcedureDescriptor(procedureName);
    }

    public final ProcedureDescriptor getProcedureDescriptor(int index) {
        return (ProcedureDescriptor) m_procedureDescriptors.get(index);
    }

    public StoredProcedure getStoredProcedure(CharArrayReference procedureName) throws TLException {
        return (StoredProcedure) m_xqueryEngine.retrieveStoredQuery(procedureName);
    }

    public StoredProcedure getStoredProcedure(int procedureDescriptorIndex) throws TLException {
        // The procedure is fetched from the engine again on every call, using the name held by the
        // descriptor at that index.
        ProcedureDescriptor procedureDescriptor = (ProcedureDescriptor) m_procedureDescriptors.get(procedureDescriptorIndex);
        return (StoredProcedure) m_xqueryEngine.retrieveStoredQuery(procedureDescriptor.getProcedureName());
    }

    public void removeStoredProcedureFromCache(CharArrayReference procedureName) {
        m_xqueryEngine.removeStoredQueryFromCache(procedureName);
    }

    /**
     * Creates the list and the schema compiler on first use; the same compiler is later handed to
     * the WSDL compiler if a service is imported.
     */
    public final CharArrayReference importSchema(QueryRuntime queryRuntime, CharArrayReference schemaURI, CharArrayReference uriLocation) throws TLException {
        assert (schemaURI != null) : "QueryEnvironment::importSchema(): schemaURI is null.";
        if (m_importedSchemaURIs == null) {
            m_importedSchemaURIs = new ArrayList();
        }
        if (m_schemaCompiler == null) {
            m_schemaCompiler = new SchemaCompiler(queryRuntime);
            m_schemaCompiler.initialize(queryRuntime);
        }
        // Schema URI and location go in as one pair, in this order, which getSchemaURIs callers
        // depend on.
        m_importedSchemaURIs.add(schemaURI);
        m_importedSchemaURIs.add(uriLocation);
        return m_schemaCompiler.include(queryRuntime, schemaURI, uriLocation);
    }

    public final Iterator getSchemaURIs() {
        return m_importedSchemaURIs != null ? m_importedSchemaURIs.iterator() : NullIterator.getInstance();
    }

    public final Iterator getServiceURIs() {
        return m_importedServiceURIs != null ? m_importedServiceURIs.iterator() : NullIterator.getInstance();
    }

    public final void compileInScopeSchemas() throws TLException {
        if (m_schemaCompiler != null) {
            // Imports of either schemas or services create the schema compiler, so any import
            // leads to compileAll; WSDL types are added only when a WSDL compiler exists.
            m_inScopeSchemas = m_schemaCompiler.compileAll(((m_wsdlCompiler != null) ? WSDLTypes.getInstance() : null));
        }
        else {
            // With nothing imported, only the basic types are in scope, replacing the document
            // given to the constructor.
            m_inScopeSchemas = BasicTypes.getInstance();
        }
    }

    public final CharArrayReference importService(QueryRuntime queryRuntime, CharArrayReference wsdlURI, List serviceDefinitions) throws TLException {
        assert (wsdlURI != null) : "QueryEnvironment::importWebService(): wsdlURI is null.";
        // The first service import builds the schema compiler if no schema was imported, then the
        // service URI list and a WSDL compiler bound to that schema compiler.
        if (m_wsdlCompiler == null) {
            if (m_schemaCompiler == null) {
                m_schemaCompiler = new SchemaCompiler(queryRuntime);
                m_schemaCompiler.initialize(queryRuntime);
            }
            m_importedServiceURIs = new ArrayList();
            m_wsdlCompiler = new WSDLCompiler(queryRuntime);
            m_wsdlCompiler.initialize(queryRuntime, m_schemaCompiler);
        }
        // WSDL URI and its service list go in as one pair, in this order.
        m_importedServiceURIs.add(wsdlURI);
        m_importedServiceURIs.add(serviceDefinitions);
        // The namespace returned here identifies the imported WSDL and is used below when every
        // service is put in scope.
        CharArrayReference ns = m_wsdlCompiler.importWSDL(queryRuntime, wsdlURI);
        // The user has specified the service names they want in scope.
        if (serviceDefinitions != null) {
            for(int i = 0, count = serviceDefinitions.size(); i < count; i ++) {
                m_wsdlCompiler.addToScope((ServiceDefinition) serviceDefinitions.get(i));
            }
        }
        // No specific service names have been given, put all services in scope.
        else {
            m_wsdlCompiler.allInScope(ns);
        }
        return ns;
    }

    public final void compileInScopeServices(QueryRuntime queryRuntime) throws TLException {
        // Does nothing without a WSDL compiler, leaving the library null. The first result becomes
        // the library; later results are merged into it.
        if (m_wsdlCompiler != null) {
            WebServiceLibrary inScopeServices = m_wsdlCompiler.compileAll(queryRuntime);
            if (m_inScopeWebServices == null) {
                m_inScopeWebServices = inScopeServices;
            }
            else {
                m_inScopeWebServices.addAll(inScopeServices);
            }
        }
    }

    public final void seed(QueryRuntime queryRuntime) {
        assert (queryRuntime != null) : "QueryEnvironment::seed(): queryRuntime is null.";
        for(int i = 0; i < OPTIONS.length; i++) {
            // Null results are stored as they are, and populate skips those slots.
            m_options[i] = queryRuntime.getOption(OPTIONS[i]);
        }
    }

    /**
     * Only fills options the context has not set itself, so a value already in the context always
     * wins. For example, a context with DEFAULT_COLLATION set keeps it, while an unset STRICT gets
     * the seeded value if there is one. Without an earlier seed call every slot is null and
     * nothing is copied.
     */
    public final void populate(QueryContext queryContext) {
        assert (queryContext != null) : "QueryEnvironment::populate(): queryContext is null.";
        for(int i = 0; i < OPTIONS.length; i++) {
            CharArrayReference option = queryContext.getOption(OPTIONS[i]);
            if (option == null) {
                option = m_options[i];
                if (option != null) {
                    queryContext.setOption(OPTIONS[i], option);
                }
            }
        }
    }


    /**
     * Returns the ParserFactory for the content type.
     * @param contentType URI represent the parser content type.
     * @return ParserFactory responsible for handling this content type.
     */
    public final ParserFactory getParserFactory(CharArrayReference contentType) {
        assert (contentType != null) : "QueryEnvironment::getParserFactory(): contentType is null.";
        return m_xqueryEngine.getParserFactory(contentType);
    }

    /**
     * Returns an iterator over all functions registered with this engine.
     * @return Iterator over the registered functions.
     */
    public final Iterator getRegisteredFunctions() {
        return m_xqueryEngine.getFunctionRegistry().iterator();
    }

    public final OutputSequence getJavaDescriptorLoader(QueryRuntime queryRuntime, CharArrayReference descriptorURI) {
        // The registry turns the descriptor URI into an output sequence for loading.
        return m_xqueryEngine.getFunctionRegistry().getJavaDescriptorLoader(queryRuntime, descriptorURI);
    }

    public final XQueryEngine getXQueryEngine() {
        return m_xqueryEngine;
    }

    /**
     * Returns the new position as the handle: the first expression gets 0 and the next 1, and
     * registering the same expression twice gives two handles.
     */
    public final int register(RegularExpression regularExpression) {
        assert (regularExpression != null) : "QueryEnvironment::register(): regularExpression is null.";
        if (m_regularExpressions == null) {
            m_regularExpressions = new ArrayList();
        }
        m_regularExpressions.add(regularExpression);
        return m_regularExpressions.size() - 1;
    }

    public final RegularExpression retrieve(int handle){
        // Null only when nothing has ever been registered; once the list exists, a handle out of
        // range throws IndexOutOfBoundsException.
        return (m_regularExpressions != null) ? (RegularExpression) m_regularExpressions.get(handle) : null;
    }

    private final void setupGenericQueriable() {
        // The generic queriable uses the null URI reference and is not marked local.
        Queriable genericQueriable = new GenericQueriable(CharArrayReference.NULL_REFERENCE);
        QueriableReference queriableReference = new QueriableReference(this, GENERIC_QUERIABLE, CharArrayReference.NULL_REFERENCE, genericQueriable.getVersion(), genericQueriable, false);
        // Its fixed index of GENERIC_QUERIABLE only matches its position when the list is empty at
        // this point.
        assert (m_queriables.isEmpty()) : "QueryEnvironment::setupGenericQueriable(): virtual queriable not first.";
        m_queriables.add(queriableReference);
    }
    
        /**
         * Resolves a class by name with Class.forName and turns the checked ClassNotFoundException
         * into a NoClassDefFoundError that carries the same message.
         */
        static  Class  loadClass(String name) {
		try {
			return Class.forName( name );
		} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError( e.getMessage() );
		}
    }
    
}
