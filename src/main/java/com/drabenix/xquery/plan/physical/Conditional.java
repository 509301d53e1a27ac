/*
 * Plan step that branches on a boolean test. Its bytecode emits the test provider's reset, calls
 * getBooleanValue, and writes an ifeq whose branch offset comes from the target's takeControl. The
 * public constructor leaves the success and failure providers null, so setSuccess and setFailure
 * must be called before isSingleton or getType, which both combine the two branches. setTarget
 * must come before render.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.AnalysisTools;

public class Conditional extends AbstractProvider {

    protected Provider m_success;
    protected Provider m_failure;
    protected PhysicalStep m_target;
    private Provider m_test;
    private static final CharArrayReference LOCAL_NAME = new CharString("conditional");

    public Conditional(CharArrayReference name, Provider test) {
        this(name, null, null, test);
    }

    protected Conditional(CharArrayReference name, Provider success, Provider failure,
            Provider test) {
        super(name);
        m_success = success;
        m_failure = failure;
        m_test = test;
    }

    public void render(QNameTable qnt, OutputSequence out, int depth) throws TLException {
        assert qnt != null : "Branch::render(): nameTable is null.";
        assert out != null : "Branch::render(): outputSequence is null.";

        QName qname = qnt.get(Physical.NAMESPACE_URI, LOCAL_NAME);
        out.storeElement(Physical.NAMESPACE_PREFIX, qname, depth, null, true);
    }

    public final short getStackUsage() {
        return 0;
    }

    public final short getStackNetUsage() {
        // Net -1: the boolean call turns the test reference into an int, and ifeq then pops it.
        return -1;
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream bcout) {
        return bcout;
    }

    public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream bcout) {
        assert bcout != null : "Conditional::render(): byteCodeOutputStream is null.";
        assert cache != null : "Conditional::render(): compilerCache is null.";

        ConstantPool pool = cache.getConstantPool();
        assert pool != null : "Conditional::render(): constantPool is null.";

        // Registers the class and its no-argument boolean method in the constant pool, so their
        // indexes can be written after invokevirtual.
        short xsBooleanCls = pool.addClass(AbstractPhysicalStep.CLASS_NAMES[12]);
        short bval = pool.addMethodRef(xsBooleanCls, "getBooleanValue", "()Z");

        m_test.reset(cache, bcout);
        bcout.write(-74); // invokevirtual
        bcout.appendShort(bval);
        // A false (zero) result branches to the target, which takeControl writes directly after
        // the ifeq opcode.
        bcout.write(-103); // ifeq

        m_target.takeControl(bcout);
        return bcout;
    }

    public final void push(CompilerCache cache, ByteCodeOutputStream bcout) {
        // A conditional has no value of its own to push.
        throw new UnsupportedOperationException();
    }

    public final boolean isSingleton() {
        // Singleton only when both branches are singletons.
        return m_success.isSingleton() && m_failure.isSingleton();
    }

    public final int getType() {
        // The result type is the closest type shared by both branch types.
        return AnalysisTools.lowestCommonAncestor(m_success.getType(), m_failure.getType());
    }

    public final Provider getSuccess() {
        return m_success;
    }

    public final void setSuccess(Provider success) {
        m_success = success;
    }

    public final void setFailure(Provider failure) {
        m_failure = failure;
    }

    public final void setTarget(PhysicalStep target) {
        m_target = target;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
