package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.Refinable;

import java.util.Iterator;

/**
 * A reference for local functions.
 */
public class LocalReference extends AbstractReference {

    // the local name for the <local-reference> XML element
    private static final CharArrayReference LOCAL_NAME =
        new CharString("local-reference");

    /**
     * Declared in the same lazy-load pattern as JavaCall, but nothing in this class reads it.
     */
    static Class localReferenceClass;

    /**
     * Creates new LocalReference which is not exactly one.
     *
     * @param lexical a <code>CharArrayReference</code> value
     * @param axis an <code>int</code> value
     * @param included a <code>MetaReferenceSet</code> value
     * @param parent a <code>Refinable</code> value
     * @param type an <code>int</code> value
     * @param inputMode an <code>int</code> value
     * @param indirect a <code>boolean</code> value
     */
    public LocalReference(final CharArrayReference lexical,
                          final int axis,
                          final MetaReferenceSet included,
                          final Refinable parent,
                          final int type,
                          final int inputMode,
                          final boolean indirect) {
      this(lexical, axis, included, parent, type, inputMode, indirect, false);
    }


    /**
     * Creates new LocalReference.
     *
     * @param lexical a <code>CharArrayReference</code> value
     * @param axis an <code>int</code> value
     * @param included a <code>MetaReferenceSet</code> value
     * @param parent a <code>Refinable</code> value
     * @param type an <code>int</code> value
     * @param inputMode an <code>int</code> value
     * @param indirect a <code>boolean</code> value
     * @param isExactlyOne a <code>boolean</code> value
     */
    public LocalReference(final CharArrayReference lexical,
                          final int axis,
                          final MetaReferenceSet included,
                          final Refinable parent,
                          final int type,
                          final int inputMode,
                          final boolean indirect,
                          final boolean isExactlyOne) {

        super(lexical, axis, indirect, included, isExactlyOne);

        // An empty set is accepted; only null is rejected.
        assert (included != null) :
            "PhysicalReference(): included is null.";

        m_parent = parent;
        m_type = type;
        checkFlags(inputMode);

        // we need to setup an entry point so we know
        // where we enter the sequence
        m_setsEntryPoint = true;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.AbstractReference#getLocalName()
     */
    protected CharArrayReference getLocalName() {
        return LOCAL_NAME;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.AbstractReference#directImpl(com.drabenix.util.CharArrayReference, int, int, com.drabenix.xquery.compile.MetaReferenceSet, int)
     */
    protected final AbstractReference directImpl(final CharArrayReference lexical,
                                                 final int axis,
                                                 final int inputMode,
                                                 final MetaReferenceSet included,
                                                 final int type) {
        return new LocalReference(lexical, axis, included, this,
            type, inputMode, false, false);
    }

    /**
     * {@inheritDoc}
     *
     * @param inputMode an <code>int</code> value
     * @param type an <code>int</code> value
     * @param isExactlyOne a <code>boolean</code> value
     * @return a <code>Refinable</code> value
     */
    public Refinable getIndirect(final int inputMode, final int type, final boolean isExactlyOne) {
        LocalReference localReference;

        // An exactly-one indirect reference is a self-axis view over this reference. Otherwise it
        // is a sibling on the same axis that shares this reference's parent.
        if (isExactlyOne) {
            // a self-axis reference over this one
            localReference = new LocalReference(
                getLexicalForm(), AxisTypes.SELF, m_included,
                this, type, inputMode, true, isExactlyOne);
        }
        else {
            // a reference on our own axis, sharing our parent
            localReference = new LocalReference(
                getLexicalForm(), getAxis(), m_included,  m_parent,
                type, inputMode, true, isExactlyOne);
        }

        // Registered so that initialize also initializes it when this reference is initialized.
        addReference(localReference);

        return localReference;
    }

    /**
     * Generates preamble code for a method
     *
     * @param compilerCache a <code>CompilerCache</code> value
     * @param byteCodeOutputStream a <code>ByteCodeOutputStream</code> value
     * @return a <code>ByteCodeOutputStream</code> value
     */
    public ByteCodeOutputStream preamble(final CompilerCache compilerCache,
                                         final ByteCodeOutputStream byteCodeOutputStream) {

        // validate parameters
        assert (compilerCache != null) :
            "PhysicalReference::render(): compilerCache is null.";
        assert (byteCodeOutputStream != null) :
            "PhysicalReference::render(): byteCodeOutputStream is null.";

        /*
         * Initialize our value index to null, then call super to have anything
         * we reference declare state.
         */
        // aconst_null
        byteCodeOutputStream.write(1);
        // assign index to our variable, this could be a sequence or single item
        CodeGenerator.aStore(
            byteCodeOutputStream, getValueIndex(compilerCache));

        return super.preamble(compilerCache, byteCodeOutputStream);
    }


    /**
     * Returns the input mode.
     *
     * @return the input mode.
     */
    public final int getInputMode() {
        return m_inputMode;
    }

    /**
     * Generates initialization code for a variable
     *
     * @param compilerCache a <code>CompilerCache</code> value
     * @param byteCodeOutputStream a <code>ByteCodeOutputStream</code> value
     */
    public void initialize(final CompilerCache compilerCache,
                           final ByteCodeOutputStream byteCodeOutputStream) {

        // validate parameters
        assert (compilerCache != null) :
            "LocalReference::render(): compilerCache is null.";
        assert (byteCodeOutputStream != null) :
            "LocalReference::render(): byteCodeOutputStream is null.";

        // get the constant pool
        ConstantPool constantPool = compilerCache.getConstantPool();
        assert (constantPool != null) :
            "LocalReference::initialize(): constantPool is null.";

        // call the parent to get the node
        m_parent.reference(byteCodeOutputStream, compilerCache);

        // push the axis onto the stack
        CodeGenerator.pushInteger(m_axis, byteCodeOutputStream, constantPool);

        // push the input mode onto the stack
        CodeGenerator.pushInteger(getInputMode(), byteCodeOutputStream, constantPool);

        // push the reset-required flag (iconst_1 / iconst_0)
        byteCodeOutputStream.write(isResetRequired() ?
                4 : 3);

        // create the input, storing it on the stack
        byteCodeOutputStream.write(
            AbstractPhysicalStep.useMethod(
                    AbstractPhysicalStep.INPUT_LOAD, compilerCache));

        // make sure the new input is stored (dup)
        byteCodeOutputStream.write(89);
        CodeGenerator.aStore(byteCodeOutputStream, getValueIndex(compilerCache));

        // if we access meta nodes, set the pointer to the context entity
        includeMetaNodes(compilerCache, byteCodeOutputStream, getIncluded());

        // pop
        byteCodeOutputStream.write(87);

        // for each reference
        Iterator iterator = references();
        // Children are initialized after this reference's value local is set, because they load
        // from it through m_parent.
        while (iterator.hasNext()) {
            ((LocalReference)iterator.next()).initialize(compilerCache, byteCodeOutputStream);
        }
    }

    /**
     * Sets the input mode, asserting that it is one of the valid modes.
     *
     * @param inputMode an <code>int</code> value
     */
    private final void checkFlags(final int inputMode) {
        // Only these input modes are accepted. With assertions disabled, any value is stored
        // unchecked.
        assert(inputMode == InputMode.NAVIGATE_ALL ||
               inputMode == InputMode.NAVIGATE_CONTEXT ||
               inputMode == InputMode.NAVIGATE_CONTENT ||
               inputMode == InputMode.NAVIGATE_TEXT ||
               inputMode == InputMode.NAVIGATE_PI ||
               inputMode == InputMode.NAVIGATE_COMMENT ||
               inputMode == InputMode.NAVIGATE_BINARY ||
               inputMode == InputMode.NAVIGATE_ATOMIZE ||
               inputMode == InputMode.NAVIGATE_CDATA ||
               inputMode == InputMode.NAVIGATE_CHILDREN) :
               "LocalReference::checkFlags: Invalid test type.";

        m_inputMode = inputMode;
    }

    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
