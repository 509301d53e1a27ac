/*
 * Holds the compile-time state for one XQuery expression on the current thread: declared, system
 * and constructor-scoped prefix mappings, the default element and function namespaces, variable
 * bindings, user function definitions, options, an error count and a stack of user-defined
 * function instances being processed. Instances sit on an inheritable thread-local stack: create()
 * pushes and configures a new one and installs it as the Context, getInstance() returns the top
 * one, and tearDown() pops it and clears the Context. Prefix resolution tries the active
 * (constructor) namespaces before the declared prefixes, and unprefixed element names fall back to
 * the default element namespace. Messages go to the query context's log, whose result decides
 * whether a log call throws and whether the error count rises. External variables are gathered
 * lazily from the global bindings into a list ordered by each variable's index.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.MappedNamespace;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.NamespaceResolver;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.ReverseNamespaceResolver;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.types.Context;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.binding.DynamicQueriable;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.VariableMap;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.framework.stored.GenericProcedureDescriptor;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.internal.BaseContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Maintains information about the context in which the expression being compiled occurs.
 */
public final class
StaticContext
extends BaseContext
implements ReverseNamespaceResolver, VariableMap, NamespaceResolver {

    // Constants for invoking methods that deal with stripping (else preserving) white space.
    public final static int PRESERVE = 1;
    /**
     * Values returned by getXMLSpace() and accepted by setXMLSpace(); STRIP is also the result
     * when no white-space option is set at all.
     */
    public final static int STRIP = 0;

    // For caching the UDF call stack.
    private Stack m_udfCallStack = new Stack();

    /**
     * The same object as CharArrayReference.NULL_REFERENCE, which resolveReverse() also returns
     * for the default element namespace.
     */
    public final static CharArrayReference DYNAMIC_URI = CharArrayReference.NULL_REFERENCE;

    /**
     * Gives each thread its own stack of contexts, so compilations on different threads never see
     * each other's instance; nested create() calls on one thread stack up.
     */
    private static InheritableThreadLocal
    threadLocal = new InheritableThreadLocal() {

        // A thread's first get() produces a new stack, so getInstance() and isInitialized() need
        // no prior setup call.
        protected synchronized Object
        initialValue() {

            return new StaticContextStack();

        } protected Object
        childValue(final Object parentValue) {
        
            // A child thread gets a stack built from its parent's stack, or a new one when the
            // parent value is null.
            return (parentValue == null) ? new StaticContextStack() : new StaticContextStack((StaticContextStack)parentValue);

        }

    };

    // Namespace URIs that may not be used in naming functions.
    private final static HashSet RESERVED_NAMESPACE_URIS = new HashSet(7);

    static {

        // Checked only through isIllegalNamespace(), so addFunctionDefinition() rejects these
        // seven URIs. The OP, LOCAL and WSDL URIs get system prefixes in loadDefaultMappings() but
        // are not in this set, so functions may be declared in them.
        RESERVED_NAMESPACE_URIS.add(Namespaces.TIG_URI);
        RESERVED_NAMESPACE_URIS.add(Namespaces.XS_URI);
        RESERVED_NAMESPACE_URIS.add(Namespaces.FN_URI);
        RESERVED_NAMESPACE_URIS.add(Namespaces.XDT_URI);
        RESERVED_NAMESPACE_URIS.add(Namespaces.XML_URI);
        RESERVED_NAMESPACE_URIS.add(Namespaces.XSI_URI);
        RESERVED_NAMESPACE_URIS.add(Namespaces.TLSP_URI);

    }

    /** Indicates whether this item has been initialized.
     *
     *  @return Whether this item has been initialized.
     */
    public static boolean
    isInitialized() {

        // True once create() has pushed at least one context on this thread and until the matching
        // tearDown() calls have popped them all.
        return ((StaticContextStack)threadLocal.get()).getSize() != 0;

    }

    /** Creates a singleton instance of this class for the current thread.
     *
     *  @param queryContext The query context.
     *  @param iEnv The query environment.
     */
    public static void
    create(final QueryContext queryContext, final QueryEnvironment iEnv) {

        // The new context is pushed before it is configured, so getInstance() already returns it
        // while the fields below are still being set.
        StaticContextStack stack = (StaticContextStack)threadLocal.get();
        StaticContext staticContext = new StaticContext();
        stack.push(staticContext);

        staticContext.m_queryEnvironment = iEnv;
        staticContext.establish(queryContext);

        // loadDefaultMappings() below writes its system prefixes into this prefix map, so the map
        // must be assigned before that call.
        staticContext.m_prefixMap = iEnv.getInScopeNamespaces();

        // No default element namespace at first: unprefixed element names resolve to null unless
        // an active namespace supplies one, while unprefixed function names resolve to the fn
        // namespace.
        staticContext.m_defaultElementNamespace = null;
        staticContext.m_defaultFunctionNamespace = Namespaces.FN_URI;
        staticContext.loadDefaultMappings();

        staticContext.m_scopedVariableMap = new ScopedVariableMap();
        staticContext.m_contextType = null;

        // Fresh per compilation; addFunctionDefinition() fills it and getFunctionDescriptor()
        // reads it before asking the environment.
        staticContext.m_functionDefinitions = new HashMap();

        staticContext.m_errorCount = 0;
        staticContext.m_useCacheProxy = false;

        // The first getNextURINumber() call on this context returns 2.
        staticContext.m_nextURINumber = START_URI_NUMBER;

        // Makes this context the one Context hands out; tearDown() resets it to null.
        Context.setContext(staticContext);

    }

    /** Tear down the singleton StaticContext for the current thread.
     */
    public static void
    tearDown() {

        // Nothing is popped when no context exists on this thread, so an extra tearDown() does
        // nothing.
        if (StaticContext.isInitialized()) {

            StaticContextStack stack = (StaticContextStack)threadLocal.get();
            stack.pop();

            // The Context is cleared whether or not other contexts remain on this thread's stack.
            Context.setContext(null);

        }

    }

    /**
     * Counts levels 1 and 2 as errors before logging, whatever the log returns, and hands the
     * log's result back instead of throwing as the log() methods do.
     */
    public boolean
    addMessage(int level, TLMessageEnabled msg) {

        if (level == 2 || level == 1) m_errorCount++;
        return m_queryContext.log(level, msg);

    }

    /**
     * No user streams exist in a static context: the count is 0 and getUserStream() returns null
     * for any id.
     */
    public final int
    getUserStreamCount() {

        return 0;

    }

    public final InputStream
    getUserStream(int id) throws IOException {

        return null;

    }

    /**
     * Converts the numeric type code to its base atomic type and registers a zero-or-one sequence
     * of that type.
     */
    public final void
    register(final CharArrayReference namespaceURI, final CharArrayReference localName, int type) throws TLException {

        register(namespaceURI, localName, new SequenceType(BaseAtomicType.getBaseAtomicType(type), SequenceType.ZERO_OR_ONE));

    }

    /**
     * Registers a global external variable with index -1; loadExternalVariables() skips index -1,
     * so variables added here never appear in getExternalVariables().
     */
    public void
    register(final CharArrayReference namespaceURI, final CharArrayReference localName, final SequenceType sType) throws TLException {

        final QName var = m_qNameTable.get(namespaceURI, localName);
        ExternalVariableExpression ev = new ExternalVariableExpression(var, sType, -1);
        setGlobalBinding(ev);

    }

    /**
     * Current date, time and time zone are never available at compile time; every one of these
     * four methods throws.
     */
    public XSDate
    getCurrentDate(XSDate x) {

        throw new UnsupportedOperationException("getCurrentDate");

    }

    public XSTime
    getCurrentTime(XSTime x) {

        throw new UnsupportedOperationException("getCurrentTime");

    }

    public XSDateTime
    getCurrentDateTime(XSDateTime x) {

        throw new UnsupportedOperationException("getCurrentDateTime");

    }

    public XSDayTimeDuration
    getCurrentTimezone(XSDayTimeDuration x) {

        throw new UnsupportedOperationException("getCurrentTimezone");

    }

    /**
     * Resolves in element context; a TLException raised for an unresolvable prefix is swallowed
     * and null is returned instead.
     */
    public final CharArrayReference
    resolve(final CharArrayReference prefix) {

        try {

            return resolve(prefix, true);

        } catch(TLException e) {

            return null;

        }

    }

    /**
     * Attributes never take the default element namespace, so for them only the declared prefix
     * map decides. Active namespaces are not consulted here, unlike lookupActiveNamespacePrefix().
     */
    public CharArrayReference
    resolveReverse(final CharArrayReference namespaceURI, boolean isAttribute) {

        if(isAttribute == false                                        &&
           m_defaultElementNamespace != null                           &&
           namespaceURI.equals(m_defaultElementNamespace) == true) {

            //  the default element namespace maps to the empty prefix (elements only)
            return CharArrayReference.NULL_REFERENCE;

        } else {
        
            return m_prefixMap.resolveReverse(namespaceURI, isAttribute);

        }
    }

    /**
     * Builds the list on the first call only; globals bound after that are not picked up. Without
     * deepCopy the cached list itself is returned, so changes a caller makes to it are seen by
     * later calls.
     */
    public ArrayList
    getExternalVariables(boolean deepCopy){

        if (m_externalVariables == null)
        {
            loadExternalVariables();
        }
        return (deepCopy) ? copyExternalVariables() : m_externalVariables;
    }

    /**
     * Uses the current thread's context, so it requires create() to have run on this thread.
     */
    public final static MetaReferenceSet
    getVirtualBase() {

        return new MetaReferenceSet(getInstance().getVirtualQueriable()).addRoot();

    }

    /**
     * Re-bases each global's bound sequence with no base and an empty stack, then rebinds the
     * simplified result. Globals bound after this call are not processed.
     */
    public final void
    decorateBindings() throws TLException {

        Iterator globals = m_scopedVariableMap.globalsIterator();
        while (globals.hasNext()) {

            Variable var = (Variable)globals.next();
            Sequence s = var.getBoundSequence();

            s.setBase(null, true, null, new Stack());
            var.letBind(s.simplify());

        }

    }

    /**
     * True only when the name's namespace URI is one of the seven reserved URIs.
     */
    public final static boolean
    isIllegalNamespace(final QName name) {

        assert name != null : "StaticContext::isIllegalNamespace(): name is null."; 
        return RESERVED_NAMESPACE_URIS.contains(name.getNamespaceURI());

    }

    public void
    setQueryClassName(final CharArrayReference queryClassNameArg){

        m_queryClassName = queryClassNameArg;

    }

    public CharArrayReference
    getQueryClassName(){

        return m_queryClassName;

    }

    /**
     * May yield null; getSystemQueriable() checks for that before switching modes.
     */
    public final Administrative
    getAdministrative() throws TLException {

        return m_queryEnvironment.getExecutionContext().getAdministrative();

    }

    /**
     * Returns a queriable that only system mode may read, such as an administrative metafile.
     * System mode is entered for the lookup and left again whether or not the lookup throws; a
     * missing administrative interface means no mode switch.
     *
     * @param uri the queriable's URI
     * @return the queriable
     */
    public final Queriable
    getSystemQueriable(final CharArrayReference uri) throws TLException {

        final Administrative administrative = getAdministrative();
        if (administrative != null)
            administrative.enterSystemMode();
        try {
            return getQueriable(uri);
        } finally {
            if (administrative != null)
                administrative.returnToUserMode();
        }

    }

    public QueryEnvironment
    getQueryEnvironment() {

        return m_queryEnvironment;

    }

    /**
     * The top of this thread's stack, i.e. the context from the latest create() not yet torn down.
     */
    public final static StaticContext
    getInstance() {

        return ((StaticContextStack)threadLocal.get()).peek();

    }

    public final PrefixMapping
    getActiveNamespaces() {

        return m_activeNamespaces;

    }

    /**
     * Replaces the namespaces declared in the constructors around the expression being compiled.
     *
     * @param activeNamespaces the namespaces, or null for none
     */
    public final void
    setActiveNamespaces(final PrefixMapping activeNamespaces) {

        m_activeNamespaces = activeNamespaces;

    }

    /**
     * A second declaration is logged at level 2, but unless the log call throws, the new base URI
     * still replaces the old one.
     */
    public final void
    setBaseURI(final CharArrayReference baseURI) throws TLException {

        assert     baseURI != null : "StaticContext::setBaseURI(): baseURI is null.";
        assert m_queryEnvironment != null : "StaticContext::setBaseURI(): m_queryEnvironment is null.";

        final CharArrayReference b = m_queryEnvironment.getBaseURI();

        if (b != null) {

            log(2, StaticException.baseUriRedeclared());

        }

        m_queryEnvironment.setBaseURI(baseURI);

    }

    /**
     * The zero-length and xmlns checks are separate ifs, so an xmlns prefix with an empty URI
     * triggers both.
     */
    public final void
    addPrefixMapping(final CharArrayReference prefix, final CharArrayReference uri) throws TLException {

        assert  prefix != null : "StaticContext::addPrefixMapping(): prefix is null."; 
        assert     uri != null : "StaticContext::addPrefixMapping(): uri is null.";

        final String prefixString = prefix.toString();

        if (uri.length() == 0) {

            error(StaticException.zeroLengthUri(prefixString));

        } if (prefixString.equals(XMLNS_PREFIX)) {

            error(StaticException.cannotMapXmlns());

        }

        // A prefix that is already mapped (other than by the system) may not be redeclared.
        final MappedNamespace m = m_prefixMap.getMapping(m_queryEnvironment, prefix, -1);

        // Level -1 is the same level used by put() below and by the fallback in
        // lookupActiveNamespaceURI().
        if (m != null) {

            // Redeclaring a system-mapped prefix such as those from loadDefaultMappings() raises
            // no error.
            if (!m.isSystemMapped()) {

                error(StaticException.prefixAlreadyMapped(prefixString, m.getNamespaceURI().toString()));

            }

        }

        m_prefixMap.put(m_queryEnvironment, prefix, uri, -1);

    }

    /**
     * An empty URI clears the default, so unprefixed element names resolve to null; a non-empty
     * one is also registered as a null-prefix global mapping. Clearing does not remove a mapping
     * registered earlier.
     */
    public final void
    setDefaultElementNamespace(final CharArrayReference uri) throws TLException {

        assert uri != null : "StaticContext::setDefaultElementNamespace(): uri is null.";

        if(uri.length() == 0) {
            m_defaultElementNamespace = null;

        } else {

            m_defaultElementNamespace = uri;
            // Register the default mapping with the in-scope namespaces.
            m_queryEnvironment.getInScopeNamespaces().addGlobalMapping(null, uri);

        }

    }

    /**
     * With an empty URI, resolveFunction() returns null for unprefixed function names.
     */
    public final void
    setDefaultFunctionNamespace(final CharArrayReference uri) throws TLException {

        assert uri != null : "StaticContext::setDefaultFunctionNamespace(): uri is null.";

        if(uri.length() == 0) {
            m_defaultFunctionNamespace = null;

        } else {
            m_defaultFunctionNamespace = uri;

        } 

    }

    /**
     * Maps the option value: unset or strip gives STRIP, preserve gives PRESERVE. Any other value
     * trips the assertion when assertions are enabled and otherwise yields STRIP.
     */
    public final int
    getXMLSpace() {
        
        final CharArrayReference value = getOption(XQueryOptions.XMLSPACE_HANDLING);
        int whiteSpaceHandling = STRIP;
        
        if (null != value &&
            !value.equals(XQueryOptions.XMLSPACE_STRIP)) {
            
            if(value.equals(XQueryOptions.XMLSPACE_PRESERVE)) {
                
                whiteSpaceHandling = PRESERVE;
                
            } else {
                
                assert false : "StaticContext::getXMLSpace(): unknown value for option."; 
                
            }
            
        }

        return whiteSpaceHandling;

    }

    /**
     * With assertions disabled, any value other than PRESERVE is stored as strip.
     */
    public final void
    setXMLSpace(final int value) {

        assert value == PRESERVE || value == STRIP : "StaticContext::setXMLSpace(): invalid value."; 
        setOption(XQueryOptions.XMLSPACE_HANDLING, value == PRESERVE ? XQueryOptions.XMLSPACE_PRESERVE : XQueryOptions.XMLSPACE_STRIP);

    }

    /**
     * A non-codepoint URI is logged at level 2, but unless the log call throws, it is still stored
     * as the default collation.
     */
    public final void
    setDefaultCollation(final CharArrayReference collationURI) throws TLException {

        assert collationURI != null : "StaticContext::setDefaultCollation(): collationURI is null.";

        // Only the codepoint collation is supported.
        if(!collationURI.equals(XQueryOptions.CODEPOINT_COLLATION)) {

            log(2, StaticException.illegalCollation(collationURI.toString()));

        }

        setOption(XQueryOptions.DEFAULT_COLLATION, collationURI);

    }

    /**
     * Read through getOption(), so a value in the query context wins over one in the execution
     * context.
     */
    public final CharArrayReference
    getDefaultCollation() {

        return getOption(XQueryOptions.DEFAULT_COLLATION);

    }

    /**
     * A clash is found against any descriptor getFunctionDescriptor() returns, including one from
     * the environment. Each pair of an old and a new signature with equal parameter counts logs
     * once: old arities {1, 2} against new {2} log once, {2, 2} against {2} twice. The new
     * definition replaces any earlier one with the same name.
     */
    public final void 
    addFunctionDefinition(final FunctionDefinition functionDefinition) throws TLException {

        final QName name = functionDefinition.getName();

        // Functions may not be declared in a reserved namespace.
        if(isIllegalNamespace(functionDefinition.getName())) {

            error(StaticException.illegalFunctionNamespace(functionDefinition.getName().getNamespaceURI().toString()));

        } //  if

        final SequenceType[][] signatures = functionDefinition.getSignatures();
        int signatureCount = signatures.length;
        FunctionDescriptor fd;

        // Report a redeclaration with a matching number of parameters.
        if((fd = getFunctionDescriptor(name, true)) != null) {

            final SequenceType[][] prevSigs = fd.getSignatures();
            int prevSigCount = prevSigs.length;

            for(int i = 0; i < prevSigCount; i++) {

                int prevParamCount = prevSigs[i].length;

                for(int j = 0; j < signatureCount; j++) {

                    if(prevParamCount == signatures[j].length) {

                        log(2, StaticException.functionRedeclared(name.toString(), signatureCount));

                    } //  if

                }  //for j

            } //  for i

        }  //if

        m_functionDefinitions.put(name, functionDefinition);

    }

    public final Iterator
    getGlobals() {

        return m_scopedVariableMap.globalsIterator();

    }

    /**
     * Global bindings are the ones walked by getGlobals(), decorateBindings() and
     * loadExternalVariables().
     */
    public final void
    setGlobalBinding(final Variable sequence) throws TLException {

        m_scopedVariableMap.globalBind(sequence);

    }

    /**
     * Adds a binding to the current scope of the scoped variable map; removeBinding() undoes it by
     * name.
     */
    public final void
    setBinding(final Variable variable) {

        m_scopedVariableMap.bind(variable);

    }

    public final Variable
    getBinding(final QName name) {

        return m_scopedVariableMap.getBinding(name);

    }

    public final void
    removeBinding(final QName name) {

        m_scopedVariableMap.unbind(name);

    }

    /**
     * Null when no user function with this name has been added.
     */
    public FunctionDefinition
    getFunctionDefinition(final QName name) {

        return (FunctionDefinition)m_functionDefinitions.get(name);

    }

    public Iterator
    getFunctionDefinitions() {

        return m_functionDefinitions.values().iterator();

    }

    public int
    getFunctionDefinitionCount() {

        return m_functionDefinitions.size();

    }

    /**
     * Null prefix: in element context, an active null-prefix mapping, else the default element
     * namespace; otherwise null. A lone "*" is returned as is for wildcards. Any other prefix
     * tries active namespaces, then declared prefixes; if error() returns, the result is null.
     */
    public CharArrayReference
    resolve(final CharArrayReference prefix, 
            final boolean elementContext) throws TLException {

        CharArrayReference resolvedPrefix;

        if(prefix == null) {

            if(elementContext) {
                resolvedPrefix = m_activeNamespaces == null ? null : m_activeNamespaces.resolve(prefix);

                if(resolvedPrefix == null) {
                    resolvedPrefix = m_defaultElementNamespace;

                } //  if

            } else {
                resolvedPrefix = null;

            }  //else

        } else if(prefix.length() == 1 && prefix.charAt(0) == '*') {

            // Allow prefix wildcard.
            resolvedPrefix = prefix;

        } else {

            resolvedPrefix = m_activeNamespaces == null ? null : m_activeNamespaces.resolve(prefix);

            // Namespaces declared in constructors are checked before declared prefixes; an
            // unresolved prefix is reported through error().
            if(resolvedPrefix == null) {

                resolvedPrefix = m_prefixMap.resolve(prefix);

            } 

            if(resolvedPrefix == null) {
                error(StaticException.unresolvablePrefix(prefix.toString()));

            }

        }

        return resolvedPrefix;

    }

    /**
     * Unlike resolve(), active namespaces are not consulted. An unresolved prefix is logged at
     * level 2 and, unless the log call throws, null is returned.
     */
    public CharArrayReference
    resolveFunction(final CharArrayReference prefix) throws TLException {

        CharArrayReference resolvedPrefix;

        if(prefix == null) {
            resolvedPrefix = m_defaultFunctionNamespace;

        } else if(prefix.length() == 1 && prefix.charAt(0) == '*') {

            resolvedPrefix = prefix;

        } else {
            resolvedPrefix = m_prefixMap.resolve(prefix);

            if(resolvedPrefix == null) {
                log(2, StaticException.unresolvablePrefix(prefix.toString()));

            }

        }

        return resolvedPrefix;

    }

    public final CharArrayReference
    getDefaultNamespaceForElements() {

        return m_defaultElementNamespace;

    }

    public final CharArrayReference 
    getDefaultNamespaceForFunctions() {

        return m_defaultFunctionNamespace;

    }

    /**
     * The query context's log decides: a false result turns the message into a thrown
     * StaticException, otherwise levels 1 and 2 are counted as errors.
     */
    public final void
    log(final int level, final String message) throws StaticException {

        if (!m_queryContext.log(level, message)) {

            throw StaticException.genericError(message);

        } else if (level == 2 || level == 1) m_errorCount++;

    }

    public final void
    log(final int level, final CharArrayReference message) throws StaticException {

        if (!m_queryContext.log(level, message)) {

            throw StaticException.genericError(message.toString());

        } else if (level == 2 || level == 1) m_errorCount++;

    }

    /**
     * Throws only when the log returns false and the message is throwable; a false result with a
     * non-throwable message falls to the else branch and is still counted at levels 1 and 2.
     */
    public final void
    log(final int level, final TLMessageEnabled message) throws TLException {

        // With TRACE set, the stack trace of every throwable message is printed before logging.
        if (TRACE != null && message.isThrowable()) ((Throwable)message).printStackTrace();

        if (!m_queryContext.log(level, message) && message.isThrowable()) {

            throw (TLException)message;

        } else if (level == 2 || level == 1) m_errorCount++;

    }

    public final int
    getErrorCount() {

        return m_errorCount;

    }

    /**
     * Post-increment: returns 2, then 3, and so on for this context.
     */
    public final int
    getNextURINumber() {
        
        return m_nextURINumber++;
        
    }

    /**
     * An explicit namespace URI is used unchanged; only a missing URI triggers prefix resolution,
     * which may yield null for an unprefixed name. The pair is looked up in the QName table.
     */
    public QName
    resolve(final XSQName xsQName, 
            final boolean elementContext) throws TLException {

        assert xsQName         != null : "StaticContext::resolve(): xsQName is null.";
        assert xsQName.getArray() != null : "StaticContext::resolve(): xsQName.source is null.";

        CharArrayReference namespaceURI = xsQName.getNamespaceURI();

        if(namespaceURI == null) {
            namespaceURI = resolve(xsQName.getPrefix(), elementContext);

        }

        return m_qNameTable.get(namespaceURI, xsQName.getLocalName());

    }

    /**
     * Query-level options take precedence; the execution context is asked only when the query
     * context has no value.
     */
    public final CharArrayReference
    getOption(final QName option) {

        final CharArrayReference value = m_queryContext.getOption(option);

        return value == null ? m_executionContext.getOption(option) : value;

    }

    /**
     * Writes only to the query context, which getOption() checks first, so the new value shadows
     * any execution-level one.
     */
    public final void
    setOption(final QName option, final CharArrayReference value) {

        m_queryContext.setOption(option, value);

    }
    
    /**
     * Returns the previous context type, which a caller can pass back later to restore it.
     */
    public SequenceType 
    swapContextType(final SequenceType contextType) {
        
        final SequenceType ret = m_contextType;
        m_contextType = contextType;

        return ret;
        
    }
    
    public SequenceType 
    getContextType() { 
        
        return m_contextType;
        
    }
    
    public final SchemaComponent 
    getType(final QName qName) {
        
        return getInScopeSchemas().getType(qName);
        
    }
    
    /**
     * Names in the TLSP namespace ask the environment for a procedure descriptor; its one
     * recognised error code gives a generic descriptor and any other exception is rethrown. Other
     * names use user definitions. A null result from either path falls back to the environment's
     * descriptor lookup.
     */
    public final FunctionDescriptor 
    getFunctionDescriptor(final QName fName, 
                          final boolean returnClause) throws TLException {

        FunctionDescriptor descriptor = null;

        if (fName.getNamespaceURI().equals(Namespaces.TLSP_URI)) {
            try {

                descriptor = m_queryEnvironment.getProcedureDescriptor(fName);

            } catch (TLException tl) {

                // An unknown procedure falls back to a generic descriptor.

                if (tl.getCode().equals("xq-dynamic-40003")) {

                    descriptor = new GenericProcedureDescriptor(fName);

                } else throw tl;

            }

        } else {

            descriptor = getFunctionDefinition(fName);

        }

        return descriptor == null ? m_queryEnvironment.getFunctionDescriptor(this, fName, returnClause) : descriptor;

    } 

    /**
     * Delegates to the environment, passing this context so the environment can use its state.
     */
    public final CharArrayReference 
    importSchema(final CharArrayReference targetNamespace, 
                 final CharArrayReference schemaLocation) throws TLException {
        
        assert m_queryEnvironment != null : "StaticContext::importSchema(): m_queryEnvironment is null."; 
        return m_queryEnvironment.importSchema(this, targetNamespace, schemaLocation);
        
    }
    
    public final void
    compileInScopeSchemas() throws TLException {
        
        assert m_queryEnvironment != null : "StaticContext::compileInScopeSchemas(): m_queryEnvironment is null.";
        m_queryEnvironment.compileInScopeSchemas();
        
    }
    
    public final CharArrayReference 
    importService(final CharArrayReference targetNamespace, 
                  final List serviceDefs) throws TLException {
        
        assert m_queryEnvironment != null : "StaticContext::importService(): m_queryEnvironment is null."; 
        return m_queryEnvironment.importService(this, targetNamespace, serviceDefs);
        
    }

    public final void
    compileInScopeServices() throws TLException {
        
        assert m_queryEnvironment != null : "StaticContext::compileInScopeServices(): m_queryEnvironment is null.";
        m_queryEnvironment.compileInScopeServices(this);
        
    }

    /**
     * One-way: nothing in this class clears the flag once set.
     */
    public final void
    useCacheProxy() {
        
        m_useCacheProxy = true;
        
    }
    public final boolean
    getUseCacheProxy() {
        
        return m_useCacheProxy;
        
    }

    /**
     * Passive namespaces are the declared prefix map, the same one used by addPrefixMapping() and
     * resolve().
     */
    public void
    addPassiveNamespace(final CharArrayReference prefix, final CharArrayReference uri) throws TLException {
       
        m_prefixMap.addGlobalMapping(prefix, uri);

    }

    public CharArrayReference
    lookupPassiveNamespaceURI(final CharArrayReference prefix) {
        
        return m_prefixMap.get(prefix);
        
    }

    public CharArrayReference
    lookupPassiveNamespacePrefix(final CharArrayReference URI) {
        
        return m_prefixMap.resolveReverse(URI, false);
        
    }
    public void
    addActiveNamespace(final CharArrayReference prefix, 
                       final CharArrayReference uri, 
                       final int activationLevel) {

        assert uri != null : "StaticContext::addActiveNamespace(): uri is null."; 
        if (m_activeNamespaces == null) { m_activeNamespaces = new PrefixMapping(); }

        m_activeNamespaces.put(m_queryEnvironment, prefix, uri, activationLevel);

    }

    /**
     * An active mapping at the given predicate level wins; a null or empty result falls back to
     * the declared prefix at level -1. For example, an active prefix bound to an empty URI yields
     * the declared URI for that prefix.
     */
    public CharArrayReference
    lookupActiveNamespaceURI(final CharArrayReference prefix, final int predicateLevel) {

        CharArrayReference URI = null;

        if(m_activeNamespaces != null) { URI = m_activeNamespaces.get(m_queryEnvironment, prefix, predicateLevel); }
        if(URI == null || URI.length() == 0) { URI = m_prefixMap.get(m_queryEnvironment, prefix, -1); }

        return URI;

    }

    /**
     * Active namespaces take precedence over declared prefixes when both map the URI.
     */
    public CharArrayReference
    lookupActiveNamespacePrefix(final CharArrayReference URI) {

        CharArrayReference prefix = m_activeNamespaces == null ? null : m_activeNamespaces.resolveReverse(URI, false);

        if(prefix == null) { prefix = m_prefixMap.resolveReverse(URI, false); }

        return prefix;

    }

    /**
     * True when the top of the function stack is non-null.
     */
    public boolean
    isProcessingUDF() {
    
        return m_udfCallStack.peek() != null;
    
    }

    /**
     * Each push must be matched by endCurrentFunction(), which asserts the stack is not empty
     * before popping.
     */
    public void 
    addToFunctionStack(final FunctionDefinition.FDInstance f) {
    
        m_udfCallStack.push(f);
    
    }

    public void
    endCurrentFunction() {

        assert !m_udfCallStack.isEmpty() : "Function stack is empty";
    
        m_udfCallStack.pop();
    
    }

    /**
     * Compares by identity, not equals(), and stops scanning at the first match.
     */
    public boolean
    isInFunctionStack(final FunctionDefinition.FDInstance f) {

        final Iterator it = m_udfCallStack.iterator();
        boolean retVal = false;

        while(it.hasNext() && !retVal){

            retVal = ((FunctionDefinition.FDInstance)it.next()) == f;

        }
        return retVal;

    }

    /**
     * The most recently pushed function instance, i.e. the one being processed.
     */
    public FunctionDefinition.FDInstance
    getCurrentUDF() {

        return (FunctionDefinition.FDInstance)m_udfCallStack.peek();
    
    }

    public final boolean 
    hasUDFBeenInlined() {
        
        return m_hasUDFBeenInlinedFlag;
        
    }

    /**
     * One-way: nothing in this class clears the flag.
     */
    public final void 
    setUDFInlinedFlag() {
        
        m_hasUDFBeenInlinedFlag = true;
        
    }

    /**
     * Does nothing when no active namespace has ever been added, since the mapping is created
     * lazily.
     */
    public void
    unwindActiveNamespaces(final int activationLevel) {

        if(m_activeNamespaces != null) {

            m_activeNamespaces.unwind(m_queryEnvironment, activationLevel);

        }

    }

    /**
     * Each call creates a new dynamic queriable sharing the virtual queriable's schema definition,
     * which must be a GenericSchemaDefinition. It is registered in the environment under the
     * lexical form and given the index the environment assigned.
     */
    public final DynamicQueriable
    getDynamicQueriable(final CharArrayReference lexical) {

        assert lexical != null : "BaseContext::getDynamicQueriable(): lexical is null.";

        final Queriable schemalessQueriable = getVirtualQueriable();
        final DynamicQueriable dynamicQueriable = new DynamicQueriable((GenericSchemaDefinition)schemalessQueriable.getSchemaDefinition());

        final QueriableReference queriableReference = m_queryEnvironment.addQueriable(lexical, dynamicQueriable, true);
        dynamicQueriable.setIndex(queriableReference.getIndex());

        return dynamicQueriable;

    }

    private void 
    loadExternalVariables() {

        m_externalVariables = new ArrayList();

        Iterator i = m_scopedVariableMap.globalsIterator();

        while(i.hasNext()) {

            Variable v = (Variable)i.next();

            if(v.isExternal()){

                final int index = ((ExternalVariableExpression)v).getIndex();
                if (index > -1)
                {
                    // Sets the variable's own index, whatever the global iteration order, so the
                    // indices must be dense from 0. Variables with index -1, such as those added
                    // through register(), are left out.
                    while (m_externalVariables.size() <= index)
                    {
                        // Pads with nulls up to the index: with indices 2 then 0, the list becomes
                        // [null, null, v2], then [v0, null, v2]; a missing index 1 would leave a
                        // null there.
                        m_externalVariables.add(null);
                    }
                    m_externalVariables.set(index,
                                            ExternalVariableFactory.create(((ExternalVariableExpression)v).getName(),
                                                                           ((ExternalVariableExpression)v).getSequenceType()));
                }
            }
        }
    }

    /**
     * Produces a new list of factory copies in the same order and size as the cached list.
     */
    private ArrayList 
    copyExternalVariables(){
        ArrayList toReturn = new ArrayList(m_externalVariables.size());
        
        for(Iterator i = m_externalVariables.iterator(); i.hasNext();){
            toReturn.add(ExternalVariableFactory.copy((ExternalVariable)i.next()));
        }

        return toReturn;
    }

    /**
     * Nine system mappings; addPrefixMapping() lets a query redeclare any of these prefixes
     * without an error.
     */
    private void 
    loadDefaultMappings() {

        m_prefixMap.addSystemMapping(Namespaces.TIG_PREFIX, Namespaces.TIG_URI);
        m_prefixMap.addSystemMapping(Namespaces.FN_PREFIX, Namespaces.FN_URI);
        m_prefixMap.addSystemMapping(Namespaces.XDT_PREFIX, Namespaces.XDT_URI);  
        m_prefixMap.addSystemMapping(Namespaces.OP_PREFIX, Namespaces.OP_URI);
        m_prefixMap.addSystemMapping(Namespaces.LOCAL_PREFIX, Namespaces.LOCAL_URI);
        m_prefixMap.addSystemMapping(Namespaces.XS_PREFIX, Namespaces.XS_URI);
        m_prefixMap.addSystemMapping(Namespaces.XSI_PREFIX, Namespaces.XSI_URI);
        m_prefixMap.addSystemMapping(Namespaces.WSDL_PREFIX, Namespaces.WSDL_URI);
        m_prefixMap.addSystemMapping(Namespaces.TLSP_PREFIX, Namespaces.TLSP_URI);

    }

    /**
     * Instances come only from create(), which pushes them onto the thread's stack.
     */
    private StaticContext() {

    } // Instances are made through create().

    /**
     * First value returned by getNextURINumber().
     */
    private static final int         START_URI_NUMBER = 2;
    /**
     * Compared against the prefix's string form in addPrefixMapping().
     */
    private static final String XMLNS_PREFIX = "xmlns";

    /**
     * Null means no default element namespace; set through setDefaultElementNamespace().
     */
    private CharArrayReference   m_defaultElementNamespace;
    private CharArrayReference   m_defaultFunctionNamespace;
    private CharArrayReference   m_queryClassName;

    /**
     * Assigned in create() from the environment's in-scope namespaces; holds both system and
     * declared prefixes.
     */
    private PrefixMapping    m_prefixMap;

    /**
     * Raised by addMessage() and the log() methods for levels 1 and 2.
     */
    private int          m_errorCount;
    private int          m_nextURINumber;

    /**
     * Keyed by function QName, so a later definition with the same name replaces the earlier one.
     */
    private Map          m_functionDefinitions;
    private ScopedVariableMap  m_scopedVariableMap;
    private SequenceType        m_contextType;

    /**
     * Null until the first getExternalVariables() call; may contain null gaps.
     */
    private ArrayList        m_externalVariables;

    // Holds the active prefix-uri mappings for the nested scopes.
    private PrefixMapping    m_activeNamespaces;
    /**
     * Set by setUDFInlinedFlag() and never cleared in this class.
     */
    private boolean          m_hasUDFBeenInlinedFlag;
    private boolean          m_useCacheProxy;

} // StaticContext
