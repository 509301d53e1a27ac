package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * An instance of a <code>Store</code> object is used to store the result of an
 * iterator. This class stores a sequence of item of a valid type.
 */

public abstract class Store extends AbstractPhysicalStep {

    /**
     * A reference to a <code>Provider</code> instance.
     */

    protected Provider m_provider;

    /**
     * The size of the input scope. For example, if this is zero, it means that
     * the input is an attribute. If this is one, it means that the input is the
     * result of an immediate child.
     */

    protected int m_depth;

    /**
     * The bit stating whether or not the item is completed or not. A text item
     * can be incomplete since it is composed of text and elements in mixed
     * content.
     */

    protected boolean m_isComplete;

    /**
     * The index of the local register used to hold the current status of the
     * input proivder.
     */

    protected short m_statusIndex;

    /**
     * The flag indicating whether the sequence is heterogeneous in its type.
     */

    protected boolean m_isHeterogenous;

    /**
     * Indicate whether or not the store is to be annotated.
     */

    private boolean m_isAnnotated;

    /**
     * The unique ID of the type assigned to the result of this store.
     */

    private int m_typeUniqueId;

    /**
     * A reference to the output annotator class.
     */

    private static final CharArrayReference OUTPUT_ANNOTATOR = CodeGenerator
            .internalizeClassName(Store.outputAnnotatorClass == null ? (Store.outputAnnotatorClass = classForName("com.drabenix.xquery.dynamic.output.OutputAnnotator")) : Store.outputAnnotatorClass);

    /**
     * The name of the method for storing annotated elements.
     */

    private static final String ANNOTATOR_STORE_ELEMENT_NAME = "storeElementStatic";

    /**
     * The descriptor of the <code>storeElementStatic()</code> method.
     */

    private static final CharArrayReference ANNOTATOR_STORE_ELEMENT_DESCRIPTOR;

    /**
     * The name of the method for storing annotated attributes.
     */

    private static final String ANNOTATOR_STORE_ATTRIBUTE_NAME = "storeAttributeStatic";

    /**
     * The descriptor of the <code>storeAttributeStatic()</code> method.
     */

    private static final CharArrayReference ANNOTATOR_STORE_ATTRIBUTE_DESCRIPTOR;

    /*************************************************************************
     * Static class fields.
     *************************************************************************/

    /**
     * A reference to the <code>Store</code> class.
     */

    static Class storeClass;

    /**
     * A reference to the static <code>OutputAnnotator</code> class.
     */

    static Class outputAnnotatorClass;

    /**
     * A reference to the <code>AttributeMarkup</code> class.
     */

    static Class attributeMarkupClass;

    /**
     * A static block building the descriptors of the annotated store methods.
     */

    static {

        // Create the descriptor of the annotated store element method.

        MethodDescriptor methodDescriptor = new MethodDescriptor();
        // The parameter list reads: output sequence, name text, QName, depth, element annotation,
        // completeness flag, and last the type unique ID that storeElement pushes just before the
        // static call.
        methodDescriptor.add(CLASS_NAMES[OUTPUT_SEQUENCE]);
        methodDescriptor.add(CLASS_NAMES[CHAR_ARRAY_REFERENCE]);
        methodDescriptor.add(CLASS_NAMES[QNAME]);
        methodDescriptor.add('I');
        methodDescriptor.add(CLASS_NAMES[ELEMENT_ANNOTATION]);
        methodDescriptor.add('Z');
        methodDescriptor.add('I');
        // The same MethodDescriptor instance is reused for the attribute descriptor below, so it
        // must be reset by returns() once the element descriptor is built; otherwise the attribute
        // parameters would be appended to the element ones.
        ANNOTATOR_STORE_ELEMENT_DESCRIPTOR = methodDescriptor.returns('V');

        // Create the descriptor of the annotated store attribute method.

        methodDescriptor.add(CLASS_NAMES[OUTPUT_SEQUENCE]);
        methodDescriptor.add(CLASS_NAMES[CHAR_ARRAY_REFERENCE]);
        methodDescriptor.add(CLASS_NAMES[QNAME]);
        methodDescriptor.add(CLASS_NAMES[CHAR_ARRAY_REFERENCE]);
        methodDescriptor.add('I');
        methodDescriptor.add(CLASS_NAMES[TYPE_ANNOTATION]);
        // The class literal is resolved lazily through classForName and cached in the static
        // field, so a missing class fails class initialization with NoClassDefFoundError.
        methodDescriptor.add(CodeGenerator.internalizeClassName(attributeMarkupClass == null ? (attributeMarkupClass = classForName("com.drabenix.parser.markup.AttributeMarkup")) : attributeMarkupClass));
        methodDescriptor.add('Z');
        methodDescriptor.add('I');
        ANNOTATOR_STORE_ATTRIBUTE_DESCRIPTOR = methodDescriptor.returns('V');
    }

