/*
 * Emits JVM bytecode that converts one invoke-step argument between XQuery form and Java DOM form,
 * in the direction chosen by the constructor flag. For input, the render code resets a
 * DOMConverter held in a local slot, stores either the singleton typed value or every item of the
 * argument iterator into it, and leaves a Node or an Iterator on the stack. For output, the Java
 * value on the stack is bound into a RootDOMSequence; for a single atomic type, it is instead
 * passed with a typed value to DOMConverter.getAtomicValue. The preamble, render and cleanup hooks
 * all use the slot in m_conversionIndex, and only the render methods assign that slot, so render
 * code must be generated before the preamble and cleanup code that read it.
 */
package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.java.JavaSequenceType;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * The class is used on invoke steps to convert the arguments from XQuery-form to Java form.
 * The following conversions are performed:
 * <pre>
 *   Java Input:
 *      node              - node
 *      node*             - java.util.Iterator of node
 *  Java Output:
 *      node              - node
 *      node*             - bound to a root DOM sequence.
 *      atomic value      - converted through the DOM converter.
 * </pre>
 */
public class DOMArgumentConverter extends AbstractArgumentConverter {

    /**
     * Local variable slot of the generated method. On input it holds the DOMConverter. On output
     * it holds the RootDOMSequence, or, for a single atomic type, the typed value handed to
     * augmentTypedValue and getAtomicValue. It is assigned in inputRender or initialize and is 0
     * until then.
     */
    private short m_conversionIndex;

    public DOMArgumentConverter(SequenceType inputSequence, Provider argument, boolean isInputConversion) {
        super(inputSequence, argument, isInputConversion);
    }

    // ********************************************************************
    // AbstractArgumentConverter methods.
    // ********************************************************************

    public short getStackUsage() {
        return 0;
    }

    public final void reference(CompilerCache compilerCache, ByteCodeOutputStream byteCodeStream) {
        // Pushes the object in the conversion slot so that code outside this class can reach it
        // after the render step.
        CodeGenerator.aLoad(byteCodeStream, m_conversionIndex);
    }

    public final CharArrayReference getDescriptor() {
        // A single item is passed as the Java node binding class for its node type, as an internal
        // class name. Any other cardinality is passed as java.util.Iterator. This matches the
        // getSingleNode and getNodes results that inputRender leaves on the stack.
        return (m_sequenceType.isSingle())
            ? CodeGenerator.internalizeClassName(JavaSequenceType.getNodeBinding(m_sequenceType.getNodeType()))
            : ITERATOR;
    }

    public final int getReturnDimension() {
        return 0;
    }

