/*
 * Rebuilds a StoredProcedure by parsing its stored document with a table-driven parser: setup()
 * registers element and attribute names so that their symbol numbers index STATE_MACHINE, and each
 * child element takes the state found in its parent's row. Start actions read attributes,
 * textAction buffers the text of query, name and compiled elements, and end actions hand the
 * results to the StoredProcedure and its QueryEnvironment. The return type and external variables
 * are held back and set only when the environment element ends. The content of each queriable
 * element is forwarded through the OutputSequence overrides to the sink that the queriable's
 * loadState returns, with depths made relative to that element.
 */
package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.semtex.SemtexParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.framework.XQueryClassLoader;
import com.drabenix.xquery.webservices.wsdl.ServiceDefinition;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a stored procedure document back into a StoredProcedure: the reverse of
 * StoredProcedure.store(). It restores the return type, the query, the external variables, the
 * compiled program, the environment (base URI, name table, namespaces, imported schemas and
 * services) and the state of the queriables.
 */
public class ProcedureLoader extends SemtexParser implements Procedure
{
    /**
     * State numbers are the cell values of STATE_MACHINE, not symbol numbers: the query element
     * has symbol 3, and the procedure row holds 1 in column 3, so it gets STATE_QUERY.
     */
    private static final int STATE_PROCEDURE = 0;
    private static final int STATE_QUERY = 1;
    private static final int STATE_EXTERNAL = 2;
    private static final int STATE_COMPILED = 3;
    private static final int STATE_ENVIRONMENT = 4;
    private static final int STATE_NAME_TABLE = 5;
    private static final int STATE_NAME = 6;
    private static final int STATE_NAMESPACE = 7;
    private static final int STATE_RESOURCES = 8;
    private static final int STATE_SCHEMA = 9;
    private static final int STATE_SERVICE = 10;
    private static final int STATE_OPERATION = 11;
    private static final int STATE_QUERIABLE = 12;

    /**
     * The context resolves queriables, schemas, services, types and prefixes; the procedure
     * receives the query, byte code, program, return type and external variables.
     */
    private final DefaultSystemContext m_context;
    private final StoredProcedure m_storedProcedure;
    private final QueryEnvironment m_queryEnvironment;

    /**
     * Text of the element being read (query, compiled, name).
     */
    private final UnsyncStringBuffer m_text = new UnsyncStringBuffer();
    /**
     * Binary content of the compiled element.
     */
    private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
    /**
     * Class name given to XQueryClassLoader.instantiate, and the encoding method used by decode
     * when the program arrives as text.
     */
    private CharArrayReference m_compiledName;
    private CharArrayReference m_compiledMethod;
    /**
     * True only between the start and end of the compiled element, so storeBinary collects bytes
     * there and nowhere else.
     */
    private boolean m_isCompiled;

    /**
     * Service definitions of the service being read, or <code>null</code> when none is listed.
     */
    private List m_serviceDefinitions;
    private CharArrayReference m_serviceURI;
    /**
     * Set when at least one schema or service is imported, so the environment's end compiles only
     * what was read.
     */
    private boolean m_hasSchemas;
    private boolean m_hasServices;

    /**
     * The stored return type, and the external variables as name and type pairs; they are
     * resolved once the environment, with its name table, is read.
     */
    private CharArrayReference m_returns;
    /**
     * A flat list of alternating entries, name then type, two for each external element; the loop
     * in endElementAction relies on its size being even.
     */
    private final List m_externals = new ArrayList();

    /**
     * The sink of the state of the queriable being read, or <code>null</code>.
     */
    private OutputSequence m_stateSink;
    /**
     * The depth of the queriable element whose state is being read.
     */
    private int m_stateDepth = -1;
    /**
     * The depth of the last queriable element seen.
     */
    private int m_queriableDepth;

    /**
     * Assigned in setup(); they stay null until it runs, and startElementAction reads attributes
     * through them.
     */
    private QName QNAME_NAME;
    private QName QNAME_RETURNS;
    private QName QNAME_TYPE;
    private QName QNAME_METHOD;
    private QName QNAME_BASE_URI;
    private QName QNAME_PREFIX;
    private QName QNAME_URI;
    private QName QNAME_LOCATION;
    private QName QNAME_PORT;
    private QName QNAME_DYNAMIC;

