package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.XQueryClassLoader;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.java.JavaFunctionDescriptor;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.java.JavaSequenceType;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;
import com.drabenix.xquery.plan.physical.conversion.Conversion;

/**
 * Physical call of an external Java function.
 */
public class JavaCall extends AbstractCall {

    // argument conversion methods used to handle input arguments
    private final ArgumentConverter[] m_argumentConverters;
    // the argument converter used to handle the return value
    private final ArgumentConverter m_returnMethod;
    // the indicator of what type of matching is used to determine if input
    // should be checked to see if it is empty or a node
    private int m_inputMode;
    // descriptor of the java function being called
    private final JavaFunctionDescriptor m_javaFunctionDescriptor;
    // local variable index for the custom class loader
    private short m_classLoaderIndex;
    // the local name for the java-call XML element
    private static final CharArrayReference LOCAL_NAME =
        new CharString("java-call");

    /**
     * These holders are filled lazily by the static initializers below, each only when still null,
     * so each Class is looked up once and then shared by every MethodInfo that names it.
     */
    static Class javaCallClass;
    static Class dynamicContextClass;
    static Class stringClass;
    static Class classLoaderClass;

    /**
     * ClassInfo for com.drabenix.xquery.plan.physical.functions.JavaCall.
     */
    private static final ClassInfo JAVA_CALL =
        new ClassInfo(javaCallClass == null ?
                      (javaCallClass = loadClass("com.drabenix.xquery.plan.physical.functions.JavaCall")) :
                      javaCallClass);

    /**
     * MethodInfo for permissionCheck().
     */
    private static final MethodInfo PERMISSION_CHECK =
        new MethodInfo(
               javaCallClass == null ?
               (javaCallClass = loadClass("com.drabenix.xquery.plan.physical.functions.JavaCall")) :
               javaCallClass,
               "permissionCheck", new Class[] { dynamicContextClass == null ?
               (dynamicContextClass = loadClass("com.drabenix.xquery.dynamic.DynamicContext")) :
               dynamicContextClass,
               stringClass == null ?
               (stringClass = loadClass("java.lang.String")) :
               stringClass,
               stringClass == null ?
               (stringClass = loadClass("java.lang.String")) :
               stringClass },
              void.class);

    /**
     * MethodInfo for switchClassLoader().
     */
    private static final MethodInfo SWITCH_CLASS_LOADER =
        new MethodInfo(
               javaCallClass == null ?
               (javaCallClass = loadClass("com.drabenix.xquery.plan.physical.functions.JavaCall")) :
               javaCallClass,
               "switchClassLoader", new Class[] { classLoaderClass == null ?
               (classLoaderClass = loadClass("java.lang.ClassLoader")) :
               classLoaderClass },
              classLoaderClass == null ?
              (classLoaderClass = loadClass("java.lang.ClassLoader")) :
              classLoaderClass);

   /**
     * MethodInfo for getCustomClassLoader().
     */
    private static final MethodInfo GET_CUSTOM_CLASS_LOADER =
        new MethodInfo(
               javaCallClass == null ?
               (javaCallClass = loadClass("com.drabenix.xquery.plan.physical.functions.JavaCall")) :
               javaCallClass,
               "getCustomClassLoader", new Class[] { stringClass == null ?
               (stringClass = loadClass("java.lang.String")) :
               stringClass },
              classLoaderClass == null ?
              (classLoaderClass = loadClass("java.lang.ClassLoader")) :
              classLoaderClass);

