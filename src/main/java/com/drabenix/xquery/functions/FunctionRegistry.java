package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.semtex.SemtexParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.java.JavaFunctionParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The table that binds every function name of a query to its implementation. The built-in
 * functions are read from the resource functions.xml beside this class; Java functions are added
 * and dropped at run time through the descriptor loader and the iterator.
 */
public class FunctionRegistry
{
    /**
     * URI of the internal collection that lists every registered function.
     */
    public static final CharArrayReference FUNCTIONS_URI = new CharString("internal://functions");
    /**
     * URI of the internal collection that lists the registered Java functions only.
     */
    public static final CharArrayReference JAVA_FUNCTIONS_URI = new CharString("internal://java-functions");

    /**
     * Name of the resource holding the built-in function table.
     */
    private static final String FUNCTIONS_XML = "functions.xml";
    /**
     * Default package of relative class names in the table.
     */
    private static final String DEFAULT_PACKAGE = "com.drabenix.xquery.";

    /**
     * Descriptors keyed by the Clark form of their name, in registration order.
     */
    private final Map m_functions;
    /**
     * Clark forms of the names that resolve only for internal lookups.
     */
    private final Map m_internal;
    /**
     * Creates an empty registry; initialize() fills it.
     */
    public FunctionRegistry()
    {
        // A LinkedHashMap keeps registration order for the iterators and the functions documents.
        // Replacing a descriptor under an existing key keeps its original position.
        m_functions = new LinkedHashMap();
        // Guarded by the lock on m_functions together with m_functions; every access below takes
        // that lock.
        m_internal = new HashMap();
    }