    /**
     * Creates a loader.
     *
     * @param context The system context names and types are resolved in.
     * @param storedProcedure The procedure to fill.
     */
    public ProcedureLoader(DefaultSystemContext context, StoredProcedure storedProcedure)
    {
        // The parser's own names stay out of the environment's name table, whose unique ids the
        // compiled code refers to.
        super();
        assert context != null : "ProcedureLoader(): context is null.";
        assert storedProcedure != null : "ProcedureLoader(): storedProcedure is null.";
        m_context = context;
        m_storedProcedure = storedProcedure;
        // Every part of the environment that is read (base URI, names, namespaces, schemas,
        // services, queriables) goes into this object taken from the procedure.
        m_queryEnvironment = storedProcedure.getQueryEnvironment();
    }

    protected int getRootSymbol()
    {
        // Symbol 2 is the procedure element: setup() registers "*" as symbol 1 and procedure as
        // symbol 2, matching the rows of STATE_MACHINE.
        return 2;
    }

    protected int getStartState()
    {
        return STATE_PROCEDURE;
    }

    protected int[][] getStateMachine()
    {
        return STATE_MACHINE;
    }

    /**
     * Nothing is built per element, so null is returned and all progress is kept in fields.
     */
    protected Object startElementAction(QName qname, CharArrayReference prefix, Attributes attributes,
        boolean isTerminal, int state, Object object) throws Exception
    {
        switch (state)
        {
            case STATE_PROCEDURE:
            {
                // Kept as a copy because it is used only when the environment element ends.
                m_returns = copy(attributes.getValue(QNAME_RETURNS));
                break;
            }
            // Query and name share one text buffer; clearing it here keeps the text of an earlier
            // element out of this one.
            case STATE_QUERY:
            case STATE_NAME:
                m_text.clear();
                break;
            // Both attributes are required: a missing name fails in toLexical and a missing type
            // fails on copy. The name is turned into prefix:local form now, but it is added to the
            // procedure only at the environment's end.
            case STATE_EXTERNAL:
            {
                CharArrayReference name = attributes.getValue(QNAME_NAME);
                CharArrayReference type = attributes.getValue(QNAME_TYPE);
                m_externals.add(toLexical(name));
                m_externals.add(type.copy(true));
                break;
            }
            // A compiled program arrives either as encoded text or as binary content, so both
            // buffers are emptied before either is filled.
            case STATE_COMPILED:
                m_text.clear();
                m_bytes.reset();
                m_isCompiled = true;
                m_compiledName = copy(attributes.getValue(QNAME_NAME));
                m_compiledMethod = copy(attributes.getValue(QNAME_METHOD));
                break;
            case STATE_ENVIRONMENT:
            {
                CharArrayReference baseURI = attributes.getValue(QNAME_BASE_URI);
                if (baseURI != null)
                    m_queryEnvironment.setBaseURI(baseURI.copy(true));
                break;
            }
            // A namespace without a uri is skipped; the prefix may be missing, and then copy
            // passes null on as the prefix.
            case STATE_NAMESPACE:
            {
                CharArrayReference prefix2 = attributes.getValue(QNAME_PREFIX);
                CharArrayReference uri = attributes.getValue(QNAME_URI);
                if (uri != null)
                    m_queryEnvironment.getInScopeNamespaces().addGlobalMapping(copy(prefix2), uri.copy(true));
                break;
            }
            case STATE_SCHEMA:
            {
                CharArrayReference uri = attributes.getValue(QNAME_URI);
                // The uri is required; the location hint is optional and passed as null when
                // absent.
                m_queryEnvironment.importSchema(m_context, uri.copy(true), copy(attributes.getValue(QNAME_LOCATION)));
                m_hasSchemas = true;
                break;
            }
            case STATE_SERVICE:
                m_serviceURI = copy(attributes.getValue(QNAME_URI));
                // Dropping the previous service's definitions means a service without operation
                // children is imported with null.
                m_serviceDefinitions = null;
                break;
            case STATE_OPERATION:
            {
                // The list is created on the first operation, so services that list operations get
                // a list and others get null.
                if (m_serviceDefinitions == null)
                    m_serviceDefinitions = new ArrayList();
                m_serviceDefinitions.add(new ServiceDefinition(copy(attributes.getValue(QNAME_NAME)),
                    copy(attributes.getValue(QNAME_PORT))));
                break;
            }
            case STATE_QUERIABLE:
            {
                // The uri attribute is required here; copy(true) is called on it without a null
                // check.
                CharArrayReference uri = attributes.getValue(QNAME_URI).copy(true);
                CharArrayReference dynamic = attributes.getValue(QNAME_DYNAMIC);
                ExecutionContext executionContext = m_queryEnvironment.getExecutionContext();
                Queriable queriable;
                // The empty URI is the generic queriable, which the environment already holds
                // first; the compiled code refers to queriables by their index.
                if (uri.length() == 0)
                    queriable = m_queryEnvironment.getQueriable(0).getQueriable();
                else
                {
                    // The queriable is looked up through the execution context and appended to the
                    // environment; it is marked dynamic only when the attribute equals
                    // XSBoolean.TRUE, so a missing attribute means not dynamic.
                    queriable = executionContext.getQueriable(m_context, uri);
                    m_queryEnvironment.addQueriable(uri, queriable,
                        dynamic != null && XSBoolean.TRUE.equals((CharSequence)dynamic));
                }
                // The content of the element is the state of the queriable.
                m_stateSink = queriable.loadState(m_queryEnvironment);
                // m_queriableDepth was recorded in storeElement before it called the parser's
                // storeElement, so it holds this element's depth.
                m_stateDepth = m_queriableDepth;
                break;
            }
            default:
                break;
        }
        return null;
    }