    /**************************************************************************
     * Constructor.
     **************************************************************************/

    /**
     * Protected constructor used to create the store used for storing the
     * item.
     * 
     * @param provider
     *            the provider performing the iteration.
     * @param depth
     *            the size of the input scope used to calculate the size of the
     *            output of this store.
     * @param isComplete
     *            <code>true</code> if completed (an element or an alike)
     *            <code>false</code> if perhaps incomplete (a text item).
     * @param lexical
     *            the query text describing this store instance.
     */

    protected Store(Provider provider, int depth, boolean isComplete, CharArrayReference lexical) {

        // Construct the parent of this branch iterator.

        super(lexical);

        // Ensure that the lexical form and the depth are valid.

        assert lexical != null : "Store(): lexical should not be null.";
        // Zero is a valid depth; only a nested store (depth above zero) takes the depth and rank
        // register path in render().
        assert depth >= 0 : "Store(): depth invalid.";

        // Set the fields from the provided parameters.

        m_provider = provider;
        m_depth = depth;
        m_isComplete = isComplete;

        // Reset the flag used to state whether or not the sequence is
        // heterogeneous.

        m_isHeterogenous = false;
    }

    /**************************************************************************
     * Methods overriding parent methods.
     **************************************************************************/

    /**
     * This method is used to render the output stream corresponding to this
     * plan's execution.
     * 
     * @param compilerCache
     *            the compiler cache corresponding to the output stream.
     * @param byteCodeOutputStream
     *            the output corresponding to the code written out.
     * 
     * @return the output stream where this step stored the code necessary to
     *         implement the step.
     */

    protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

        // Ensure that the compiler cache and output stream are valid.

        assert compilerCache != null : "Store::render(): compilerCache is null.";
        assert byteCodeOutputStream != null : "Store::render(): byteCodeOutputStream is null.";

        // Perform the determination of the steps leading to the emptiness of
        // the provider. If the provider performs the test internally then the
        // determination is not made, thus the test returns zero.

        int empty = isEmpty(compilerCache, byteCodeOutputStream);

        // A nested, homogeneous store needs the depth and rank registers
        // updated around the store itself.

        if (m_depth > 0 && !m_isHeterogenous) {

            // The constant indexes on the iterator and tokenizer level.

            short depthIndex = (short) compilerCache.m_classInstanceData[0];
            // Slots 0 and 1 of the class instance data hold the register indexes of the depth and
            // rank counters shared by the generated method.
            short rankIndex = (short) compilerCache.m_classInstanceData[1];

            // Initialize the extra parsers depending on the node type. Node
            // types 3 and 16 are handled as text, all others as nodes.

            switch (getNodeType()) {
                // Every node type other than 3 and 16 takes the node path: the prenode call runs
                // before the store and the rank register is then cleared to zero.
                default: {

                    // Increment the depth of the annotated output.

                    CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
                    CodeGenerator.iLoad(byteCodeOutputStream, rankIndex);
                    CodeGenerator.iLoad(byteCodeOutputStream, depthIndex);
                    byteCodeOutputStream.write(useMethod(DYNAMIC_PRENODE, compilerCache));
                    store(compilerCache, byteCodeOutputStream);
                    // The rank is reset only after the store, so the store itself still sees the
                    // rank loaded for the prenode call.
                    byteCodeOutputStream.write(3); // iconst_0
                    CodeGenerator.iStore(byteCodeOutputStream, rankIndex);
                }
                    break;

                // Types 3 and 16 use the pretext call, and the store follows any register changes
                // so those changes apply to the token that follows.
                case 3:
                case 16: {

                    // Increment the depth of the annotated output.

                    CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
                    CodeGenerator.iLoad(byteCodeOutputStream, rankIndex);
                    CodeGenerator.iLoad(byteCodeOutputStream, depthIndex);
                    byteCodeOutputStream.write(useMethod(DYNAMIC_PRETEXT, compilerCache));

                    // Set restore the depth of the following token.

                    if (!m_isComplete) {
                        CodeGenerator.pushInteger(m_depth, byteCodeOutputStream, compilerCache.getConstantPool());
                        CodeGenerator.iStore(byteCodeOutputStream, depthIndex);
                        byteCodeOutputStream.write(5); // iconst_2
                        CodeGenerator.iStore(byteCodeOutputStream, rankIndex);
                    }

                    // Ensure that the store operation is properly performed.

                    store(compilerCache, byteCodeOutputStream);
                }
                    break;

            } // end of switch for determining the node type
        }