    /**
     * Loads the built-in function table.
     * @param executionContext The engine's execution context. Never <code>null</code>.
     * @throws TLException When the table cannot be read.
     */
    public void initialize(ExecutionContext executionContext) throws TLException
    {
        assert executionContext != null : "FunctionRegistry::initialize(): executionContext is null.";

        // The relative name resolves in this class's package.
        InputStream stream = FunctionRegistry.class.getResourceAsStream(FUNCTIONS_XML);
        if (stream == null)
            throw new TLException(new FileNotFoundException(FUNCTIONS_XML));
        try
        {
            // Each descriptor is registered as its function element ends, so a table that fails
            // halfway leaves the earlier functions registered.
            new TableLoader(stream).parse();
        }
        catch (IOException e)
        {
            throw new TLException(e);
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                // Nothing more can be done with a stream that does not close.
            }
        }
    }

    /**
     * Drops every registered function.
     */
    public void shutdown()
    {
        synchronized (m_functions)
        {
            m_functions.clear();
            m_internal.clear();
        }
    }

    /**
     * Registers a descriptor, replacing any earlier one with the same name.
     * @param descriptor The descriptor. Its name must be set.
     */
    public void register(FunctionDescriptor descriptor)
    {
        register(descriptor, false);
    }

    /**
     * Registers a descriptor, replacing any earlier one with the same name.
     * @param descriptor The descriptor. Its name must be set.
     * @param isInternal Whether the name resolves only for internal lookups.
     */
    private void register(FunctionDescriptor descriptor, boolean isInternal)
    {
        assert descriptor != null && descriptor.getName() != null : "FunctionRegistry::register(): descriptor or its name is null.";

        String key = key(descriptor.getName());
        synchronized (m_functions)
        {
            m_functions.put(key, descriptor);
            // Re-registering a name as public clears an earlier internal-only flag.
            if (isInternal)
                m_internal.put(key, Boolean.TRUE);
            else
                m_internal.remove(key);
        }
    }

    /**
     * Looks a function up by name.
     * @param name The function's name.
     * @param internal Whether internal-only functions (the op: operators) may be returned.
     * @return The descriptor, or <code>null</code> when none is registered.
     */
    public FunctionDescriptor getFunction(QName name, boolean internal)
    {
        assert name != null : "FunctionRegistry::getFunction(): name is null.";

        String key = key(name);
        synchronized (m_functions)
        {
            // An internal-only name looks unregistered to public lookups.
            if (!internal && m_internal.containsKey(key))
                return null;
            return (FunctionDescriptor)m_functions.get(key);
        }
    }

    /**
     * Returns the registered descriptors, read only.
     * @return Iterator over FunctionDescriptor objects.
     */
    public Iterator getFunctions()
    {
        return new RegistryIterator(false, false);
    }

    /**
     * Returns the registered descriptors; remove() drops the current one from the registry.
     * @return Iterator over FunctionDescriptor objects.
     */
    public Iterator iterator()
    {
        return new RegistryIterator(false, true);
    }

    /**
     * Returns the internal collection that lists every registered function.
     * @return A queriable over one functions document.
     */
    public Queriable getFunctionQueriable()
    {
        return new GenericQueriable(FUNCTIONS_URI, new FunctionsProvider(false));
    }

    /**
     * Returns the internal collection that lists the registered Java functions.
     * @return A queriable over one functions document.
     */
    public Queriable getJavaOnlyFunctionQueriable()
    {
        return new GenericQueriable(JAVA_FUNCTIONS_URI, new FunctionsProvider(true));
    }

    /**
     * Returns a sink that reads one Java-function descriptor document and registers its functions.
     * @param queryRuntime The current runtime.
     * @param descriptorId The identifier of the descriptor.
     * @return The loader; setComplete() ends the document.
     */
    public OutputSequence getJavaDescriptorLoader(QueryRuntime queryRuntime, CharArrayReference descriptorId)
    {
        assert queryRuntime != null : "FunctionRegistry::getJavaDescriptorLoader(): queryRuntime is null.";
        assert descriptorId != null : "FunctionRegistry::getJavaDescriptorLoader(): descriptorId is null.";

        JavaFunctionParser parser = new JavaFunctionParser(queryRuntime);
        // The registry is set before initialize(), so registrations made while initializing land
        // in this registry.
        parser.setRegistry(this);
        parser.initialize(queryRuntime, descriptorId);
        return parser;
    }

    /**
     * Builds the map key of a name.
     */
    private static String key(QName name)
    {
        CharArrayReference uri = name.getNamespaceURI();
        // A name without a namespace gives "{}f", and one in "urn:x" gives "{urn:x}f"; the same
        // name always maps to the same key.
        return (uri == null ? "{}" : "{" + uri.toString() + "}") + name.getLocalName().toString();
    }

    /**
     * Resolves a table prefix (fn, op or tig) to its namespace.
     */
    private static CharArrayReference resolvePrefix(String prefix)
    {
        if (prefix.equals("fn"))
            return Namespaces.FN_URI;
        else if (prefix.equals("op"))
            return Namespaces.OP_URI;
        // With assertions disabled, any prefix other than fn and op maps to the tig namespace.
        assert prefix.equals("tig") : "FunctionRegistry::resolvePrefix(): unknown prefix " + prefix + ".";
        return Namespaces.TIG_URI;
    }

    /**
     * Parses a sequence type in the table's notation: an item type (xs:NAME, xdt:NAME, numeric,
     * item(), node(), element(), attribute(), document-node(), text(), comment(),
     * processing-instruction(), binary()) optionally followed by ?, * or +; "..." stands for any
     * number of further arguments and gives <code>null</code>.
     * @param type The type text.
     * @param immutable Whether a shared immutable type is built.
     * @return The sequence type.
     */
    public static SequenceType parseType(String type, boolean immutable)
    {
        type = type.trim();
        if (type.equals("..."))
            return null;
        int occurrence = SequenceType.EXACTLY_ONE;
        // Only one trailing occurrence character is read: "xs:string?" gives ZERO_OR_ONE of
        // string. An empty type throws on charAt(-1).
        char last = type.charAt(type.length() - 1);
        if (last == '?' || last == '*' || last == '+')
        {
            occurrence = last == '?' ? SequenceType.ZERO_OR_ONE :
                (last == '*' ? SequenceType.ZERO_OR_MORE : SequenceType.ONE_OR_MORE);
            type = type.substring(0, type.length() - 1);
        }
        ItemType itemType = parseItemType(type);
        return immutable ? new ImmutableSequenceType(itemType, occurrence) : new SequenceType(itemType, occurrence);
    }

    /**
     * Parses an item type of the table's notation.
     */
    private static ItemType parseItemType(String type)
    {
        if (type.equals("item()"))
            return Item.ITEM;
        else if (type.equals("node()"))
            return SimpleNode.NODE;
        else if (type.equals("element()"))
            return Element.ELEMENT;
        else if (type.equals("attribute()"))
            return Attribute.ATTRIBUTE;
        else if (type.equals("document-node()"))
            return Document.DOCUMENT_NODE;
        else if (type.equals("text()"))
            return SimpleNode.TEXT;
        else if (type.equals("comment()"))
            return SimpleNode.COMMENT;
        else if (type.equals("processing-instruction()"))
            return SimpleNode.PROCESSING_INSTRUCTION;
        else if (type.equals("numeric"))
            return BaseAtomicType.FS_NUMERIC;
        else if (type.equals("binary()"))
            return Binary.BINARY;

        // The prefix is ignored and atomic types are matched by local name, in array order. A name
        // without a colon is taken whole, since indexOf gives -1.
        String local = type.substring(type.indexOf(':') + 1);
        BaseAtomicType[] types = BaseAtomicType.BASE_ATOMIC_TYPES;
        for (int i = 0; i < types.length; i++)
        {
            // FS_NUMERIC is skipped here because it is matched by "numeric" only.
            if (types[i] != null && types[i] != BaseAtomicType.FS_NUMERIC &&
                types[i].getTypeName() != null && types[i].getTypeName().getLocalName().equals(local))
                return types[i];
        }
        // An unknown type stops the table load with an unchecked exception.
        throw new IllegalArgumentException("FunctionRegistry: unknown type " + type);
    }

    /**
     * Loads a class named in the table; relative names are taken from com.drabenix.xquery.
     */
    private static Class loadClass(String name) throws ClassNotFoundException
    {
        // Names starting with "com." are taken as written; "dynamic.Strings" loads
        // com.drabenix.xquery.dynamic.Strings.
        return Class.forName(name.startsWith("com.") ? name : DEFAULT_PACKAGE + name);
    }

    /**
     * Returns the singleton of a role class through its static getInstance(); a role class
     * without one is instantiated, and any other class gives <code>null</code>.
     */
    private static Object getInstance(Class roleClass) throws Exception
    {
        Method method;
        try
        {
            // getDeclaredMethod finds only a method declared on the class itself, not an inherited
            // one. It is invoked with no target, so it has to be static.
            method = roleClass.getDeclaredMethod("getInstance", new Class[0]);
        }
        catch (NoSuchMethodException e)
        {
            // A role class without a singleton is instantiated once for the registry.
            if (!Simplifier.class.isAssignableFrom(roleClass) && !Decorator.class.isAssignableFrom(roleClass) &&
                !Transformer.class.isAssignableFrom(roleClass))
                return null;
            // The fallback needs a no-argument constructor; each call makes a new instance.
            Constructor constructor = roleClass.getDeclaredConstructor(new Class[0]);
            constructor.setAccessible(true);
            return constructor.newInstance(new Object[0]);
        }
        // Several role classes are package-private, so the call is made accessible.
        method.setAccessible(true);
        return method.invoke(null, new Object[0]);
    }

    /**
     * Reads functions.xml: one function element per built-in, with signature children.
     * <pre>
     * &lt;function name="fn:substring" class="compile.functions.FNSubstring"
     *           implementor="dynamic.Strings" implementation="substring" support="full"&gt;
     *   &lt;signature returns="xs:string" args="xs:string?,xs:double"/&gt;
     * &lt;/function&gt;
     * </pre>
     */
    private final class TableLoader extends SemtexParser
    {
        private static final int STATE_FUNCTIONS = 0;
        private static final int STATE_FUNCTION = 1;
        private static final int STATE_SIGNATURE = 2;

        private QName QNAME_NAME;
        private QName QNAME_CLASS;
        private QName QNAME_IMPLEMENTOR;
        private QName QNAME_IMPLEMENTATION;
        private QName QNAME_SUPPORT;
        private QName QNAME_IMPLICIT;
        private QName QNAME_DESCRIPTION;
        private QName QNAME_RETURNS;
        private QName QNAME_ARGS;

        TableLoader(InputStream stream)
        {
            super(stream);
        }

        /**
         * Symbol 2 is functions, the first name registered after "*" in setup(). Attribute names
         * take symbols 5 and up, beyond the table's columns.
         */
        protected int getRootSymbol()
        {
            return 2;
        }

        protected int getStartState()
        {
            return STATE_FUNCTIONS;
        }

        protected int[][] getStateMachine()
        {
            return STATE_MACHINE;
        }

        protected Object startElementAction(QName qname, CharArrayReference prefix, Attributes attributes,
            boolean isTerminal, int state, Object parent) throws Exception
        {
            switch (state)
            {
                case STATE_FUNCTION:
                    return createDescriptor(attributes);
                case STATE_SIGNATURE:
                    addSignature((FunctionDescriptor)parent, attributes);
                    return null;
                default:
                    return null;
            }
        }

        protected void endElementAction(CharArrayReference prefix, QName qname, int state, Object parent, Object child)
            throws Exception
        {
            if (state == STATE_FUNCTION)
            {
                FunctionDescriptor descriptor = (FunctionDescriptor)child;
                // Functions in the op namespace are registered internal-only, so only internal
                // lookups find them.
                register(descriptor, descriptor.getName().getNamespaceURI().equals(Namespaces.OP_URI));
            }
        }

        protected void textAction(char[] text, int offset, int length, boolean isComplete, int state, Object parent,
            Object child) throws Exception
        {
            // The table has no text content.
        }

        protected void setup()
        {
            // The registration order fixes the symbol numbers used as columns of STATE_MACHINE.
            getQName(null, new CharString("*"));
            getQName(null, new CharString("functions"));
            getQName(null, new CharString("function"));
            getQName(null, new CharString("signature"));
            QNAME_NAME = getQName(null, new CharString("name"));
            QNAME_CLASS = getQName(null, new CharString("class"));
            QNAME_IMPLEMENTOR = getQName(null, new CharString("implementor"));
            QNAME_IMPLEMENTATION = getQName(null, new CharString("implementation"));
            QNAME_SUPPORT = getQName(null, new CharString("support"));
            QNAME_IMPLICIT = getQName(null, new CharString("implicit"));
            QNAME_DESCRIPTION = getQName(null, new CharString("description"));
            QNAME_RETURNS = getQName(null, new CharString("returns"));
            QNAME_ARGS = getQName(null, new CharString("args"));
        }

        /**
         * Builds the descriptor of a function element: its name, its roles, the method that runs
         * it and its level of support.
         */
        private FunctionDescriptor createDescriptor(Attributes attributes) throws Exception
        {
            String name = value(attributes, QNAME_NAME);
            int colon = name.indexOf(':');
            // The name must carry a prefix; without a colon, substring(0, -1) throws.
            String prefix = name.substring(0, colon);

            FunctionDescriptor descriptor = new FunctionDescriptor();
            descriptor.setName(new CharString(prefix), new QName(resolvePrefix(prefix), new CharString(name.substring(colon + 1))));

            String roleName = value(attributes, QNAME_CLASS);
            if (roleName != null)
            {
                // One class may fill several roles. A null from getInstance sets none, because
                // instanceof fails on null.
                Object role = getInstance(loadClass(roleName));
                if (role instanceof Simplifier)
                    descriptor.setSimplifier((Simplifier)role);
                if (role instanceof Decorator)
                    descriptor.setDecorator((Decorator)role);
                if (role instanceof Transformer)
                    descriptor.setTransformer((Transformer)role);
            }
            String implementor = value(attributes, QNAME_IMPLEMENTOR);
            if (implementor != null)
                descriptor.setImplementor(loadClass(implementor));
            descriptor.setImplementation(value(attributes, QNAME_IMPLEMENTATION));
            descriptor.setLevelOfSupport(support(value(attributes, QNAME_SUPPORT)));
            // Only the exact text "true" enables implicit arguments.
            descriptor.setAcceptsImplicit("true".equals(value(attributes, QNAME_IMPLICIT)));
            String description = value(attributes, QNAME_DESCRIPTION);
            if (description != null)
                descriptor.setDescription(new CharString(description));
            return descriptor;
        }

        /**
         * Adds the signature of a signature element to its function.
         */
        private void addSignature(FunctionDescriptor descriptor, Attributes attributes)
        {
            String args = value(attributes, QNAME_ARGS);
            ArrayList types = new ArrayList();
            if (args != null && args.length() > 0)
            {
                int start = 0, end;
                // Arguments are split on commas, so "xs:string?,xs:double" gives two types. "..."
                // yields a null entry, and an absent or empty args gives a signature with no
                // arguments.
                while ((end = args.indexOf(',', start)) >= 0)
                {
                    types.add(parseType(args.substring(start, end), true));
                    start = end + 1;
                }
                types.add(parseType(args.substring(start), true));
            }
            SequenceType[] signature = new SequenceType[types.size()];
            types.toArray(signature);
            // Argument types are shared immutable types; the return type is built as an ordinary
            // SequenceType.
            descriptor.addArgumentTypes(parseType(value(attributes, QNAME_RETURNS), false), signature);
        }

        private String value(Attributes attributes, QName name)
        {
            CharArrayReference value = attributes.getValue(name);
            return value != null ? value.toString() : null;
        }

        private int support(String support)
        {
            // A missing support attribute means full support, and any unrecognised value means
            // experimental.
            if (support == null || support.equals("full"))
                return FunctionDescriptor.FULL_SUPPORT;
            else if (support.equals("partial"))
                return FunctionDescriptor.PARTIAL_SUPPORT;
            else if (support.equals("none"))
                return FunctionDescriptor.NO_SUPPORT;
            else if (support.equals("unsupported"))
                return FunctionDescriptor.UNSUPPORTED;
            return FunctionDescriptor.EXPERIMENTAL;
        }
    }

    /**
     * Transition table of the table loader: rows are the symbols of parent elements, columns the
     * symbols of their children, cells the state of the child (-1: not accepted).
     */
    private static final int[][] STATE_MACHINE =
    {
        //  0   1   2   3   4
        { -1, -1, -1, -1, -1 },  // 0
        { -1, -1, -1, -1, -1 },  // 1 *
        { -1, -1, -1,  1, -1 },  // 2 functions
        { -1, -1, -1, -1,  2 },  // 3 function
        { -1, -1, -1, -1, -1 }   // 4 signature
    };

    /**
     * Iterates over a snapshot of the registered descriptors; remove() drops the current
     * descriptor from the registry when allowed.
     */
    private final class RegistryIterator implements Iterator
    {
        private final Iterator m_snapshot;
        private final boolean m_isRemoveAllowed;
        private FunctionDescriptor m_current;

        RegistryIterator(boolean isJavaOnly, boolean isRemoveAllowed)
        {
            // The descriptors are copied under the lock. Iteration then holds no lock, and
            // registrations made meanwhile neither disturb it nor show up in it.
            ArrayList list = new ArrayList();
            synchronized (m_functions)
            {
                Iterator values = m_functions.values().iterator();
                while (values.hasNext())
                {
                    FunctionDescriptor descriptor = (FunctionDescriptor)values.next();
                    // With isJavaOnly set, only descriptors whose isJavaFunction() is true are
                    // listed.
                    if (!isJavaOnly || descriptor.isJavaFunction())
                        list.add(descriptor);
                }
            }
            m_snapshot = list.iterator();
            m_isRemoveAllowed = isRemoveAllowed;
        }

        public boolean hasNext()
        {
            return m_snapshot.hasNext();
        }

        public Object next()
        {
            m_current = (FunctionDescriptor)m_snapshot.next();
            return m_current;
        }

        public void remove()
        {
            if (!m_isRemoveAllowed)
                throw new UnsupportedOperationException();
            assert m_current != null : "FunctionRegistry.RegistryIterator::remove(): no current descriptor.";

            String key = key(m_current.getName());
            synchronized (m_functions)
            {
                // Only this descriptor is dropped, not a later one registered under the same name.
                if (m_functions.get(key) == m_current)
                {
                    m_functions.remove(key);
                    m_internal.remove(key);
                }
            }
            // Cleared so that a second remove() without next() trips the assertion.
            m_current = null;
        }
    }

    /**
     * Writes one functions document: a function element per descriptor, with its name, level of
     * support, description and one arguments element per signature.
     */
    private final class FunctionsProvider implements OutputSequenceProvider
    {
        private final boolean m_isJavaOnly;
        /**
         * True until the first call to next(), so this provider yields exactly one document.
         */
        private boolean m_next;

        FunctionsProvider(boolean isJavaOnly)
        {
            m_isJavaOnly = isJavaOnly;
            m_next = true;
        }

        public boolean isAggregated()
        {
            return false;
        }

        public boolean next(QueryRuntime queryRuntime) throws TLException
        {
            // Returns true only on the first call. Each queriable gets a new provider, so every
            // read yields one document.
            boolean value = m_next;
            m_next = false;
            return value;
        }

        public void provide(QueryRuntime queryRuntime, OutputSequence outputSequence) throws TLException
        {
            assert queryRuntime != null : "FunctionRegistry.FunctionsProvider::provide(): queryRuntime is null.";
            assert outputSequence != null : "FunctionRegistry.FunctionsProvider::provide(): outputSequence is null.";

            QNameTable nameTable = queryRuntime.getNameTable();
            QName functionName = nameTable.get(null, "function");
            QName name = nameTable.get(null, "name");
            QName support = nameTable.get(null, "support");
            QName descriptionName = nameTable.get(null, "description");
            QName argumentsName = nameTable.get(null, "arguments");
            QName argumentName = nameTable.get(null, "argument");
            QName type = nameTable.get(null, "type");
            QName returns = nameTable.get(null, "returns");

            // Depths follow the nesting: functions 0, function 1, its attributes and children 2,
            // their attributes and text 3.
            outputSequence.storeElement(null, nameTable.get(null, "functions"), 0, null, false);
            Iterator functions = new RegistryIterator(m_isJavaOnly, false);
            while (functions.hasNext())
            {
                FunctionDescriptor descriptor = (FunctionDescriptor)functions.next();
                outputSequence.storeElement(null, functionName, 1, null, false);
                outputSequence.storeAttribute(null, name, descriptor.getLexicalName(), 2, null, null, true);
                // The level of support indexes SUPPORT_NAMES, so that array must follow the
                // numeric order of the FunctionDescriptor support constants and the names that
                // support() reads.
                outputSequence.storeAttribute(null, support, SUPPORT_NAMES[descriptor.getLevelOfSupport()], 2, null, null, true);
                CharArrayReference description = descriptor.getDescription();
                if (description != null)
                {
                    outputSequence.storeElement(null, descriptionName, 2, null, false);
                    outputSequence.storeText(description, 3, true);
                }
                SequenceType[][] signatures = descriptor.getSignatures();
                for (int i = 0; i < signatures.length; i++)
                {
                    outputSequence.storeElement(null, argumentsName, 2, null, false);
                    outputSequence.storeAttribute(null, returns,
                        descriptor.getReturnType(signatures[i]).toString(new UnsyncStringBuffer()), 3, null, null, true);
                    for (int j = 0; j < signatures[i].length; j++)
                    {
                        SequenceType argumentType = signatures[i][j];
                        // A null argument type is the open "..." end of a signature; it is written
                        // as ELLIPSIS.
                        CharArrayReference alias = argumentType == null ? null : argumentType.getAlias();
                        outputSequence.storeElement(null, argumentName, 3, null, true);
                        // Arguments without an alias are numbered from 1: arg1, arg2, and so on.
                        outputSequence.storeAttribute(null, name, alias != null ? alias : new CharString("arg" + (j + 1)), 4, null, null, true);
                        outputSequence.storeAttribute(null, type, argumentType == null ? ELLIPSIS :
                            argumentType.toString(new UnsyncStringBuffer()), 4, null, null, true);
                    }
                }
            }
        }

        public CharArrayReference getDocumentURI() throws TLException
        {
            return m_isJavaOnly ? JAVA_FUNCTIONS_URI : FUNCTIONS_URI;
        }

        public void release() throws TLException
        {
        }
    }

    /**
     * Names of the levels of support, indexed by level.
     */
    private static final CharArrayReference[] SUPPORT_NAMES =
    {
        new CharString("full"),
        new CharString("partial"),
        new CharString("none"),
        new CharString("unsupported"),
        new CharString("experimental")
    };

    /**
     * Type written for the open end of a signature.
     */
    private static final CharArrayReference ELLIPSIS = new CharString("...");
}