    protected void endElementAction(CharArrayReference prefix, QName qname, int state, Object object, Object child)
        throws Exception
    {
        switch (state)
        {
            case STATE_QUERY:
                m_storedProcedure.setQuery(m_text.copy(true));
                break;
            case STATE_COMPILED:
            {
                // Cleared first so binary content that arrives after this element is not added to
                // the program.
                m_isCompiled = false;
                // Binary content wins; text is decoded only when no bytes were collected.
                byte[] byteCode = (m_bytes.size() > 0) ? m_bytes.toByteArray() : decode(m_text.toString(), m_compiledMethod);
                m_storedProcedure.setByteCode(byteCode);
                m_storedProcedure.setQueryProgram(XQueryClassLoader.instantiate(m_compiledName, byteCode));
                break;
            }
            case STATE_NAME:
            {
                // The name is the Clark form of a name of the environment's table; adding the names
                // in their stored order gives them their stored identifiers.
                String clark = m_text.toString().trim();
                int close = clark.indexOf('}');
                CharArrayReference uri = (clark.startsWith("{") && close > 1) ? new CharString(clark.substring(1, close)) : null;
                m_queryEnvironment.getQNameTable().get(uri, new CharString(close >= 0 ? clark.substring(close + 1) : clark));
                break;
            }
            case STATE_SERVICE:
                // The service is imported with the definitions gathered from its operation
                // children, or null if it had none.
                m_queryEnvironment.importService(m_context, m_serviceURI, m_serviceDefinitions);
                m_hasServices = true;
                break;
            // Schemas and services are compiled before the return type and external variables are
            // resolved, all at the end of the environment element.
            case STATE_ENVIRONMENT:
                if (m_hasSchemas)
                    m_queryEnvironment.compileInScopeSchemas();
                if (m_hasServices)
                    m_queryEnvironment.compileInScopeServices(m_context);
                if (m_returns != null)
                    m_storedProcedure.setReturnType(ExternalVariableFactory.resolveType(m_context, m_returns.toString()));
                // Steps by two over the name and type pairs added in startElementAction.
                for (int i = 0; i < m_externals.size(); i += 2)
                    m_storedProcedure.addExternalVariable((CharArrayReference)m_externals.get(i),
                        (CharArrayReference)m_externals.get(i + 1));
                break;
            case STATE_QUERIABLE:
                // Marks the queriable's state as fully delivered; resetting m_stateDepth to -1 and
                // the sink to null stops further forwarding.
                if (m_stateSink != null)
                    m_stateSink.setComplete();
                m_stateSink = null;
                m_stateDepth = -1;
                break;
            default:
                break;
        }
    }

