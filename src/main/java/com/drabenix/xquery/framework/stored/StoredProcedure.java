package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.parser.MappedNamespace;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.StoredQuery;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.framework.AbstractXQueryStatement;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.framework.OutputSequenceWrapper;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.monitor.XQueryEventFactory;
import com.drabenix.xquery.monitor.XQueryEventNotifier;
import com.drabenix.xquery.webservices.wsdl.ServiceDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A TL procedure.  Procedures are represented as <code>XML</code> fragments.
 * A procedure fragment has the form:
 * <pre>
 *     &lt;procedure name="<i>name</i>" returns='<i>type</i>'&gt;
 *       &lt;query&gt;<i>query-string</i>&lt;/query&gt;
 *       &lt;external name="<i>name</i>' type='<i>type</i>'/&gt;
 *        .
 *        .
 *        .
 *       &lt;compiled name="<i>name</i>" method="<i>encoding</i>"&gt;<i>binary-encoded</i>&lt;/compiled&gt;?
 *       &lt;environment base-uri="<i>uri</i>"?&gt;?
 *         &lt;name-table&gt;
 *           &lt;name index="<i>numeric-index</i>"&gt;<i>qname</i>&lt;/name&gt;
 *            .
 *            .
 *            .
 *         &lt;/name-table&gt;
 *         &lt;namespace prefix="<i>prefix</i>" uri="<i>namespace</i>"/&gt;?
 *          .
 *          .
 *          .
 *         &lt;resources&gt;
 *           &lt;schema uri="<i>uri</i>" location="<i>location</i>"?/&gt;?
 *            .
 *            .
 *            .
 *           &lt;service uri="<i>uri</i>"&gt;
 *              &lt;operation name="<i>name</i>" port="<i>name</i>"?&gt;?
 *               .
 *               .
 *               .
 *           &lt;/service&gt;
 *            .
 *            .
 *            .
 *         &lt;/resources&gt;
 *       &lt;/environment&gt;
 *       &lt;queriable version="<i>version</i>" uri="<i>uri</i>" dynamic="<i>boolean</i>"&gt;
 *         <i>implementation-specific</i>
 *       &lt;/queriable&gt;?
 *        .
 *        .
 *        .
 *     &lt;/procedure&gt;
 * </pre>
 * @see StoredQuery
 */
