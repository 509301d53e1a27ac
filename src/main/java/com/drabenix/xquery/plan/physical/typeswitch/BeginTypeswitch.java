/*
 * Opens a typeswitch in generated bytecode. It allocates a test local, which picks the case under
 * test, and a result local. It then emits a tableswitch on the test local: case 0 falls through to
 * the code after it, and an out-of-range default raises an internal error. The paired
 * EndTypeswitch, made lazily by getEnd, gets its locals from render and dispatches on the result
 * local. preamble resets the test to 0 and the result to -1, and builds a TypedValueSequence
 * wrapper when handleSingleton has asked for one. jumpToProvider re-runs the input so the next
 * case can be tested.
 */
package com.drabenix.xquery.plan.physical.typeswitch;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

public class BeginTypeswitch
    extends AbstractPhysicalStep {
    private Provider m_provider;
    /**
     * Local holding the index of the case currently under test; the switch in render branches on
     * it.
     */
    private short m_testIndex;
    /**
     * Local holding the matched case's index, or -1 for the default branch.
     */
    private short m_resultIndex;
    /**
     * Number of branches: the switch covers tests 0 to m_count - 2, and isLast marks m_count - 1.
     */
    private int m_count;
    private EndTypeswitch m_end;
    protected SequenceType m_type;
    private int m_tableAddress;
    /**
     * Wrapper local: 0 when there is none, -1 once handleSingleton asks for one, and the allocated
     * index after render.
     */
    protected short m_wrapper;
    static Class beginTypeswitchClass;

    public BeginTypeswitch(Provider provider, SequenceType type, int count, CharArrayReference lexicalForm) {
        super(lexicalForm);
        m_count = count;
        m_provider = provider;
        m_type = type;
        m_wrapper = 0;
    }

    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream code) {
        m_testIndex = cache.useFreeLocalIndex();
        m_resultIndex = cache.useFreeLocalIndex();
        // The end's locals are allocated and cleared here, so getEnd must have been called before
        // render.
        m_end.initialize(cache, code); 
        cache.addInitializer(this);
        if (m_wrapper == -1) {
            m_wrapper = cache.useFreeLocalIndex();
        }
        // Example: with 3 branches the switch covers tests 0 and 1. Only case 0 is patched here;
        // the table address is kept for getTableAddress.
        m_tableAddress = CodeGenerator.tableSwitch(m_testIndex, 0, m_count - 2, code);
        //default path
        CodeGenerator.tableSwitchBackpatchDefault(m_tableAddress, code.size(), code);
        // An out-of-range test first discards what the provider left: one slot for a singleton,
        // two otherwise.
        code.write(m_provider.isSingleton() ? 87 : 88); // pop : pop2
        exception(
            "!!!Internal Error!!! BeginTypeswitch: switch value out of range.",
            cache,
            code,
            getLexicalForm());
        //case path
        CodeGenerator.tableSwitchBackpatchCase(m_tableAddress, 0, code.size(), code);
        return code;
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream code) {
        // Every run of the preamble restarts the tests at case 0 with no result yet.
        uninitialize(code);
        assert cache != null : "SequenceBegin::preamble(): compilerCache is null.";
        assert code != null : "SequenceBegin::preamble(): byteCodeOutputStream is null.";
        ConstantPool cp = cache.getConstantPool();
        assert cp != null : "SequenceBegin::render(): constantPool is null.";
        // Only a positive index means render allocated a wrapper local; 0 means no wrapper.
        if (m_wrapper > 0) {
            // emit a new TypedValueSequence and keep it in the wrapper local
            short wrapperClass = cp.addClass(TypedValueSequence.CLASS);
            short wrapperInit =
                cp.addMethodRef(wrapperClass, TypedValueSequence.CONSTRUCTOR);
            code.write(-69); // new
            code.appendShort(wrapperClass);
            code.write(89); // dup
            code.write(-73); // invokespecial
            code.appendShort(wrapperInit);
            CodeGenerator.aStore(code, m_wrapper);
        }
        return super.preamble(cache, code);
    }

    public void render(QNameTable table, OutputSequence output, int depth) throws TLException {
    }

    public short getStackUsage() {
        return 0;
    }

    public short getStackNetUsage() {
        return 0;
    }
    protected boolean isLast(int step) {
        return step == m_count - 1;
    }

    protected void resetProvider(CompilerCache cache, ByteCodeOutputStream code) {
        m_provider.reset(cache, code);
    }

    protected void jumpToProvider(CompilerCache cache, ByteCodeOutputStream code) {
        // A single value is not read again: it is pushed anew and the switch tests the next case.
        if (m_provider.isSingleton()) {
            m_provider.push(cache, code);
            code.write(-89); // goto
            takeControl(code);
            return;
        }
        code.write(-89); // goto
        // The reset of a path step also resets its parents, so the next test re-reads the path
        // from its base.
        m_provider.getBase().takeControl(code);
    }

    public int getTableAddress() {
        return m_tableAddress;
    }
    public EndTypeswitch getEnd() {
        // Created on first use, with the basic type of the lowest common ancestor of the switch's
        // sequence type.
        if (m_end == null) {
            m_end =
                new EndTypeswitch(this, m_type.lowestCommonAncestor().getBasicType());
        }
        return m_end;
    }

    public short getResultIndex() {
        return m_resultIndex;
    }

    public short getTestIndex() {
        return m_testIndex;
    }

    protected void uninitialize(ByteCodeOutputStream code) {
        code.write(3); // iconst_0
        CodeGenerator.iStore(code, m_testIndex);
        code.write(2); // iconst_m1
        CodeGenerator.iStore(code, m_resultIndex);
    }
    public void handleSingleton() {
        // Marks that a wrapper local is needed; render replaces -1 with a free local index.
        m_wrapper = -1;
    }

    static Class classForName(String cname) {
        try {
            return Class.forName(cname);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }
}
