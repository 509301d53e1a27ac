package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;

/**
 * Refers to the state of the running environment.
 */
public class Environment extends AbstractProvider {
    /**
     * Static name of the element for this step.
     */
    private static final CharArrayReference LOCAL_NAME = new CharString("environment");
    private static final String VALUE = "environment";

    protected int m_type;
    protected String m_implementation;

    protected short m_localIndex;
    static Class environmentClass;
    static Class dynamicContextClass;

    public Environment(CharArrayReference position,
                       int type,
                       String implementation) {
        super(position);
        assert implementation != null : "Environment(): implementation is null.";
        m_type = type;
        m_implementation = implementation;
    }

    /**
     * Creates a <code>physical:environment</code> XML representation of
     * itself.
     *
     * @param qnames symbol table
     * @param output sink for data
     * @param depth  nesting depth of this step
     * @throws TLException if the output cannot be stored
     */
    public void render(QNameTable qnames, OutputSequence output,
                       int depth) throws TLException {
        assert qnames != null : "Bind::render(): nameTable is null.";
        assert output != null : "Bind::render(): outputSequence is null.";

        output.storeElement(Physical.NAMESPACE_PREFIX, qnames.get(Physical.NAMESPACE_URI, LOCAL_NAME),
            depth, null, false);

        output.storeAttribute(null, qnames.get(null, VALUE), new CharString(m_implementation),
            depth + 1, null, null, true);
    }

    /**
     * Injects the call to <code>implementation</code>, puts the singleton
     * value into the running environment.
     *
     * @param cache       compilation routines and shared information
     * @param output      bytecode stream
     * @return <code>output</code> for statement chaining
     */
    public ByteCodeOutputStream preamble(CompilerCache cache,
                                         ByteCodeOutputStream output) {
        assert cache != null
            : "Environment::preamble(): compilerCache is null.";
        assert output != null
            : "Environment::preamble(): byteCodeOutputStream is null.";

        ConstantPool pool = cache.getConstantPool();
        assert pool != null : "Environment::preamble(): constantPool is null.";

        // allocate from constant pool
        MethodDescriptor methodDescriptor = new MethodDescriptor();
        // The method takes and returns the class named for m_type, so m_type must index
        // CLASS_NAMES.
        methodDescriptor.add(CLASS_NAMES[m_type]);
        short dynamicContextIndex = pool.addClass(CodeGenerator.internalizeClassName(dynamicContextClass == null ? dynamicContextClass = loadClass("com.drabenix.xquery.dynamic.DynamicContext") : dynamicContextClass));
        short methodIndex = pool.addMethodRef(dynamicContextIndex,
            m_implementation,
            methodDescriptor.returns(CLASS_NAMES[m_type]));

        // context.<implementation>(local)
        CodeGenerator.aLoad(output, (short) 1); // DynamicContext
        // m_localIndex is set in render(); preamble relies on render having run first, as
        // addInitializer there ensures.
        CodeGenerator.aLoad(output, m_localIndex); // the value (in a local variable)
        output.invokeVirtual(methodIndex);
        // The returned value is not needed here, so it is dropped to keep the stack balanced.
        output.write(87); // pop: drop the return
        return output;
    }

    /**
     * We need two items on the stack (DynamicContext and the value created).
     *
     * @return <code>2</code>
     */
    public final short getStackUsage() {
        return 2;
    }

    /**
     * Leaves the value on the stack.
     *
     * @return <code>1</code>
     */
    public final short getStackNetUsage() {
        return 1;
    }

    /**
     * The entry point to the consumer chain. Allocates the local holding the
     * value and pushes it.
     *
     * @param cache       compilation routines
     * @param output      bytecode stream
     * @return <code>output</code> for statement chaining
     */
    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream output) {
        assert cache != null
            : "Environment::render(): compilerCache is null.";
        assert output != null
            : "Environment::render(): byteCodeOutputStream is null.";

        // The local is shared per type through getLocalInstance and registered so preamble writes
        // the value into the context.
        m_localIndex = cache.getLocalInstance(m_type, true);
        cache.addInitializer(this);
        CodeGenerator.aLoad(output, m_localIndex);

        return output;
    }

    /**
     * Always returns <code>true</code>.
     *
     * @return <code>true</code>
     */
    public final boolean isSingleton() {
        return true;
    }

    public final void push(CompilerCache cache, ByteCodeOutputStream output) {
        assert output != null
            : "Environment::push(): byteCodeOutputStream is null.";
        assert m_localIndex > 0
            : "Environment::push(): local value not initialized.";
        CodeGenerator.aLoad(output, m_localIndex);
    }

    /**
     * Returns <code>m_type</code>.
     *
     * @return <code>m_type</code>
     */
    public final int getType() {
        return m_type;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
