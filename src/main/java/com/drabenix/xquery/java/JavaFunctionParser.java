/*
 * Parses a Java-function descriptor document element by element and registers each function it
 * describes with a FunctionRegistry. setup fixes the element symbols, and STATE_MACHINE maps each
 * accepted child element to a state that drives startElementAction, textAction and
 * endElementAction. A classpath element sets the class loader for the function elements after it.
 * A function element opens a descriptor that its argument, returns, description and group children
 * fill, and its end completes and registers it. initialize is meant to run before each document:
 * it sets the descriptor identifier and clears the class loader left by the previous document.
 */
package com.drabenix.xquery.java;

import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.semtex.SemtexParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.framework.XQueryClassLoader;
import com.drabenix.xquery.functions.FunctionRegistry;

import java.util.ArrayList;

/**
 * Reads Java-function descriptor documents into JavaFunctionDescriptors and registers them. A
 * descriptor document has the form:
 * <pre>
 * &lt;java-functions&gt;
 *   &lt;classpath location="file:/path/functions.jar"/&gt;
 *   &lt;function name="m:add" namespace="urn:math" class="org.example.Math" method="add"&gt;
 *     &lt;description&gt;Adds two integers.&lt;/description&gt;
 *     &lt;argument type="xs:int" binding="primitive"/&gt;
 *     &lt;argument type="xs:int" binding="primitive"/&gt;
 *     &lt;returns type="xs:int" binding="primitive"/&gt;
 *     &lt;group&gt;users&lt;/group&gt;
 *   &lt;/function&gt;
 * &lt;/java-functions&gt;
 * </pre>
 * Bindings are primitive, dom or object (the default); groups, when present, restrict who may
 * call the functions.
 */
public class JavaFunctionParser extends SemtexParser
{
    /**
     * The state values are the cells of STATE_MACHINE: a function child of java-functions gets 2,
     * and an argument child of function gets 4.
     */
    private static final int STATE_START = 0;
    private static final int STATE_CLASSPATH = 1;
    private static final int STATE_FUNCTION = 2;
    private static final int STATE_DESCRIPTION = 3;
    private static final int STATE_ARGUMENT = 4;
    private static final int STATE_RETURNS = 5;
    private static final int STATE_GROUP = 6;

    /**
     * Values of the binding attribute that createType compares against; any other value, or none,
     * gives object binding.
     */
    private static final CharArrayReference PRIMITIVE = new CharString("primitive");
    private static final CharArrayReference DOM = new CharString("dom");

    /**
     * Stays null until setRegistry is called; until then functions are parsed and checked but not
     * registered.
     */
    private FunctionRegistry m_registry;
    private QueryRuntime m_queryRuntime;
    /**
     * Identifier of the current descriptor document, given to each descriptor and to the class
     * path resource it adds.
     */
    private CharArrayReference m_descriptorId;
    /**
     * The class loader of the descriptor's class path, or <code>null</code> while it has none.
     */
    private ClassLoader m_classLoader;

    /**
     * Descriptor of the function element being parsed; null outside a function element.
     */
    private JavaFunctionDescriptor m_descriptor;
    /**
     * Argument types in the order of the argument elements, which becomes the parameter order of
     * the signature; reset at each function start.
     */
    private ArrayList m_arguments;
    /**
     * Type of the last returns element of the current function, or null when it has none.
     */
    private SequenceType m_returnType;
    /**
     * Trimmed group names of the current function, or null when it has no group element.
     */
    private ArrayList m_groups;
    /**
     * Collects the text of a description or group element, which may arrive in several chunks;
     * cleared at each such start element.
     */
    private final UnsyncStringBuffer m_text = new UnsyncStringBuffer();

    /**
     * Element and attribute names, assigned by setup.
     */
    private QName QNAME_NAME;
    private QName QNAME_NAMESPACE;
    private QName QNAME_CLASS;
    private QName QNAME_METHOD;
    private QName QNAME_TYPE;
    private QName QNAME_BINDING;
    private QName QNAME_LOCATION;

    /**
     * Creates a parser reporting to the given runtime.
     * @param queryRuntime The runtime. Never <code>null</code>.
     */
    public JavaFunctionParser(QueryRuntime queryRuntime)
    {
        super(queryRuntime);
        m_queryRuntime = queryRuntime;
    }

    /**
     * Sets the registry the functions are registered with.
     * @param registry The function registry.
     */
    public final void setRegistry(FunctionRegistry registry)
    {
        m_registry = registry;
    }