    protected void textAction(char[] text, int offset, int length, boolean more, int state, Object object, Object child)
        throws Exception
    {
        // Text in any other state, such as whitespace between elements, is dropped.
        if (state == STATE_QUERY || state == STATE_NAME || state == STATE_COMPILED)
            m_text.append(text, offset, length);
    }

    protected void setup()
    {
        // The registration order fixes the symbol numbers used as columns of STATE_MACHINE.
        getQName(null, new CharString("*"));
        getQName(null, new CharString(PROCEDURE));
        getQName(null, new CharString(QUERY));
        getQName(null, new CharString(EXTERNAL));
        getQName(null, new CharString(COMPILED));
        getQName(null, new CharString(ENVIRONMENT));
        getQName(null, new CharString(NAME_TABLE));
        QNAME_NAME = getQName(null, new CharString(NAME));
        getQName(null, new CharString(NAMESPACE));
        getQName(null, new CharString(RESOURCES));
        getQName(null, new CharString(SCHEMA));
        getQName(null, new CharString(SERVICE));
        getQName(null, new CharString(OPERATION));
        getQName(null, new CharString(QUERIABLE));
        QNAME_RETURNS = getQName(null, new CharString(RETURNS));
        QNAME_TYPE = getQName(null, new CharString(TYPE));
        QNAME_METHOD = getQName(null, new CharString(METHOD));
        QNAME_BASE_URI = getQName(null, new CharString(BASE_URI));
        QNAME_PREFIX = getQName(null, new CharString(PREFIX));
        QNAME_URI = getQName(null, new CharString(URI));
        QNAME_LOCATION = getQName(null, new CharString(LOCATION_HINT));
        QNAME_PORT = getQName(null, new CharString(PORT));
        QNAME_DYNAMIC = getQName(null, new CharString(DYNAMIC));
    }

    //-- OutputSequence: the content of a queriable element is passed to its state sink ----

    public void storeElement(CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean isNil)
        throws TLException
    {
        // The depth is recorded only while no state is being forwarded, so a queriable element
        // inside a state's content is not taken as a new one.
        if (m_stateSink == null && name.getNamespaceURI() == null && name.getLocalName().equals(QUERIABLE))
            m_queriableDepth = depth;
        // The parser sees every event first; forwarding to the state sink comes after.
        super.storeElement(prefix, name, depth, annotation, isNil);
        // Depth is rebased so the queriable's children start at 0: with the queriable at depth 2,
        // a child at depth 3 is forwarded as 3 - 2 - 1 = 0.
        if (m_stateSink != null && depth > m_stateDepth)
            m_stateSink.storeElement(prefix, name, depth - m_stateDepth - 1, annotation, isNil);
    }

    public void storeNamespace(CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup markup, boolean isComplete)
        throws TLException
    {
        super.storeNamespace(prefix, uri, depth, markup, isComplete);
        // Only depths above m_stateDepth + 1 are forwarded: with m_stateDepth 2, depth 3 is kept
        // back and depth 4 is passed as 1.
        if (m_stateSink != null && depth > m_stateDepth + 1)
            m_stateSink.storeNamespace(prefix, uri, depth - m_stateDepth - 1, markup, isComplete);
    }

    public void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference value, int depth,
        TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException
    {
        super.storeAttribute(prefix, name, value, depth, annotation, markup, isComplete);
        if (m_stateSink != null && depth > m_stateDepth + 1)
            m_stateSink.storeAttribute(prefix, name, value, depth - m_stateDepth - 1, annotation, markup, isComplete);
    }