        else {

            // Ensure that the store operation is properly performed.

            store(compilerCache, byteCodeOutputStream);
        } // end else

        // If there should be a check for an empty value.

        if (empty != 0) {

            // Move beyond the clean up if the provider is non-empty.

            byteCodeOutputStream.write(-89); // goto
            // isEmpty() returned the offset of its own empty branch; the goto skips the pop on the
            // non-empty path, and the empty branch lands on the pop to discard the value left on
            // the stack.
            byteCodeOutputStream.leap();
            byteCodeOutputStream.land(empty);

            // Pop the empty QNames from the stack.

            byteCodeOutputStream.write(87); // pop
            byteCodeOutputStream.land();
        } // end if

        // Perform all the needed clean up.

        afterEmpty(compilerCache, byteCodeOutputStream);

        // Return the output stream.

        return (byteCodeOutputStream);
    }

    /**************************************************************************
     * Public annotator methods.
     **************************************************************************/

    /**
     * Annotate the results of the optimization.
     * 
     * @param type
     *            the type of the result being output by this store.
     */

    public final void annotate(SequenceType type) {

        // Ensure that the type passed as a parameter is valid.

        assert type != null : "Store::annotate(): sequenceType is null.";

        // Set both the state flag and cache the type's unique ID.

        m_isAnnotated = true;
        // Only the unique ID is cached, so later changes to the type object have no effect on the
        // generated code.
        m_typeUniqueId = type.getItemType().getTypeComponent().getUniqueId();
    }

    /**
     * State the store is complete output.
     */

    public final void markAsComplete() {
        // Once marked complete, render() no longer resets the depth and rank registers for text
        // items.
        m_isComplete = true;
    }

    /**
     * State whether or not the store is to be annotated.
     * 
     * @return <code>true</code> if the store is annotated, <code>false</code>
     *         otherwise.
     */

    protected final boolean isAnnotationRequired() {
        return (m_isAnnotated);
    }

    /**
     * Return the unique ID of the type assigned to the result of this store.
     * 
     * @return the type's unique ID.
     */

    protected final int getTypeUniqueId() {
        return (m_typeUniqueId);
    }

    /**************************************************************************
     * Protected methods to override.
     **************************************************************************/

    /**
     * This method contains the code that must be executed after the earlier
     * tests. It does nothing by default.
     * 
     * @param compilerCache
     *            the compiler cache corresponding to the output stream.
     * @param byteCodeOutputStream
     *            the output corresponding to the code written out.
     */

    protected void afterEmpty(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

    }

    /**
     * This method is to be overridden where the provider has knowledge that it
     * could be empty.
     * 
     * @param compilerCache
     *            the compiler cache corresponding to the output stream.
     * @param byteCodeOutputStream
     *            the output corresponding to the code written out.
     * 
     * @return a bit indicating whether there should be a check of whether the
     *         input is empty or not.
     */

    protected int isEmpty(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

        // Do nothing by default.

        return (0);
    }

    /**
     * This method is used to assign the QName and ensure that the input is a
     * single item. Some private state fields are used internally to handle
     * exceptions that could occur should the items be repeated ones.
     * 
     * @param compilerCache
     *            the compiler cache.
     * @param byteCodeOutputStream
     *            the output stream holding the code created.
     * @param provider
     *            the provider to be analysed.
     * @param getOutputSequence
     *            the bit stating whether to get the output sequence or not.
     * 
     * @return the early exit leap to ensure that the singleton was indeed a
     *         singleton.
     */

    protected final int setupQName(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream, Provider provider, boolean getOutputSequence) {

        // The extra info used by the stream.

        int ret = 0;
        // ret stays zero when the provider is a singleton, since the at-most-one check is then not
        // emitted.
        int empty = 0;

        // If the input can be tested for being a singleton then it is done
        // internally. If it cannot be tested, then an exception can be raised
        // on the first pass if the node is empty but will be raised if there
        // are two or more values being fed.

        if (!provider.isSingleton()) {

            // Add this node to the initializer list to reinitialize the state
            // fields.

            compilerCache.addInitializer(this);

            // Check the singleteonness of this input. Cache the local register
            // name.

            CodeGenerator.iLoad(byteCodeOutputStream, m_statusIndex = compilerCache.useFreeLocalIndex());

            // Set up a test to see if in first iteration.

            byteCodeOutputStream.write(-103); // ifeq
            // Status zero means no value has been seen yet: jump to set the flag. A nonzero status
            // falls through to the repeated-value check.
            int singleton = byteCodeOutputStream.leap();

            // Ensure that this provider has at most one value. If there are
            // two, raise an exception. Otherwise, exit to properly output the
            // node.

            byteCodeOutputStream.write(-103); // ifeq
            ret = byteCodeOutputStream.leap();
            // The same error code covers both a second value and an empty input.
            exception("xq-dynamic-00009", compilerCache, byteCodeOutputStream, getLexicalForm());

            // Set the status to true in order to allow only one value.

            byteCodeOutputStream.land(singleton);
            byteCodeOutputStream.write(4); // iconst_1
            CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);

            // Test to see if the input is empty.

            byteCodeOutputStream.write(-102); // ifne
            // The second leap is returned to the caller, which lands it at the point where a value
            // turns out to be absent so that one value followed by the end of the sequence exits
            // normally.
            empty = byteCodeOutputStream.leap();
        } // end if

        else {

            // Read the boolean testing if the input sequence provider is the
            // empty sequence.

            byteCodeOutputStream.write(89); // dup
            byteCodeOutputStream.write(useMethod(TV_IS_EMPTY, compilerCache));

            // Test to see if the input is empty.

            byteCodeOutputStream.write(-103); // ifeq
            // The dup keeps the value on the stack for the emptiness test; the pop before the
            // exception discards it on the empty path.
            empty = byteCodeOutputStream.leap();
        } // end else

        // Raise the exception indicating that there is not any non-empty
        // input.

        byteCodeOutputStream.write(87); // pop
        exception("xq-dynamic-00009", compilerCache, byteCodeOutputStream, getLexicalForm());

        // Jump here if there was an input value.

        byteCodeOutputStream.land(empty);

        // If there is a provider then read its value.

        if (!provider.isSingleton()) {
            byteCodeOutputStream.write(useMethod(INPUT_GET_VALUE, compilerCache));
        } // end if

        // See if the token is to be stored in the output sequence.

        if (getOutputSequence) {

            // Load the output sequence beneath the provider's value.

            CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
            // The output sequence must sit below the QName so the later store call receives its
            // arguments in order.
            byteCodeOutputStream.write(95); // swap
        } // end if

        // Cast the value provided to be in the domain of QNames.

        if (provider.getType() != 46) {

            // Cache the index of the local QName instance.

            short index = compilerCache.getLocalInstance(46, false);

            // Cast the value provided into the local QName instance.

            CodeGenerator.aLoad(byteCodeOutputStream, index);
            byteCodeOutputStream.write(95); // swap
            byteCodeOutputStream.write(useMethod(TV_CAST_FROM, compilerCache));

            // Load the QName from the local register.

            CodeGenerator.aLoad(byteCodeOutputStream, index);
        } // end if

        // Get the prefix of the name.

        byteCodeOutputStream.write(89); // dup
        // Each dup/swap pair keeps the QName on top while its prefix, then the dynamic context's
        // QName table, then its URI are left beneath it, giving table, prefix, URI, local name for
        // QNAME_GET.
        byteCodeOutputStream.write(useMethod(XSQN_GET_PREFIX, compilerCache));
        byteCodeOutputStream.write(95); // swap

        // Get the QName table of the dynamic context.

        CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
        byteCodeOutputStream.write(useMethod(DC_GET_QNAMES, compilerCache));
        byteCodeOutputStream.write(95); // swap

        // Get the URI of the name.

        byteCodeOutputStream.write(89); // dup
        byteCodeOutputStream.write(useMethod(XSQN_GET_URI, compilerCache));
        byteCodeOutputStream.write(95); // swap

        // Get the local name and look up the QName, leaving it on the stack.

        byteCodeOutputStream.write(useMethod(XSQN_GET_LOCAL, compilerCache));
        byteCodeOutputStream.write(useMethod(QNAME_GET, compilerCache));

        // Return the retrun byte to exit the for loop in case of an empty
        // provider.

        return (ret);
    }

    /**
     * This method is used to send the proper signal and produce the proper
     * action given the node type and value provided. Each specific store node
     * provides the augmentations of the value.
     * 
     * @param compilerCache
     *            the compiler cache corresponding to the output stream.
     * @param byteCodeOutputStream
     *            the output corresponding to the code written out.
     * 
     * @return the output stream where this step stored the code necessary to
     *         implement the step.
     */

    protected abstract ByteCodeOutputStream store(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream);

    /**************************************************************************
     * Protected calls for the subclasses of Store
     **************************************************************************/

    /**
     * This method is used to determine the type of the input sequence manage an
     * output of either a text node or an element.
     * 
     * @return the nodeType.
     */

    protected abstract int getNodeType();

    /**
     * This method produces the bytecode for the store of an element in the
     * output sequence. If it happens that this store is annotated then the
     * corresponding static storer is used.
     * 
     * @param compilerCache
     *            the compiler cache.
     * @param byteCodeOutputStream
     *            the output stream for the byte codes.
     */

    protected final void storeElement(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

        // The behavior is different for the annotated case.

        if (m_isAnnotated) {

            // Get this instance's constant pool.

            ConstantPool constantPool = compilerCache.getConstantPool();

            // Reference the methods for the static store.

            short outputAnnotatorClass = constantPool.addClass(OUTPUT_ANNOTATOR);
            // addClass and addMethodRef are called on each render; the constant pool is expected
            // to return the existing index for a repeated entry.
            short annotatedStoreElement = constantPool.addMethodRef(outputAnnotatorClass, ANNOTATOR_STORE_ELEMENT_NAME, ANNOTATOR_STORE_ELEMENT_DESCRIPTOR);

            // Output the byte code for this methid's invocation.

            CodeGenerator.pushInteger(m_typeUniqueId, byteCodeOutputStream, constantPool);
            // The type ID is the last argument of the static descriptor, so it is pushed right
            // before the invoke on top of the arguments the caller has already stacked.
            byteCodeOutputStream.invokeStatic(annotatedStoreElement);
        } // end if

        else {

            // Store an element in the sequence.

            byteCodeOutputStream.write(useMethod(OUT_STORE_ELEMENT, compilerCache));
        } // end else
    }

    /**
     * This method produces the bytecode for the store of an attribute in the
     * output sequence.
     * 
     * @param compilerCache
     *            the compiler cache.
     * @param byteCodeOutputStream
     *            the output stream for the byte codes.
     */

    protected final void storeAttribute(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

        // The behavior is different for the annotated case.

        if (m_isAnnotated) {

            // Get this instance's constant pool.

            ConstantPool constantPool = compilerCache.getConstantPool();

            // Reference the methods for the static store.

            short outputAnnotatorClass = constantPool.addClass(OUTPUT_ANNOTATOR);
            short annotatedStoreAttribute = constantPool.addMethodRef(outputAnnotatorClass, ANNOTATOR_STORE_ATTRIBUTE_NAME, ANNOTATOR_STORE_ATTRIBUTE_DESCRIPTOR);

            // Output the byte code for this methid's invocation.

            CodeGenerator.pushInteger(m_typeUniqueId, byteCodeOutputStream, constantPool);
            byteCodeOutputStream.invokeStatic(annotatedStoreAttribute);
        } // end if
        else {

            // Create the store for the attribute.

            byteCodeOutputStream.write(useMethod(OUT_STORE_ATTRIBUTE, compilerCache));
        } // end else
    }

    /**************************************************************************
     * Static helper methods.
     **************************************************************************/

    /**
     * This method is used to return the class associated with the given name.
     * If not found, this method throws a <code>NoClassDefFoundError</code>.
     * 
     * @param className
     *            the name of the class being requested.
     * 
     * @return the class' descriptor associated with the requested class name.
     */

    static Class classForName(String className) {

        try {
            // The checked exception is turned into an error so that the static field initializers
            // can call this without a try block.
            return (Class.forName(className));
        } catch (ClassNotFoundException exception) {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