    /**
     * Prepares the parser for the next descriptor document.
     * @param queryRuntime The runtime errors are reported to.
     * @param descriptorId The identifier of the descriptor.
     */
    public final void initialize(QueryRuntime queryRuntime, CharArrayReference descriptorId)
    {
        assert queryRuntime != null : "JavaFunctionParser::initialize(): queryRuntime is null.";
        assert descriptorId != null : "JavaFunctionParser::initialize(): descriptorId is null.";

        // The runtime given here replaces the one from the constructor for name lookups and method
        // checks.
        m_queryRuntime = queryRuntime;
        m_descriptorId = descriptorId.copy(true);
        // Clearing the loader makes functions of this document resolve through the shared
        // XQueryClassLoader until the document's own classpath element is read.
        m_classLoader = null;
        m_descriptor = null;
    }

    protected int getRootSymbol()
    {
        // Symbol 2 is java-functions in the order set up by setup, so it is the only accepted
        // root.
        return 2;
    }

    protected int getStartState()
    {
        return STATE_START;
    }

    protected int[][] getStateMachine()
    {
        return STATE_MACHINE;
    }

    protected Object startElementAction(QName qname, CharArrayReference prefix, Attributes attributes,
        boolean isTerminal, int state, Object object) throws Exception
    {
        switch (state)
        {
            case STATE_START:
                break;

            case STATE_CLASSPATH:
            {
                CharArrayReference location = attributes.getValue(QNAME_LOCATION);
                // A classpath element without a location keeps the previous loader; each later one
                // replaces it, so it affects only the function elements after it.
                if (location != null)
                    m_classLoader = XQueryClassLoader.addResource(m_descriptorId, location.copy(true));
                break;
            }

            case STATE_FUNCTION:
            {
                CharArrayReference name = attributes.getValue(QNAME_NAME);
                CharArrayReference namespace = attributes.getValue(QNAME_NAMESPACE);
                CharArrayReference className = attributes.getValue(QNAME_CLASS);
                CharArrayReference method = attributes.getValue(QNAME_METHOD);

                m_descriptor = new JavaFunctionDescriptor(m_descriptorId);
                // Splits a prefixed name at the first colon: "m:add" gives prefix "m" and local
                // name "add"; a name without a colon, or one starting with it, keeps a null prefix
                // and the whole name as its local name.
                CharArrayReference prefix2 = null, local = name.copy(true);
                int colon = name.indexOf(':');
                if (colon > 0)
                {
                    prefix2 = name.getSubSequence(0, colon).copy(true);
                    local = name.getSubSequence(colon + 1, name.length()).copy(true);
                }
                // The qualified name is looked up in the runtime's name table with the namespace
                // attribute, or with a null namespace when that attribute is absent.
                m_descriptor.setName(prefix2, m_queryRuntime.getNameTable().get(namespace != null ? namespace.copy(true) : null, local));
                m_descriptor.setImplementation(method.toString());
                try
                {
                    // The class is loaded and initialized through the descriptor's class path
                    // loader if one was set, else through the shared XQueryClassLoader; a missing
                    // class ends with requiredClassNotFound naming the class and the function.
                    m_descriptor.setImplementor(Class.forName(className.toString(), true,
                        m_classLoader != null ? m_classLoader : XQueryClassLoader.getInstance()));
                }
                catch (ClassNotFoundException e)
                {
                    throw QueryException.requiredClassNotFound(className.toString(), name.toString());
                }
                // Per-function state is reset here so nothing carries over from the previous
                // function element.
                m_arguments = new ArrayList();
                m_returnType = null;
                m_groups = null;
                break;
            }

            case STATE_ARGUMENT:
                // Each argument element appends one type, so the number of argument elements is
                // the arity.
                m_arguments.add(createType(attributes));
                break;

            case STATE_RETURNS:
                m_returnType = createType(attributes);
                break;

            case STATE_DESCRIPTION:
            case STATE_GROUP:
                m_text.clear();
                break;

            default:
                // The start state and STATE_MACHINE produce only states 0 to 6, so any other state
                // is rejected with a RuntimeException.
                throw new RuntimeException();
        }
        return null;
    }