    protected void inputPreamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeStream) {
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Allocate the DOM converter, and initialize it to the query runtime.
        short domConverter = constantPool.addClass(DOM_CONVERTER);
        // The constructor descriptor takes one argument, and local 1 supplies it below.
        short constructor  = constantPool.addMethodRef(domConverter, ByteCode.INIT, DOM_CONVERTER_DESCRIPTOR);
        byteCodeStream.write(ByteCode.NEW);
        byteCodeStream.appendShort(domConverter);
        // DUP keeps a second reference, because invokespecial consumes one and the astore needs
        // the other.
        byteCodeStream.write(ByteCode.DUP);
        CodeGenerator.aLoad(byteCodeStream, (short)1);
        byteCodeStream.invokeSpecial(constructor);
        CodeGenerator.aStore(byteCodeStream, m_conversionIndex);
    }

    protected void outputPreamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeStream) {
        ConstantPool constantPool = compilerCache.getConstantPool();

        // If we have an atomic or node argument, then no need for a root sequence.
        if (m_sequenceType.isSingle() && (!m_sequenceType.isNode())) {
            ItemType itemType = m_sequenceType.getItemType();
            // Only user-defined atomic types emit TypeUtility.augmentTypedValue(local 1,
            // conversion slot, unique id of the item type's type component). Built-in atomic types
            // need no preamble code.
            if (itemType.isUserDefined()) {
                short typeUtility = constantPool.addClass(TYPE_UTILITY);
                short augmentTypedValue = constantPool.addMethodRef(typeUtility, AUGMENT_TYPED_VALUE_NAME, AUGMENT_TYPED_VALUE_DESCRIPTOR);
                CodeGenerator.aLoad(byteCodeStream, (short)1);
                CodeGenerator.aLoad(byteCodeStream, m_conversionIndex);
                CodeGenerator.pushInteger(m_sequenceType.getItemType().getTypeComponent().getUniqueId(), byteCodeStream, constantPool);
                byteCodeStream.invokeStatic(augmentTypedValue);
            }

        // Otherwise, allocate the root dom sequence, and initialize it to the query runtime.
        } else {
            short rootDomSequence = constantPool.addClass(ROOT_DOM_SEQUENCE);
            short constructor     = constantPool.addMethodRef(rootDomSequence, ByteCode.INIT, ROOT_DOM_SEQUENCE_DESCRIPTOR);
            short dynamicContext  = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.DYNAMIC_CONTEXT]);
            short getVirtualDefinition = constantPool.addMethodRef(dynamicContext, GET_VIRTUAL_DEFINITION_NAME, GET_VIRTUAL_DEFINITION_DESCRIPTOR);
            byteCodeStream.write(ByteCode.NEW);
            byteCodeStream.appendShort(rootDomSequence);
            byteCodeStream.write(ByteCode.DUP);
            // Stack trace: new, new, local1, local1. getVirtualDefinition consumes the top copy
            // and pushes a GenericSchemaDefinition. The constructor then consumes (local1,
            // definition) and the receiver, leaving one new reference for the astore.
            CodeGenerator.aLoad(byteCodeStream, (short)1);
            byteCodeStream.write(ByteCode.DUP);
            byteCodeStream.invokeVirtual(getVirtualDefinition);
            byteCodeStream.invokeSpecial(constructor);
            CodeGenerator.aStore(byteCodeStream, m_conversionIndex);
        }
    }

    protected void inputRender(CompilerCache compilerCache, ByteCodeOutputStream byteCodeStream) {
        ConstantPool constantPool = compilerCache.getConstantPool();
        short domConverter = constantPool.addClass(DOM_CONVERTER);
        short reset = constantPool.addMethodRef(domConverter, RESET_NAME, RESET_DESCRIPTOR);

        // Create slot to store result, and perform an input store all operation.
        m_conversionIndex = compilerCache.useFreeLocalIndex();
        // Registration comes after the slot is assigned, because the preamble code stores into
        // m_conversionIndex.
        compilerCache.addInitializer(this);

        // Reset the adapter.
        CodeGenerator.aLoad(byteCodeStream, m_conversionIndex);
        // Reset is emitted before either store path, so every run of this code starts from a
        // freshly reset converter.
        byteCodeStream.invokeVirtual(reset);

        // Handle empty inputs explicitly (since we are only accepting single nodes).
        if (m_argument.isSingleton()) {

            // Keeps a copy of the typed value for the emptiness test; an empty singleton skips the
            // store and pops the value, so the converter stays empty after reset.
            byteCodeStream.write(ByteCode.DUP);
            byteCodeStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, compilerCache));
            byteCodeStream.write(ByteCode.IFNE);
            // leap reserves the branch operand, and land(skipStoreAll) later patches it to point
            // at the POP.
            int skipStoreAll = byteCodeStream.leap();

            // Store the single value into the converter.
            CodeGenerator.aLoad(byteCodeStream, m_conversionIndex);
            // Stack goes from value, converter to converter, value, which is the
            // receiver-then-argument order the store call expects.
            byteCodeStream.write(ByteCode.SWAP);
            byteCodeStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_SIMPLE, compilerCache));
            // The store has already consumed the value, so the GOTO jumps over the POP that
            // handles only the empty path.
            byteCodeStream.write(ByteCode.GOTO);
            int skipPop = byteCodeStream.leap();
            byteCodeStream.land(skipStoreAll);
            byteCodeStream.write(ByteCode.POP);
            byteCodeStream.land(skipPop);

        } else {

            // ITERATOR + [CONVERSION-ITERATOR]
            // Store all operation on the conversion iterator.
            int loopOffset = byteCodeStream.size();
            // At the loop head the stack holds only the argument iterator; the DUP gives the store
            // call its own copy of it.
            byteCodeStream.write(ByteCode.DUP);
            CodeGenerator.aLoad(byteCodeStream, m_conversionIndex);
            // iconst_0
            byteCodeStream.write(3);
            byteCodeStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_STORE_ALL, compilerCache));

            // Proceed with the iterator until it is completely exhausted.
            byteCodeStream.write(ByteCode.DUP);
            byteCodeStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, compilerCache));
            byteCodeStream.write(ByteCode.IFNE);
            // The branch offset is relative to the IFNE opcode, which sits at size() - 1. For
            // example, with loopOffset 10 and IFNE at 20, size() is 21 and the offset is 10 - 21 +
            // 1 = -10, which jumps back to 10. INPUT_NEXT returning non-zero repeats the store.
            byteCodeStream.appendShort(loopOffset - byteCodeStream.size() + 1);
            // This drops the exhausted iterator. Both branches therefore leave nothing of the
            // argument on the stack before the getter pushes the Java result.
            byteCodeStream.write(ByteCode.POP);
        }

        // Use the correct method based on the output type.
        short method;
        // The getter chosen here returns the type that getDescriptor declares, Node for single and
        // Iterator otherwise.
        if (m_sequenceType.isSingle()) {
            method = constantPool.addMethodRef(domConverter, GET_SINGLE_NODE_NAME, GET_SINGLE_NODE_DESCRIPTOR);
        } else {
            method = constantPool.addMethodRef(domConverter, GET_NODES_NAME, GET_NODES_DESCRIPTOR);
        }
        CodeGenerator.aLoad(byteCodeStream, m_conversionIndex);
        byteCodeStream.invokeVirtual(method);
    }

    protected void outputRender(CompilerCache compilerCache, ByteCodeOutputStream byteCodeStream) {
        // The slot is allocated here on output, since outputPreamble has no allocation of its own.
        initialize(compilerCache);

        ConstantPool constantPool = compilerCache.getConstantPool();
        short rootDomSequence= constantPool.addClass(ROOT_DOM_SEQUENCE);

        // Use the correct method based on the output type.
        short method;
        if (m_sequenceType.isSingle()) {

            // Handle atomic value cases.
            if (!m_sequenceType.isNode()) {
                method = constantPool.addMethodRef(constantPool.addClass(DOM_CONVERTER), GET_ATOMIC_VALUE_NAME, GET_ATOMIC_VALUE_DESCRIPTOR);
                CodeGenerator.aLoad(byteCodeStream, m_conversionIndex);
                // Stack goes from value, typedValue to typedValue, value, typedValue. The static
                // getAtomicValue(Node, TypedValue) consumes two, leaving the typed value as the
                // XQuery result. The early return skips the bind code.
                byteCodeStream.write(ByteCode.DUP_X1);
                byteCodeStream.invokeStatic(method);
                return;
            }

            method = constantPool.addMethodRef(rootDomSequence, BIND_NAME, BIND_NODE_DESCRIPTOR);
        } else {
            method = constantPool.addMethodRef(rootDomSequence, BIND_NAME, BIND_ITERATOR_DESCRIPTOR);
        }

        //  root-dom + dom + dom-iterator
        //  --------------------------------------------------------------------
        CodeGenerator.aLoad(byteCodeStream, m_conversionIndex);
        // Stack goes from value, root to root, value, root, and SWAP makes it root, root, value.
        // bind consumes receiver and value, leaving the root sequence as the result.
        byteCodeStream.write(ByteCode.DUP_X1);
        byteCodeStream.write(ByteCode.SWAP);
        byteCodeStream.invokeVirtual(method);
    }

    protected void inputCleanup(CompilerCache compilerCache, ByteCodeOutputStream byteCodeStream) {
    }

    protected void outputCleanup(CompilerCache compilerCache, ByteCodeOutputStream byteCodeStream) {
        // Only the root dom sequence needs to be ended.
        if (!m_sequenceType.isSingle() || m_sequenceType.isNode()) {
            CodeGenerator.aLoad(byteCodeStream, m_conversionIndex);
            byteCodeStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_END, compilerCache));
        }
    }
    // ********************************************************************
    // Private methods.
    // ********************************************************************

    private void initialize(CompilerCache compilerCache) {
        // Takes a fresh local slot from the compiler cache for the output conversion object.
        m_conversionIndex = compilerCache.useFreeLocalIndex();
    }

    // ********************************************************************
    // Class description strings.
    // ********************************************************************

    private static final CharArrayReference NODE = CodeGenerator.internalizeClassName(NODE_CNST());
    /**
     * The cache field has no initializer, so the value NODE_CNST stores while NODE is being
     * initialized is not reset afterwards by textual-order static initialization.
     */
    static Class nodeClass;
    static Class NODE_CNST() {
        return (DOMArgumentConverter.nodeClass == null)
            ? DOMArgumentConverter.nodeClass = loadClass("org.w3c.dom.Node")
            : DOMArgumentConverter.nodeClass;
    }
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The Class.forName failure is rethrown as an Error, so a missing class aborts static
            // initialization of DOMArgumentConverter.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static final CharArrayReference ITERATOR = CodeGenerator.internalizeClassName(ITERATOR_CNST());
    static Class iteratorClass;
    static Class ITERATOR_CNST() {
        return (DOMArgumentConverter.iteratorClass == null)
            ? DOMArgumentConverter.iteratorClass = loadClass("java.util.Iterator")
            : DOMArgumentConverter.iteratorClass;
    }

    // DOM converter class constants.
    private static final CharArrayReference DOM_CONVERTER = CodeGenerator.internalizeClassName(DOM_CONVERTER_CNST());
    static Class domConverterClass;
    static Class DOM_CONVERTER_CNST() {
        return (DOMArgumentConverter.domConverterClass == null)
        ? DOMArgumentConverter.domConverterClass = loadClass("com.drabenix.xquery.dom.DOMConverter")
            : DOMArgumentConverter.domConverterClass;
    }

    /**
     * Assigned in the static block at the end of the class, together with the other descriptors.
     */
    private static final CharArrayReference DOM_CONVERTER_DESCRIPTOR;

    // GET_SINGLE_NODE_METHOD:
    private static final String GET_SINGLE_NODE_NAME = "getSingleNode";
    private static final CharArrayReference GET_SINGLE_NODE_DESCRIPTOR;

    // GET_NODES_METHOD:
    private static final String GET_NODES_NAME = "getNodes";
    private static final CharArrayReference GET_NODES_DESCRIPTOR;

    // RESET_METHOD:
    private static final String RESET_NAME = "reset";
    private static final CharArrayReference RESET_DESCRIPTOR;

    // Root DOM sequence class constants.
    private static final CharArrayReference ROOT_DOM_SEQUENCE = CodeGenerator.internalizeClassName(ROOT_DOM_SEQUENCE_CNST());
    static Class rootDomSequenceClass;
    static Class ROOT_DOM_SEQUENCE_CNST() {
        return (DOMArgumentConverter.rootDomSequenceClass == null)
        ? DOMArgumentConverter.rootDomSequenceClass = loadClass("com.drabenix.xquery.dom.RootDOMSequence")
            : DOMArgumentConverter.rootDomSequenceClass;
    }

    private static final CharArrayReference ROOT_DOM_SEQUENCE_DESCRIPTOR;

    // BIND_METHOD:
    private static final String BIND_NAME = "bind";
    private static final CharArrayReference BIND_NODE_DESCRIPTOR;
    private static final CharArrayReference BIND_ITERATOR_DESCRIPTOR;

    // GET_ATOMIC_VALUE_METHOD:
    private static final String GET_ATOMIC_VALUE_NAME = "getAtomicValue";
    private static final CharArrayReference GET_ATOMIC_VALUE_DESCRIPTOR;

    // Generic schema definition class constants.
    private static final CharArrayReference GENERIC_SCHEMA_DEFINITION = CodeGenerator.internalizeClassName(GENERIC_SCHEMA_DEFINITION_CNST());
    static Class genericSchemaDefinitionClass;
    static Class GENERIC_SCHEMA_DEFINITION_CNST() {
        return (DOMArgumentConverter.genericSchemaDefinitionClass == null)
        ? DOMArgumentConverter.genericSchemaDefinitionClass = loadClass("com.drabenix.xquery.generic.GenericSchemaDefinition")
            : DOMArgumentConverter.genericSchemaDefinitionClass;
    }

    // GET_VIRTUAL_DEFINITION_METHOD:
    private static final String GET_VIRTUAL_DEFINITION_NAME = "getVirtualDefinition";
    private static final CharArrayReference GET_VIRTUAL_DEFINITION_DESCRIPTOR;

    // Type Utility class constants.
    private static final CharArrayReference TYPE_UTILITY = CodeGenerator.internalizeClassName(TYPE_UTILITY_CNST());
    static Class typeUtilityClass;
    static Class TYPE_UTILITY_CNST() {
        return (DOMArgumentConverter.typeUtilityClass == null)
        ? DOMArgumentConverter.typeUtilityClass = loadClass("com.drabenix.xquery.dynamic.TypeUtility")
            : DOMArgumentConverter.typeUtilityClass;
    }

    // AUGMENT_TYPED_VALUE_METHOD:
    private static final String AUGMENT_TYPED_VALUE_NAME = "augmentTypedValue";
    private static final CharArrayReference AUGMENT_TYPED_VALUE_DESCRIPTOR;

    static {
        // The block relies on NODE, ITERATOR and GENERIC_SCHEMA_DEFINITION being initialized
        // already, which holds because their declarations come earlier in textual order. Arguments
        // added since the previous returns() call form the parameter list of the next descriptor.
        MethodDescriptor methodDescriptor = new MethodDescriptor();

        // Create dom converter method descriptors.
        methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.QUERY_RUNTIME]);
        // (query runtime)V, matching the single push of local 1 before invokespecial in
        // inputPreamble.
        DOM_CONVERTER_DESCRIPTOR = methodDescriptor.returns('V');
        methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.QUERY_RUNTIME]);
        methodDescriptor.add(GENERIC_SCHEMA_DEFINITION);
        ROOT_DOM_SEQUENCE_DESCRIPTOR = methodDescriptor.returns('V');
        // No add precedes this returns(), so getVirtualDefinition takes no arguments, matching the
        // bare invokevirtual on local 1 in outputPreamble.
        GET_VIRTUAL_DEFINITION_DESCRIPTOR = methodDescriptor.returns(GENERIC_SCHEMA_DEFINITION);

        GET_SINGLE_NODE_DESCRIPTOR = methodDescriptor.returns(NODE);
        GET_NODES_DESCRIPTOR = methodDescriptor.returns(ITERATOR);

        // Create method descriptors.
        RESET_DESCRIPTOR = methodDescriptor.returns('V');
        methodDescriptor.add(NODE);
        BIND_NODE_DESCRIPTOR = methodDescriptor.returns('V');
        methodDescriptor.add(ITERATOR);
        BIND_ITERATOR_DESCRIPTOR = methodDescriptor.returns('V');

        // Create augment typed value argument list.
        methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.QUERY_RUNTIME]);
        // Together these make (query runtime, typed value, int)V, matching local 1, the conversion
        // slot and pushInteger in outputPreamble.
        methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
        methodDescriptor.add('I');
        AUGMENT_TYPED_VALUE_DESCRIPTOR = methodDescriptor.returns('V');

        // Create get atomic value descriptor.
        methodDescriptor.add(NODE);
        methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
        // (Node, TypedValue)V, matching the value and typed value on the stack when outputRender
        // invokes getAtomicValue.
        GET_ATOMIC_VALUE_DESCRIPTOR = methodDescriptor.returns('V');
    }
}