public class StoredProcedure
    extends AbstractXQueryStatement implements StoredQuery
{
    /** The URI under which this <code>procedure</code> will be stored.
     */
    protected CharArrayReference m_storageURI;

    /** The default system context.
     */
    private DefaultSystemContext m_defaultSystemContext;

    /** Constructor.
     * @param engine an <code>XQueryEngine</code> instance
     * @param uri the URI under which this <code>procedure</code> will be stored
     * @param uniqueId a query identifier
     * @param statement the TL statement
     * @param notifier a notifier for <code>XQueryEvent</code> instances
     */
    public StoredProcedure(final XQueryEngine engine, final CharArrayReference uri, final CharArrayReference uniqueId, final CharArrayReference statement, final XQueryEventNotifier notifier)
    {
        super(engine, uniqueId, statement, notifier);
        m_storageURI = uri;
        m_externalVariables = new ArrayList();
        // The system context resolves names for addExternalVariable, and the retrieve loader works
        // through it too; the three system mappings let stored type names such as xs:integer
        // resolve without a namespace declaration in the stored XML.
        m_defaultSystemContext = new DefaultSystemContext(m_queryEnvironment);
        // Entries added as system mappings are the kind store() leaves out of the namespace list,
        // so these prefixes never get written back.
        m_defaultSystemContext.getPrefixMapping().addSystemMapping(Namespaces.XS_PREFIX, Namespaces.XS_URI);
        m_defaultSystemContext.getPrefixMapping().addSystemMapping(Namespaces.XDT_PREFIX, Namespaces.XDT_URI);
        m_defaultSystemContext.getPrefixMapping().addSystemMapping(Namespaces.TIG_PREFIX, Namespaces.TIG_URI);
    }

    /** Constructor.
     * @param engine an <code>XQueryEngine</code> instance
     * @param uri the URI under which this <code>procedure</code> will be stored
     * @param uniqueId a query identifier
     * @param notifier a notifier for <code>XQueryEvent</code> instances
     */
    public StoredProcedure(final XQueryEngine engine, final CharArrayReference uri, final CharArrayReference uniqueId, final XQueryEventNotifier notifier)
    {
        // With no statement text, the query is expected to come from retrieve(), which fills it
        // through setQuery.
        this(engine, uri, uniqueId, CharArrayReference.NULL_REFERENCE, notifier);
    }

    /** Bind external variables.
     * @param context an execution context instance
     * @param staticContext a static context instance
     */
    protected void bindGlobals(final ExecutionContext context, final StaticContext staticContext) throws TLException
    {
    }
    
    /** Closes the statement and all related resources.
     */
    public void close() throws TLException
    {
        // Only the assertions touch the execution context and log; the closing event goes out only
        // when the notifier is active, and nothing else is released here.
        assert m_queryEnvironment != null : "AbstractXQueryStatement::execute(): m_queryEnvironment is null.";
        assert m_queryEnvironment.getExecutionContext() != null : "AbstractXQueryStatement::execute(): execution context is null.";
        final ExecutionContext executionContext = m_queryEnvironment.getExecutionContext();
        assert executionContext != null : "AbstractXQueryStatement::execute(): executionContext is null.";
        final Log tlLog = executionContext.getLog();
        assert tlLog != null : "AbstractXQueryStatement::execute(): log is null.";
        if (m_xqueryEventNotifier.isActive())
        {
            m_xqueryEventNotifier.notifyEventListeners(XQueryEventFactory.queryClosed(this));
        }
    }

    /** Stores the <code>procedure</code> under its URI.
     */
    public void store() throws TLException
    {
        // A null output sequence makes store write to the Writeable found under m_storageURI.
        store(null);
    }

    /** Stores the <code>procedure</code>.
     * @param outputSequence the <code>OutputSequence</code> to receive
     * the XML representation
     */
    public void store(final OutputSequence outputSequence)
        throws TLException
    {
        assert m_queryEnvironment != null : "StoredProcedure::store(): m_queryEnvironment is null.";
        final ExecutionContext executionContext = m_queryEnvironment.getExecutionContext();
        assert executionContext != null : "StoredProcedure::store(): executionContext is null.";
        OutputSequence outSeq = outputSequence;
        Writeable writeable = null;
        // When the caller supplies a sequence, it decides where the XML goes and m_storageURI is
        // only written as the name attribute.
        if (outSeq == null)
        {
            final DefaultSystemContext systemContext = new DefaultSystemContext(executionContext);
            writeable = executionContext.getWriteable(systemContext, m_storageURI);
            assert writeable != null : "StoredProcedure::store(): writeable is null.";
            // Output item 0 is requested with an XSString value, and the wrapper ties it to the
            // new system context.
            outSeq = OutputSequenceWrapper.wrap(systemContext, writeable.getOutputSequence(0, new XSString()));
        }
// Preallocate commonly used values.
        assert outSeq != null : "StoredProcedure::store(): outputSequence is null.";
        // These two holders are reattached for each index, version and dynamic flag written below,
        // so a value must be written before the holder is reattached.
        final XSInteger xsInteger = new XSInteger();
        final XSBoolean xsBoolean = new XSBoolean();
// Use the output sequence's QName table, or a new one if it has none.
        QNameTable qNameTable = (outSeq.getNameTable() != null) ? outSeq.getNameTable() : new QNameTable();
        final UnsyncStringBuffer unsynchronizedStringBuffer = new UnsyncStringBuffer();
        final QName qNameProcedure = qNameTable.get(null, "procedure");
        final QName qNameName = qNameTable.get(null, "name");
        final QName qNameReturns = qNameTable.get(null, "returns");
        final QName qNameQuery = qNameTable.get(null, "query");
        final QName qNameExternal = qNameTable.get(null, "external");
        final QName qNameNamespace = qNameTable.get(null, "namespace");
        final QName qNameType = qNameTable.get(null, "type");
        final QName qNameCompiled = qNameTable.get(null, "compiled");
        final QName qNameEnvironment = qNameTable.get(null, "environment");
        final QName qNameBaseURI = qNameTable.get(null, "base-uri");
        final QName qNameNameTable = qNameTable.get(null, "name-table");
        final QName qNameIndex = qNameTable.get(null, "index");
        final QName qNameURI = qNameTable.get(null, "uri");
        final QName qNamePrefix = qNameTable.get(null, "prefix");
        final QName qNameVersion = qNameTable.get(null, "version");
        final QName qNameQueriable = qNameTable.get(null, "queriable");
        final QName qNameMethod = qNameTable.get(null, "method");
        final QName qNameDynamic = qNameTable.get(null, "dynamic");
        final QName qNameResources = qNameTable.get(null, "resources");
        final QName qNameSchema = qNameTable.get(null, "schema");
        final QName qNameService = qNameTable.get(null, "service");
        final QName qNameLocation = qNameTable.get(null, "location");
        final QName qNameOperation = qNameTable.get(null, "operation");
        final QName qNamePort = qNameTable.get(null, "port");
// The type of the procedure.  This is stored in a re-usable buffer since the type is used immediately and is not stored as a
// structure.
        try
        {
            // This buffer is reused for every external variable type, so each use clears it first
            // and each attribute is stored before the next clear.
            unsynchronizedStringBuffer.clear();
            // An empty return type is written as the lexical form of SequenceType.EMPTY; otherwise
            // the common ancestor type is followed by its occurrence indicator, for example
            // "xs:integer*". A query stored before static analysis (-pa) has no return type yet.
            if (m_returnType != null && m_returnType.isEmpty())
            {
                unsynchronizedStringBuffer.write(SequenceType.EMPTY.toString());
            }
            else if (m_returnType != null)
            {
                m_returnType.lowestCommonAncestor().writeLexicalForm(unsynchronizedStringBuffer);
                SequenceType.writeOccurrenceIndicator(unsynchronizedStringBuffer, m_returnType.getOccurrenceIndicator());
            }
        }
        catch (IOException ioException)
        {
            // Writing to an in-memory buffer is not expected to throw, so this only asserts.
            assert false : "StoredProcedure::store(): ioException thrown.";
        }
// Encode the appropriate XML write events.
        try
        {
// Encode the &lt;procedure&gt; element.
            outSeq.storeElement(null, qNameProcedure, 0, null, false);
            // The fourth argument is the nesting depth: 0 for procedure, 1 for its children, 2 for
            // theirs, and so on down to 5 for operation attributes.
            outSeq.storeAttribute(null, qNameName, m_storageURI, 1, null, null, true);
            // Without a return type the returns attribute is left out, as the loader allows.
            if (m_returnType != null)
            {
                outSeq.storeAttribute(null, qNameReturns, unsynchronizedStringBuffer, 1, null, null, true);
            }
// Encode the &lt;query&gt; element.
            outSeq.storeElement(null, qNameQuery, 1, null, false);
            outSeq.storeText(m_statement, 2, true);
// Encode the external variable elements.
            final Iterator iterator = getExternalVariables().iterator();
            // Variables are written in list order; the provider binds values in that same order,
            // so the order here fixes the call interface.
            while (iterator.hasNext())
            {
                final ExternalVariable externalVariable = (ExternalVariable)iterator.next();
// Encode the &lt;external&gt; element.
                outSeq.storeElement(null, qNameExternal, 1, null, true);
// Encode the name attribute.
                outSeq.storeAttribute(null, qNameName, externalVariable.getName().getClarkForm(), 2, null, null, true);
// Encode the type attribute.
                try
                {
                    unsynchronizedStringBuffer.clear();
                    externalVariable.getType().writeLexicalForm(unsynchronizedStringBuffer);
                }
                catch (IOException ioException)
                {
                    assert false : "StoredProcedure::store(): ioException thrown.";
                }
                outSeq.storeAttribute(null, qNameType, unsynchronizedStringBuffer, 2, null, null, true);
            }
// If we have compiled bytecode then store it.
            if (m_byteCode != null)
            {
                // Outside an initialized dynamic context the encoding falls back to Base64, and
                // the method attribute records which was used so the loader can decode it.
                final CharArrayReference binaryEncoding = (DynamicContext.isInitialized()) ? DynamicContext.getInstance().getOption(XQueryOptions.BINARY_ENCODING) : XQueryOptions.BASE64_ENCODING;
// Encode the compiled query.
                outSeq.storeElement(null, qNameCompiled, 1, null, false);
                outSeq.storeAttribute(null, qNameName, getUniqueId(), 2, null, null, true);
                outSeq.storeAttribute(null, qNameMethod, binaryEncoding, 2, null, null, true);
                outSeq.storeBinary(null, m_byteCode, 0, m_byteCode.length, 2, true);
            }
// Encode the query's environment.
            CharArrayReference baseURI = m_queryEnvironment.getBaseURI();
            outSeq.storeElement(null, qNameEnvironment, 1, null, false);
            // The base-uri attribute is optional and is left out when the environment has none.
            if (baseURI != null)
            {
                outSeq.storeAttribute(null, qNameBaseURI, baseURI, 2, null, null, true);
            }
// Encode the &lt;name-table&gt; element.
            outSeq.storeElement(null, qNameNameTable, 2, null, false);
// Encode the &lt;name&gt; elements.
            final QNameTable environmentQNameTable = m_queryEnvironment.getQNameTable();
            final int size = environmentQNameTable.getSize();
            // QName table indexes are 1-based and run to getSize() inclusive; the index attribute
            // holds each name's unique id, which compiled code refers to.
            for (int i = 1; i <= size; i++)
            {
                final QName qName = environmentQNameTable.get(i);
                xsInteger.attachInteger(qName.getUniqueId());
                outSeq.storeElement(null, qNameName, 3, null, false);
                outSeq.storeAttribute(null, qNameIndex, xsInteger, 4, null, null, true);
                outSeq.storeText(qName.getClarkForm(), 4, true);
            }
// Encode the namespace mappings.
            final PrefixMapping namespaceTable = m_queryEnvironment.getInScopeNamespaces();
            final Iterator it = namespaceTable.iterator();
            while (it.hasNext())
            {
                final MappedNamespace mappedNamespace = (MappedNamespace)it.next();
                // Only global mappings that are not system mappings are stored; system prefixes
                // are added again when a procedure is retrieved.
                if (mappedNamespace.isGlobal() && (!mappedNamespace.isSystemMapped()))
                {
                    outSeq.storeElement(null, qNameNamespace, 2, null, true);
                    outSeq.storeAttribute(null, qNamePrefix, mappedNamespace.getPrefix(), 3, null, null, true);
                    outSeq.storeAttribute(null, qNameURI, mappedNamespace.getNamespaceURI(), 3, null, null, true);
                }
            }
// Encode the &lt;resources&gt; element.
            outSeq.storeElement(null, qNameResources, 2, null, false);
// Encode the &lt;schema&gt; elements.
            final Iterator schemaURIIterator = m_queryEnvironment.getSchemaURIs();
            // The schema iterator yields pairs: a URI, then its location, which may be null; the
            // second next() call consumes the location so the loop stays aligned on URIs.
            while (schemaURIIterator.hasNext())
            {
                outSeq.storeElement(null, qNameSchema, 3, null, true);
                outSeq.storeAttribute(null, qNameURI, (CharArrayReference)schemaURIIterator.next(), 4, null, null, true);
                // A list with an odd count gives its last URI no location.
                CharArrayReference location = (schemaURIIterator.hasNext()) ? (CharArrayReference)schemaURIIterator.next() : null;
                if (location != null)
                {
                    outSeq.storeAttribute(null, qNameLocation, location, 4, null, null, true);
                }
            }
// Encode the &lt;service&gt; elements.
            final Iterator serviceURIIterator = m_queryEnvironment.getServiceURIs();
            while (serviceURIIterator.hasNext())
            {
                final CharArrayReference serviceURI = (CharArrayReference)serviceURIIterator.next();
                // Service entries alternate the same way: a URI, then a list of definitions or
                // null; with no list the service element is written as empty.
                List serviceDefinitions = (serviceURIIterator.hasNext()) ? (List)serviceURIIterator.next() : null;
                outSeq.storeElement(null, qNameService, 3, null, (serviceDefinitions == null));
                outSeq.storeAttribute(null, qNameURI, serviceURI, 4, null, null, true);
                if (serviceDefinitions != null)
                {
                    Iterator serviceDefinitionIterator = serviceDefinitions.iterator();
                    while (serviceDefinitionIterator.hasNext())
                    {
                        final ServiceDefinition serviceDefinition = (ServiceDefinition)serviceDefinitionIterator.next();
                        final CharArrayReference operation = serviceDefinition.getServiceName().getLocalName();
                        final CharArrayReference port = serviceDefinition.getPortName().getLocalName();
                        outSeq.storeElement(null, qNameOperation, 4, null, true);
                        outSeq.storeAttribute(null, qNameName, operation, 5, null, null, true);
                        // The port attribute is optional and omitted when the port name has no
                        // local name.
                        if (port != null)
                        {
                            outSeq.storeAttribute(null, qNamePort, port, 5, null, null, true);
                        }
                    }
                }
            }
// Encode the &lt;queriable&gt; elements.
            final Iterator queriableIterator = m_queryEnvironment.getQueriables();
            while (queriableIterator.hasNext())
            {
                final QueriableReference queriableReference = (QueriableReference)queriableIterator.next();
                final boolean dynamic = queriableReference.isDynamic();
                final Queriable queriable = queriableReference.getQueriable();
                // Each queriable records its version, URI and dynamic flag, then writes its own
                // state nested at depth 2.
                xsInteger.attachInteger(queriable.getVersion());
                xsBoolean.attach(dynamic);
                outSeq.storeElement(null, qNameQueriable, 1, null, false);
                outSeq.storeAttribute(null, qNameVersion, xsInteger, 2, null, null, true);
                outSeq.storeAttribute(null, qNameURI, queriable.getURI(), 2, null, null, true);
                outSeq.storeAttribute(null, qNameDynamic, xsBoolean, 2, null, null, true);
                queriable.saveState(outSeq, 2);
            }
        }
        finally
        {
            // setComplete runs even when encoding fails, so the output sequence is always closed;
            // on failure the stored XML may be partial.
            outSeq.setComplete();
        }
    }

    /** Retrieves the <code>procedure</code> stored under its URI.  If the retrieval fails for whatever reason then
     * <code>m_queryEnvironment</code> will be in an inconsistent state.
     */
    public void retrieve()
        throws TLException
    {
// Get the procedure manager.
        final ExecutionContext executionContext = m_queryEnvironment.getExecutionContext();
        assert executionContext != null : "StoredProcedure::retrieve(): executionContext is null.";
        final ProcedureManager procedureManager = executionContext.getProcedureManager();
        // A context without a procedure manager cannot hold stored procedures, so retrieval fails
        // at once.
        if (procedureManager == null)
        {
            throw QueryException.storedProceduresNotSupported();
        }
// A procedure that is not stored gives the error for which a query's call falls back to a generic descriptor.
        if (!procedureManager.storedProcedureExists(new DefaultSystemContext(executionContext), m_storageURI))
        {
            throw DynamicException.storedProcedureNotFound(m_storageURI.toString());
        }
// Get the input sequence for the stored procedure.
        final InputSequence inputSequence = procedureManager.getStoredProcedure(new DefaultSystemContext(executionContext), m_storageURI);
        assert inputSequence != null : "StoredProcedure::retrieve(): inputSequence is null.";
// The environment gets the system mappings that the stored types are written with, as a prepared
// query's static context gives them.
        m_queryEnvironment.getInScopeNamespaces().addSystemMapping(Namespaces.XS_PREFIX, Namespaces.XS_URI);
        m_queryEnvironment.getInScopeNamespaces().addSystemMapping(Namespaces.XDT_PREFIX, Namespaces.XDT_URI);
        m_queryEnvironment.getInScopeNamespaces().addSystemMapping(Namespaces.TIG_PREFIX, Namespaces.TIG_URI);
// Read the input sequence for the stored procedure.
        final ProcedureLoader loader = new ProcedureLoader(m_defaultSystemContext, this);
        try
        {
            // The loader fills this object through the package-private setters while it reads the
            // stored XML.
            InputUtility.read(inputSequence, loader);
        }
        finally
        {
            // The loader is always completed, even when reading fails; in that case m_state is not
            // set and the environment may be half filled.
            loader.setComplete();
        }
// Assume that if we survive this far then the prepared statement is ready for use.
        m_state = PREPARED;
    }

    /** Sets the type of the return sequence.
     * @param returnType the return type
     */
    final void setReturnType(final SequenceType returnType)
    {
        assert returnType != null : "StoredProcedure::setReturnType(): returnType is null.";
        m_returnType = returnType;
    }

    /** Adds an external variable.
     * @param name the <code>QName</code> of the variable
     * @param type the type assigned to the variable
     */
    public void addExternalVariable(final CharArrayReference name, final CharArrayReference type)
        throws TLException
    {
        final QName qName = ExternalVariableFactory.resolveName(m_defaultSystemContext, name.toString());
        final SequenceType returnType = ExternalVariableFactory.resolveType(m_defaultSystemContext, type.toString());
        // Names and types resolve against the system context, so xs, xdt and tig prefixes work
        // without declarations; each call appends, so duplicates are kept.
        m_externalVariables.add(ExternalVariableFactory.create(qName, returnType));
    }

    /** Sets the text for the prepared statement.
     */
    void setQuery(final CharArrayReference statement)
    {
        assert statement != null : "StoredProcedure::setQuery(): statement is null.";
        m_statement = statement;
    }

    /** Sets the byte code for the stored procedure.
     * @param byteCode an array of classfile bytes that constitute the code for the query program
     */
    void setByteCode(final byte[] byteCode)
    {
        assert byteCode != null : "StoredProcedure::setByteCode(): byteCode is null.";
        m_byteCode = byteCode;
    }

    /** Sets the <code>QueryProgram</code> instance for this prepared statement.
     * @param queryProgram the <code>QueryProgram</code> instance to be managed
     */
    void setQueryProgram(final QueryProgram queryProgram)
    {
        assert queryProgram != null : "StoredProcedure::setQueryProgram(): queryProgram is null.";
        m_queryProgram = queryProgram;
    }

    /** Gets the query environment.
     * @return the query environment
     */
    QueryEnvironment getQueryEnvironment()
    {
        return m_queryEnvironment;
    }

    /** Returns a <code>String</code> representation of the <code>StoredProcedure</code> instance.
     * @return a <code>String</code> representation of the <code>StoredProcedure</code> instance
     */
    public String toString()
    {
        return new StringBuffer().append("Query: <").append((Object)m_statement).append("> Return type: <").append(m_returnType).append("> Storage URI: <").append((Object)m_storageURI).append(">").toString();
    }

}