    protected void endElementAction(CharArrayReference prefix, QName qname, int state, Object object,
        Object child) throws Exception
    {
        switch (state)
        {
            case STATE_FUNCTION:
            {
                // Builds the signature from the collected arguments: two xs:int argument elements
                // give a signature of length 2.
                SequenceType[] signature = new SequenceType[m_arguments.size()];
                m_arguments.toArray(signature);
                // A function without a returns element yields item()* as objects.
                if (m_returnType == null)
                    m_returnType = new JavaSequenceType(FunctionRegistry.parseType("item()*", false), JavaSequenceType.OBJECT_BINDING);
                m_descriptor.addArgumentTypes(m_returnType, signature);
                // A null list, when no group element was given, is passed on unchanged.
                m_descriptor.setAllowedGroups(m_groups);
                m_descriptor.setLevelOfSupport(0);
                // Only a function whose Java method is found is registered.
                if (m_descriptor.verifyExists(m_queryRuntime) && m_registry != null)
                    m_registry.register(m_descriptor);
                // Clearing the descriptor marks that no function element is open.
                m_descriptor = null;
                break;
            }

            case STATE_DESCRIPTION:
                // The table accepts description only inside function, where a descriptor is open.
                if (m_descriptor != null)
                    m_descriptor.setDescription(m_text.copy(true));
                break;

            case STATE_GROUP:
                if (m_groups == null)
                    m_groups = new ArrayList();
                // Group text is trimmed, so "  users\n" gives "users".
                m_groups.add(m_text.toString().trim());
                break;

            default:
                break;
        }
    }

    protected void textAction(char[] text, int offset, int length, boolean isComplete, int state, Object object,
        Object child) throws Exception
    {
        // Only description and group text is kept; text anywhere else is ignored.
        if (state == STATE_DESCRIPTION || state == STATE_GROUP)
            m_text.append(text, offset, length);
    }

    protected void setup()
    {
        // The registration order fixes the symbol numbers used as columns of STATE_MACHINE.
        getQName(null, new CharString("*"));
        // java-functions becomes symbol 2, classpath 3, function 4, description 5, argument 6,
        // returns 7 and group 8, matching the rows and columns of STATE_MACHINE.
        getQName(null, new CharString("java-functions"));
        getQName(null, new CharString("classpath"));
        getQName(null, new CharString("function"));
        getQName(null, new CharString("description"));
        getQName(null, new CharString("argument"));
        getQName(null, new CharString("returns"));
        getQName(null, new CharString("group"));
        // Attribute names are registered after the element names so the element symbols stay 1 to
        // 8.
        QNAME_NAME = getQName(null, new CharString("name"));
        QNAME_NAMESPACE = getQName(null, new CharString("namespace"));
        QNAME_CLASS = getQName(null, new CharString("class"));
        QNAME_METHOD = getQName(null, new CharString("method"));
        QNAME_TYPE = getQName(null, new CharString("type"));
        QNAME_BINDING = getQName(null, new CharString("binding"));
        QNAME_LOCATION = getQName(null, new CharString("location"));
    }

    /**
     * Builds the Java sequence type of an argument or returns element.
     */
    private JavaSequenceType createType(Attributes attributes)
    {
        CharArrayReference type = attributes.getValue(QNAME_TYPE);
        CharArrayReference binding = attributes.getValue(QNAME_BINDING);
        int bindingMethod = JavaSequenceType.OBJECT_BINDING;
        // Only the two known binding names select another binding: type="xs:int"
        // binding="primitive" gives xs:int with PRIMITIVE_BINDING, while a missing or unknown
        // binding stays OBJECT_BINDING.
        if (binding != null && binding.equals((CharSequence)PRIMITIVE))
            bindingMethod = JavaSequenceType.PRIMITIVE_BINDING;
        else if (binding != null && binding.equals((CharSequence)DOM))
            bindingMethod = JavaSequenceType.DOM_BINDING;
        // A missing type attribute gives item()*, as for a function without a returns element.
        return new JavaSequenceType(FunctionRegistry.parseType(type == null ? "item()*" : type.toString(), false), bindingMethod);
    }

    /**
     * Transition table: rows are the symbols of parent elements, columns the symbols of their
     * children, cells the state of the child (-1: not accepted).
     */
    private static final int[][] STATE_MACHINE =
    {
        //   0,   1,   2,   3,   4,   5,   6,   7,   8
        {   -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1 },  // 0
        {   -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1 },  // 1 *
        {   -1,  -1,  -1,   1,   2,  -1,  -1,  -1,  -1 },  // 2 java-functions
        {   -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1 },  // 3 classpath
        {   -1,  -1,  -1,  -1,  -1,   3,   4,   5,   6 },  // 4 function
        {   -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1 },  // 5 description
        {   -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1 },  // 6 argument
        {   -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1 },  // 7 returns
        {   -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1 }   // 8 group
    };
}