    public void storeText(CharArrayReference text, int depth, boolean isComplete) throws TLException
    {
        super.storeText(text, depth, isComplete);
        // Uses the same bound and rebasing as storeNamespace and storeAttribute.
        if (m_stateSink != null && depth > m_stateDepth + 1)
            m_stateSink.storeText(text, depth - m_stateDepth - 1, isComplete);
    }

    /**
     * Collects the compiled program when it arrives as binary content.
     */
    public void storeBinary(CharArrayReference contentType, byte[] data, int offset, int length, int depth, boolean isComplete)
        throws TLException
    {
        // Binary content always reaches the parser and is copied into m_bytes only inside a
        // compiled element.
        super.storeBinary(contentType, data, offset, length, depth, isComplete);
        if (m_isCompiled)
            m_bytes.write(data, offset, length);
    }

    //-- helpers --------------------------------------------------------------------------

    private static CharArrayReference copy(CharArrayReference value)
    {
        // Null stays null, so optional attributes can be copied without a check.
        return value != null ? value.copy(true) : null;
    }

    /**
     * Turns the Clark form of an external variable's name into the prefix:local form that
     * addExternalVariable resolves, using a prefix bound to its namespace.
     */
    private CharArrayReference toLexical(CharArrayReference name)
    {
        // "x" has no braces and is returned as a copy; "{}x" becomes "x"; "{urn:a}x" becomes "p:x"
        // when the context maps prefix p to urn:a, and "x" when it finds no prefix or an empty
        // one.
        String clark = name.toString();
        int close = clark.indexOf('}');
        if (!clark.startsWith("{") || close < 0)
            return name.copy(true);
        String local = clark.substring(close + 1);
        if (close == 1)
            return new CharString(local);
        CharArrayReference prefix = m_context.getPrefixMapping().resolveReverse(new CharString(clark.substring(1, close)), false);
        return new CharString(prefix != null && prefix.length() > 0 ? prefix.toString() + ':' + local : local);
    }

    /**
     * Decodes the text of a compiled element by its method (base64 or hex).
     */
    private static byte[] decode(String text, CharArrayReference method) throws TLException
    {
        // Whitespace, such as line breaks in wrapped encoded text, is removed before decoding.
        StringBuffer digits = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
            if (!Character.isWhitespace(text.charAt(i)))
                digits.append(text.charAt(i));
        if (method != null && XQueryOptions.HEX_ENCODING.equals((CharSequence)method))
        {
            // Two hex digits make one byte and an odd trailing digit is dropped: "0aFf" gives the
            // bytes 10 and -1.
            byte[] bytes = new byte[digits.length() / 2];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte)Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
            return bytes;
        }
        try
        {
            // Any method other than hex, including a missing one, is decoded as base64; malformed
            // input is rethrown as a TLException.
            return java.util.Base64.getDecoder().decode(digits.toString());
        }
        catch (IllegalArgumentException e)
        {
            throw new TLException(e);
        }
    }

    /**
     * Transition table: rows are the symbols of parent elements, columns the symbols of their
     * children, cells the state of the child (-1: not accepted).
     */
    private static final int[][] STATE_MACHINE =
    {
        //  0   1   2   3   4   5   6   7   8   9  10  11  12  13  14
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },  //  0
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },  //  1 *
        { -1, -1, -1,  1,  2,  3,  4, -1, -1, -1, -1, -1, -1, -1, 12 },  //  2 procedure
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },  //  3 query
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },  //  4 external
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },  //  5 compiled
        { -1, -1, -1, -1, -1, -1, -1,  5, -1,  7,  8, -1, -1, -1, -1 },  //  6 environment
        { -1, -1, -1, -1, -1, -1, -1, -1,  6, -1, -1, -1, -1, -1, -1 },  //  7 name-table
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },  //  8 name
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },  //  9 namespace
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,  9, 10, -1, -1 },  // 10 resources
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },  // 11 schema
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 11, -1 },  // 12 service
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },  // 13 operation
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }   // 14 queriable
    };
}
