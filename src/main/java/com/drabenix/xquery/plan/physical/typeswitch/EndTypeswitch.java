/*
 * Closes a typeswitch and is the provider through which the chosen branch's items flow on. It
 * keeps the current input and its status int in locals, which push loads for the steps that
 * follow. setSteps must supply the branches and the ResetSwitch before render. When not every
 * branch is a singleton, render wraps a singleton default branch into BeginTypeswitch's
 * TypedValueSequence and jumps to the reset. At its entry point it then dispatches on the begin's
 * result local, either back into the chosen branch or to a direct advance of the current input.
 * direct and getIndirect fan path refinement out to every branch and merge the answers into a
 * VirtualReference.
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
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.sequence.VirtualReference;

import java.util.ArrayList;

public class EndTypeswitch
    extends AbstractProvider
    implements Refinable {
    protected BeginTypeswitch m_begin;
    /**
     * Local holding the input currently handed on; push loads it together with m_statusIndex.
     */
    protected short m_currentIndex;
    protected short m_statusIndex;
    protected VirtualReference m_virtualReference;
    private int m_type;
    private Provider[] m_providers;
    private ResetSwitch m_reset;
    /**
     * Local set to 1 when the current input wraps a singleton branch's value, so the dispatch
     * advances it directly instead of re-entering a branch.
     */
    protected short m_singleFlag;
    /**
     * True only when every branch is a singleton, as computed in setSteps.
     */
    private boolean m_isSingleton;
    private int m_singletonCount;
    static Class endTypeswitchClass;

    public EndTypeswitch(BeginTypeswitch begin, int type) {
        super(begin.getLexicalForm());
        m_begin = begin;
        m_type = type;
        m_setsEntryPoint = true;
    }
    public boolean isSingleton() {
        return m_isSingleton;
    }

    public final void push(CompilerCache cache, ByteCodeOutputStream code) {
        assert cache != null : "SequenceBegin::push(): compilerCache is null.";
        assert code != null : "SequenceBegin::push(): byteCodeOutputStream is null.";
        CodeGenerator.aLoad(code, m_currentIndex);
        CodeGenerator.iLoad(code, m_statusIndex);
    }
    public int getType() {
        return m_type;
    }

    /**
     * Passes a requirement of whole nodes (0) on to every branch, whose items this end hands on.
     */
    public void require(int feature) {
        // Only STORE_ALL is forwarded; the loop reads m_providers, so setSteps must have run
        // first.
        super.require(feature);
        for (int step = 0; feature == Provider.STORE_ALL && step < m_providers.length; step++) {
            m_providers[step].require(feature);
        }
    }

    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream code) {
        // The last branch is the default branch.
        Provider end = m_providers[m_providers.length - 1];
        // A singleton default in a streamed switch is bound into the wrapper sequence, with the
        // wrapper loaded and swapped under the value. The result is duplicated and advanced once
        // with INPUT_NEXT, and the single flag is set to 1.
        if (!m_isSingleton && end.isSingleton()) {
            // wrap the final singleton
            ConstantPool cp = cache.getConstantPool();
            short wrapper = cp.addClass(TypedValueSequence.CLASS);
            short bind = cp.addMethodRef(wrapper, TypedValueSequence.BIND);
            CodeGenerator.aLoad(code, m_begin.m_wrapper);
            code.write(95); // swap
            code.write(-74); // invokevirtual
            code.appendShort(bind);
            code.write(89); // dup
            code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, cache));
            code.write(4); // iconst_1
            CodeGenerator.iStore(code, m_singleFlag);
        } else if (!m_isSingleton) {
            code.write(3); // iconst_0
            CodeGenerator.iStore(code, m_singleFlag);
        }
        // Control passes to the reset switch; the code after this goto is reached only by jumps.
        code.write(-89); // goto
        m_reset.takeControl(code);
        // Each streamed branch is re-entered by a jump of its own, as a sequence's end is by its
        // begin; the dispatch below takes these jumps.
        int[] entries = new int[m_providers.length];
        // entries[step] stays 0 for singleton branches; the dispatch sends those to offset
        // instead.
        for (int step = 0; step < m_providers.length; step++) {
            if (!m_providers[step].isSingleton()) {
                entries[step] = code.size();
                code.write(-89); // goto
                m_providers[step].takeControl(code);
            }
        }
        // Offset is the dispatch's default, where the current value is advanced directly.
        int tableAddress, offset;
        if (!m_isSingleton) {
            setEntryPoint(code, cache);
            // When the single flag is set, ifne skips the dispatch; its placeholder is landed at
            // the advance below.
            CodeGenerator.iLoad(code, m_singleFlag);
            code.write(-102); // ifne
            code.leap();
            // The result index holds the matched case's index, or -1 for the default, so every
            // branch gets the case of its index; a singleton branch, left by the single flag,
            // gets the dispatch's default.
            tableAddress = CodeGenerator.tableSwitch(
                m_begin.getResultIndex(),
                -1,
                m_providers.length - 2,
                code);
            offset = code.size();
            CodeGenerator.tableSwitchBackpatchDefault(tableAddress, offset, code);
            // The last branch, the default, takes the first case (-1), then the case branches
            // follow in order.
            CodeGenerator.tableSwitchBackpatchCase(
                tableAddress,
                -1,
                end.isSingleton() ? offset : entries[m_providers.length - 1],
                code);
            // Example with 3 branches: result -1 goes to branch 2, 0 to branch 0 and 1 to branch
            // 1. Each goes to that branch's entry jump, or to the advance at offset if the branch
            // is a singleton.
            for (int step = 0; step < m_providers.length - 1; step++) {
                Provider provider = m_providers[step];
                CodeGenerator.tableSwitchBackpatchCase(
                    tableAddress,
                    step,
                    provider.isSingleton() ? offset : entries[step],
                    code);
            }
            // The pending ifne lands at this point, which is also offset, so the flagged path and
            // the switch default share the advance.
            code.land();
            // The advance loads the current input, duplicates it and moves it on with INPUT_NEXT.
            CodeGenerator.aLoad(code, m_currentIndex);
            code.write(89); // dup
            code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, cache));
        }
        return code;
    }

    public void render(QNameTable table, OutputSequence output, int depth) throws TLException {
    }

    public short getStackUsage() {
        return 1;
    }

    public short getStackNetUsage() {
        return 0;
    }

    public ChildReference direct(
        CharArrayReference lexical,
        int axis,
        int inputMode,
        MetaReferenceSet set,
        int type) {
        //call direct on each of the branches recursively
        int step = -1;
        // Every branch is cast to Refinable, so a branch that is not one throws
        // ClassCastException; children keep branch order.
        ArrayList children = new ArrayList();
        while (step + 1 < m_providers.length) {
            Refinable pathStep = (Refinable) m_providers[++step];
            ChildReference child1 =
                pathStep.direct(lexical, axis, inputMode, set, type);
            children.add(child1);
        }
        // A direct call replaces any earlier reference, including a chain begun by getIndirect.
        m_virtualReference =
            new VirtualReference(lexical, this, this, children, axis, false);
        m_virtualReference.setType(type);
        return m_virtualReference;
    }
    public Refinable getIndirect(int inputMode, int type, boolean singular) {
        CharArrayReference child = m_begin.getLexicalForm();
        int step = -1;
        ArrayList children = new ArrayList();
        while (step + 1 < m_providers.length) {
            Refinable pathStep = (Refinable) m_providers[++step];
            Refinable child1 = pathStep.getIndirect(inputMode, type, singular);
            children.add(child1);
        }
        VirtualReference ref =
            new VirtualReference(child, this, this, children, AxisTypes.SELF, true);
        ref.setType(type);
        // The first indirect reference becomes the head; each later one is passed to the head's
        // setNextRef.
        if (m_virtualReference == null) {
            m_virtualReference = ref;
        } else {
            m_virtualReference.setNextRef(ref);
        }
        return ref;
    }

    public void reference(ByteCodeOutputStream code, CompilerCache cache) {
        // This and getIncluded need direct or getIndirect to have set m_virtualReference first.
        m_virtualReference.reference(code, cache);
    }

    public boolean isSingleBinding() {
        return true;
    }

    public MetaReferenceSet getIncluded() {
        return m_virtualReference.getIncluded();
    }

    public boolean isChildReference() {
        return false;
    }
    public void setSteps(Provider[] providers, ResetSwitch reset, int singletons) {
        m_providers = providers;
        // m_isSingleton holds only when every branch is a singleton; the reset switch receives the
        // same flag.
        m_isSingleton = singletons == providers.length;
        m_singletonCount = singletons;
        m_reset = reset;
        if (!m_isSingleton) {
            m_setsEntryPoint = true;
        }
        reset.m_allSingleton = m_isSingleton;
    }
    /**
     * Allocates the current, status and single-flag locals and clears them.
     */
    protected void initialize(CompilerCache cache, ByteCodeOutputStream code) {
        m_currentIndex = cache.useFreeLocalIndex();
        m_statusIndex = cache.useFreeLocalIndex();
        m_singleFlag = cache.useFreeLocalIndex();
        // Called from BeginTypeswitch.render: the current input starts null, the status at 0 and
        // the single flag unset.
        code.write(1); // aconst_null
        CodeGenerator.aStore(code, m_currentIndex);
        code.write(3); // iconst_0
        CodeGenerator.iStore(code, m_statusIndex);
        code.write(3); // iconst_0
        CodeGenerator.iStore(code, m_singleFlag);
    }

    static Class classForName(String cname) {
        try {
            return Class.forName(cname);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }
}