    /**
     * Creates new JavaCall.
     *
     * @param lexical a <code>CharArrayReference</code> value
     * @param arguments an array of ArgumentConverter
     * @param returnType a <code>JavaSequenceType</code> value
     * @param inputMode an <code>int</code> value
     * @param javaFunctionDescriptor a <code>JavaFunctionDescriptor</code> value
     */
    public JavaCall(final CharArrayReference lexical,
                    final ArgumentConverter[] arguments,
                    final JavaSequenceType returnType,
                    final int inputMode,
                    final JavaFunctionDescriptor javaFunctionDescriptor) {
        super(lexical);

        // save off the function descriptor
        m_javaFunctionDescriptor = javaFunctionDescriptor;

        // save off the function implementation information
        m_implementor = javaFunctionDescriptor.getImplementor();
        m_implementation = javaFunctionDescriptor.getImplementation();

        m_argumentConverters = arguments;

        m_returnType = returnType;

        // save off the input mode
        m_inputMode = inputMode;

        // convert the declared return type to internal Java binding
        m_returnMethod =
            Conversion.getConverter(returnType.getBindingMethod(),
                                    returnType, this, false);

        // at this point, the returnMethod should be non-null, otherwise a
        // binding between the two types isn't possible, which is nonsense
        assert (m_returnMethod != null) :
            "JavaCall(): returnMethod is null.";

        // Sequence results are iterated, so this step marks where iteration re-enters the
        // generated code.
        if (isSequenceReturn()) {
           m_setsEntryPoint = true;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param nameTable a <code>QNameTable</code> value
     * @param outputSequence an <code>OutputSequence</code> value
     * @param depth an <code>int</code> value
     * @exception TLException if an error occurs
     */
    public void render(final QNameTable nameTable,
                       final OutputSequence outputSequence,
                       final int depth) throws TLException {

        // validate parameters
        assert (nameTable != null) :
            "PhysicalCall::render(): nameTable is null.";
        assert (outputSequence != null) :
            "PhysicalCall::render(): outputSequence is null.";

        QName call = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
        // store the java-call
        outputSequence.storeElement(Physical.NAMESPACE_PREFIX, call,
                                           depth, null, true);

        // store the name of the function
        outputSequence.storeAttribute(null,
            nameTable.get(null, "function"),
            new CharString(m_implementation), depth + 1, null, null, true);

         // render the reset-required property
        outputSequence.storeAttribute(null,
            nameTable.get(null, "is-reset-required"),
            XSBoolean.getBoolean(isResetRequired()), depth + 1,
            null, null, true);
    }

    public Source getOrigin() { return this; }

    /**
     * One stack slot per argument is consumed by the call.
     */
    public final short getStackUsage() {
        return (short)m_argumentConverters.length;
    }

    /**
     * Net stack change: the arguments are popped, and two entries are left by the result handling.
     * For example, three arguments give 2 - 3 = -1.
     */
    public final short getStackNetUsage() {
        return (short)(2 - m_argumentConverters.length);
    }

    /**
     * {@inheritDoc}
     *
     * @param compilerCache a <code>CompilerCache</code> value
     * @param byteCodeOutputStream a <code>ByteCodeOutputStream</code> value
     * @return a <code>ByteCodeOutputStream</code> value
     */
    public ByteCodeOutputStream preamble(final CompilerCache compilerCache,
                                         final ByteCodeOutputStream byteCodeOutputStream) {
        // validate parameters
        assert (byteCodeOutputStream != null) :
            "JavaCall::render(): byteCodeOutputStream is null.";
        assert (compilerCache != null) :
            "JavaCall::render(): compilerCache is null.";

        // The permission check is emitted first in the preamble, so a denied call throws before
        // any result or loader local is set up.
        checkPermission(compilerCache, byteCodeOutputStream);

        // create a null result to contain value to return (aconst_null)
        byteCodeOutputStream.write(1);
        // assign index to our variable, this could be a sequence or single item
        CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

        // If this java function is from a custom class loader, then
        // fetch that class loader and keep it in its local variable.
        if (m_classLoaderIndex > 0){

            ConstantPool constantPool = compilerCache.getConstantPool();
            short javaCall = constantPool.addClass(JAVA_CALL);
            short getCustomClassLoader =
                constantPool.addMethodRef(javaCall, GET_CUSTOM_CLASS_LOADER);
            CodeGenerator.pushConstant(
                constantPool.addString(m_javaFunctionDescriptor.getDescriptorId()),
                byteCodeOutputStream);

            // invoke getCustomClassLoader.
            byteCodeOutputStream.invokeStatic(getCustomClassLoader);

            // assign index to hold this classLoader.
            CodeGenerator.aStore(byteCodeOutputStream, m_classLoaderIndex);
        }

        m_returnMethod.preamble(compilerCache, byteCodeOutputStream);

        // For sequence returns, the input is created and started here, before render runs, using
        // the value pushed by reference, input mode and reset flag.
        if (isSequenceReturn()) {

            m_returnMethod.reference(compilerCache, byteCodeOutputStream);

            // duplicate the input onto the stack (dup)
            byteCodeOutputStream.write(89);

            // create the input
            CodeGenerator.pushInteger(AxisTypes.SELF,
                                      byteCodeOutputStream,
                                      compilerCache.getConstantPool());

            CodeGenerator.pushInteger(m_inputMode,
                                      byteCodeOutputStream,
                                      compilerCache.getConstantPool());

            // push the reset-required flag (iconst_1 / iconst_0)
            byteCodeOutputStream.write(
                isResetRequired() ? 4
                                  : 3);

            byteCodeOutputStream.write(
                AbstractPhysicalStep.useMethod(
                    AbstractPhysicalStep.INPUT_CREATE, compilerCache));

            includeMetaNodes(compilerCache, byteCodeOutputStream, null);

            // if our input is iterable, initialize it
            if (isNodeIterationRequired()) {
                useIterable(compilerCache, byteCodeOutputStream);
            }

            // start up the input going
            byteCodeOutputStream.write(
                AbstractPhysicalStep.useMethod(
                        AbstractPhysicalStep.INPUT_START, compilerCache));
        }

        return byteCodeOutputStream;
    }

    /**
     * {@inheritDoc}
     *
     * @param compilerCache a <code>CompilerCache</code> value
     * @param byteCodeOutputStream a <code>ByteCodeOutputStream</code> value
     * @return a <code>ByteCodeOutputStream</code> value
     */
    public ByteCodeOutputStream render(final CompilerCache compilerCache,
                                       final ByteCodeOutputStream byteCodeOutputStream) {

        // validate parameters
        assert (byteCodeOutputStream != null) :
            "JavaCall::render(): byteCodeOutputStream is null.";
        assert (compilerCache != null) :
            "JavaCall::render(): compilerCache is null.";

        ConstantPool constantPool = compilerCache.getConstantPool();
        assert (constantPool != null) :
            "JavaCall::render(): constantPool is null.";

        // If a custom class loader was used to get the class for this method,
        // we'll need to switch to using that class loader in the generated code.
        boolean usesCustomClassLoader =
            (XQueryClassLoader.getInstance().getClassLoader(
                m_javaFunctionDescriptor.getDescriptorId()) != null);


        // set up where our result is, and the resulting index
        // for references.
        m_resultIndex = compilerCache.useFreeLocalIndex();
        // Index 0 doubles as "no custom class loader": preamble tests m_classLoaderIndex > 0 and
        // emits the loader fetch only then. This must be assigned here, before preamble runs, or
        // the fetch is skipped.
        m_classLoaderIndex = usesCustomClassLoader ? compilerCache.useFreeLocalIndex() : 0;

        //add the provider so we generate reset and initialize sequences
        compilerCache.addInitializer(this);

        // method descriptor used to describe the Java method
        MethodDescriptor methodDescriptor = new MethodDescriptor();

        // add each descriptor conversion and its dimension
        for (int i = 0; i < m_argumentConverters.length; i++) {
            ArgumentConverter argumentConverter = m_argumentConverters[i];
            methodDescriptor.add(argumentConverter.getDescriptor(),
                argumentConverter.getReturnDimension());
        }

        // build the descriptor
        final CharArrayReference descriptor = methodDescriptor.returns(
            m_returnMethod.getDescriptor(),
            m_returnMethod.getReturnDimension());

        // setup the constants
        final short implementor =
           constantPool.addClass(
                CodeGenerator.internalizeClassName(m_implementor));

        final short implementation =
           constantPool.addMethodRef(
                         implementor, m_implementation, descriptor);

        // if we are using a custom class loader then the info that
        // we need to set/reset the context class loader
        short javaCall = -1;
        short switchClassLoader = -1;

        // The switch returns the previous context loader, which is stored back into the same
        // local. After the call, the second switch therefore restores the original loader and
        // stores the custom one again for the next call. Removing either store breaks that swap.
        if (usesCustomClassLoader) {
            javaCall = constantPool.addClass(JAVA_CALL);
            switchClassLoader =
                constantPool.addMethodRef(javaCall, SWITCH_CLASS_LOADER);
            CodeGenerator.aLoad(byteCodeOutputStream, m_classLoaderIndex);
            byteCodeOutputStream.invokeStatic(switchClassLoader);
            CodeGenerator.aStore(byteCodeOutputStream, m_classLoaderIndex);
        }

        // call to the static mapping
        byteCodeOutputStream.invokeStatic(implementation);

        // if we are using a custom class loader then we need to
        // reset the context class loader to the one we got when
        // we entered this java call
        if (usesCustomClassLoader) {
            // Restores the context class loader saved before the call. If the Java method throws,
            // no restore is emitted, so the thread keeps the custom loader.
            javaCall = constantPool.addClass(JAVA_CALL);
            switchClassLoader =
                constantPool.addMethodRef(javaCall, SWITCH_CLASS_LOADER);
            CodeGenerator.aLoad(byteCodeOutputStream, m_classLoaderIndex);
            byteCodeOutputStream.invokeStatic(switchClassLoader);
            CodeGenerator.aStore(byteCodeOutputStream, m_classLoaderIndex);
        }

        // convert the result to internal representation, this will leave
        // the result on the stack
        m_returnMethod.render(compilerCache, byteCodeOutputStream);

        // A sequence result is stored and then advanced from the entry point, and the first item
        // becomes the context. A single result stays on the stack and is also kept in its local.
        if (isSequenceReturn()) {
            // if we are a step that have a result that is a sequence, assign
            // what's on the top of the stack to their index
            CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

            // we are starting our sequence iteration
            setEntryPoint(byteCodeOutputStream, compilerCache);

            // get our result
            CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);

            // duplicate the result onto our stack (dup)
            byteCodeOutputStream.write(89);

            // get the next item for ourself, this will be our context
            byteCodeOutputStream.write(
                AbstractPhysicalStep.useMethod(
                        AbstractPhysicalStep.INPUT_NEXT, compilerCache));
        } else {
            // otherwise, keep the result on the stack while
            // saving it in our local index for convenience (dup)
            byteCodeOutputStream.write(89);
            CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
        }

        // Argument providers are reset after the call so that they can be evaluated again on the
        // next iteration.
        for (int i=0; i < m_argumentConverters.length; i++) {
            m_argumentConverters[i].getProvider().reset(compilerCache,
                                                        byteCodeOutputStream);
        }

        return byteCodeOutputStream;
    }

    /**
     * {@inheritDoc}
     *
     * @param compilerCache a <code>CompilerCache</code> value
     * @param byteCodeOutputStream a <code>ByteCodeOutputStream</code> value
     */
    public void cleanUp(final CompilerCache compilerCache,
                        final ByteCodeOutputStream byteCodeOutputStream) {
        m_returnMethod.cleanUp(compilerCache, byteCodeOutputStream);
    }

    /**
     * {@inheritDoc}
     *
     * @param compilerCache a <code>CompilerCache</code> value
     * @param byteCodeOutputStream a <code>ByteCodeOutputStream</code> value
     */
    public void resetProvider(final CompilerCache compilerCache,
                              final ByteCodeOutputStream byteCodeOutputStream) {
        // only if we are a sequence and reset may be required
        if (isResetRequired() &&
            (m_returnType.isNode() || !m_returnType.isSingle())) {
            // get our result
            CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);

            // reset it
            byteCodeOutputStream.write(
                AbstractPhysicalStep.useMethod(
                    AbstractPhysicalStep.INPUT_RESET, compilerCache));
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param feature an <code>int</code> value
     */
    public final void require(final int feature) {
        // do the basic require
        super.require(feature);

        // adjust the input mode to the required feature and our type
        if (feature == Provider.GET_TYPED_VALUE) {
            m_inputMode = (getType() == 1)
                ? InputMode.NAVIGATE_ATOMIZE
                : InputMode.NAVIGATE_CONTENT;
        } else if (feature == Provider.STORE_ALL) {
            m_inputMode = (getType() == 1)
                ? InputMode.NAVIGATE_ALL : InputMode.NAVIGATE_CONTENT;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param byteCodeOutputStream a <code>ByteCodeOutputStream</code> value
     * @param compilerCache a <code>CompilerCache</code> value
     */
    public void reference(final ByteCodeOutputStream byteCodeOutputStream,
                          final CompilerCache compilerCache) {
        m_returnMethod.reference(compilerCache, byteCodeOutputStream);
    }

    // documentation inherited from superclass
    // should only be called when isSequenceReturn
    protected ChildReference directImpl(CharArrayReference lexical, int axis,
        int inputMode, MetaReferenceSet included, int type) {

        assert isSequenceReturn() && m_returnType.isNode() :
            "JavaCall::direct(): function does not return nodes!";

        // create a reference to ourselves
        Reference direct =
            new Reference(lexical, axis, included, this, type,
                          inputMode, false);

        // Requesting feature 3 marks this call as referenced directly. require only changes the
        // input mode for features 0 and 1.
        require(Provider.TRACE);

        return direct;
    }

    // documentation inherited from superclass
    protected Provider getSelfAxisIndirect(int inputMode, int type) {
        // create a self-axis reference to ourselves
        return new Reference(
                getLexicalForm(), AxisTypes.SELF,
                Refinable.INCLUDE_ALL, this, type, inputMode, true);
    }

    /** 
     * Checks to ensure permission exists to access the Java method.
     *
     * @param  dynamicContext a DynamicContext value
     * @param  namespace a String value
     * @param  localName a String value
     * @throws TLException if an error occurs
     */
    public static void permissionCheck(
                            DynamicContext dynamicContext,
                            String namespace,
                            String localName) throws TLException{

        // With no function manager on the context, the call is allowed without a check.
        JavaFunctionManager javaFunctionManager =
            dynamicContext.getJavaFunctionManager();

        // without a function manager there is nothing to check
        if (javaFunctionManager != null){

            QName name = dynamicContext.getQName(namespace, localName);
            FunctionDescriptor functionDescriptor =
                dynamicContext.getFunctionDescriptor(name, true);
            // The descriptor is found again at run time by name, and its allowed groups are passed
            // to the manager.
            assert (functionDescriptor instanceof JavaFunctionDescriptor) :
                   "JavaCall::permissionCheck(): functionDescriptor is not a " +
                   "java descriptor.";

            javaFunctionManager.checkPermission(
                                    name,
                                    ( (JavaFunctionDescriptor)functionDescriptor).
                                    getAllowedGroups());
        }
    }

    /**
     * Generates code that checks to ensure we have permission to use this
     * Java function.
     * 
     * @param compilerCache a CompilerCache value
     * @param byteCodeOutputStream a ByteCodeOutputStream value
     */
    private void checkPermission(
                        CompilerCache compilerCache,
                        ByteCodeOutputStream byteCodeOutputStream){


        assert (compilerCache != null) :
            "JavaCall::checkPermission(): compilerCache is null.";
        assert (byteCodeOutputStream != null) :
            "JavaCall::checkPermission(): byteCodeOutputStream is null.";

        QName name = m_javaFunctionDescriptor.getName();

        ConstantPool constantPool = compilerCache.getConstantPool();
        short javaCall = constantPool.addClass(JAVA_CALL);
        short permissionCheck = constantPool.addMethodRef(javaCall,
                                                          PERMISSION_CHECK);

        // push the dynamic context held in local 1
        CodeGenerator.aLoad(byteCodeOutputStream,
                                        (short)1);

        // push the namespace onto the stack
        if (name.getNamespaceURI() != null) {
            CodeGenerator.pushConstant(
                    constantPool.addString(name.getNamespaceURI()),
                            byteCodeOutputStream);
        }
        else {
            // aconst_null
            byteCodeOutputStream.write(1);
        }

        // push the localName onto the stack
        CodeGenerator.pushConstant(
                constantPool.addString(name.getLocalName()),
                        byteCodeOutputStream);

        // invoke permissionCheck()
        byteCodeOutputStream.invokeStatic(permissionCheck);
    }

    /** 
     * Method used to switch the execution context's ClassLoader.
     * Generated java code must set the thread's contextClassLoader appropriately
     * before calling any java method that is using a custom classloader, and
     * reset the contextClassLoader when the java function that's being called
     * returns.
     * 
     * @param classLoader a ClassLoader value
     * @return a ClassLoader value
     */
    public final static ClassLoader switchClassLoader( 
                                        ClassLoader classLoader){

            // Returns the old context loader so that the caller can restore it by calling this
            // method again with that value.
            Thread currentThread = Thread.currentThread();
            ClassLoader currentClassLoader = currentThread.getContextClassLoader();
            currentThread.setContextClassLoader( classLoader);
            return currentClassLoader;
    }

    /**
     * Retrieves the ClassLoader for the java functions whose functionID
     * maps to classLoader.
     * 
     * @param functionId a String value
     * @return a ClassLoader value
     */
    public final static ClassLoader getCustomClassLoader( String functionId){

        // Yields null when no custom loader is registered for the id.
        return XQueryClassLoader.getInstance().getClassLoader( new CharString( functionId));
    }

    /**
     * Turns a checked ClassNotFoundException into an unchecked error, so static field initializers
     * can call it; a failure here fails loading of JavaCall itself.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
