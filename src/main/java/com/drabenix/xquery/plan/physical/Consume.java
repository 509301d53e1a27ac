/*
 * Plan step that drops a provider's current value from the operand stack and, when asked, re-emits
 * that provider's reset code. A singleton value takes one slot and is dropped with pop; otherwise
 * pop2 drops two slots. The stack usage figures follow the same rule.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.Disposition;

/**
 * Pops the value of the consumed provider off the stack and optionally resets that provider.
 */
public class Consume extends AbstractPhysicalStep {
    protected Provider m_consumed;
    /**
     * When true, the consumed provider's reset code follows the pop.
     */
    private boolean m_shouldReset;
    private static final CharArrayReference LOCAL_NAME = new CharString("consume");

    public Consume(Provider consumed, boolean shouldReset) {
        assert consumed != null : "Consume(): consumed is null.";
        this.m_consumed = consumed;
        this.m_shouldReset = shouldReset;
    }

    public void render(QNameTable qnt, OutputSequence out, int depth) throws TLException {
        assert qnt != null : "Bind::render(): nameTable is null.";
        assert out != null : "Bind::render(): outputSequence is null.";

        out.storeElement(Physical.NAMESPACE_PREFIX, qnt.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
    }

    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream bcout) {
        assert cache != null : "Consume::render(): compilerCache is null.";
        assert bcout != null : "Consume::render(): byteCodeOutputStream is null.";

        // A non-singleton provider is counted as two slots here, so it needs pop2.
        bcout.write(m_consumed.isSingleton() ? 87 : 88); // pop : pop2
        if (m_shouldReset) {
            // The reset comes after the pop, so it runs once the value is off the stack.
            m_consumed.reset(cache, bcout);
        }
        return bcout;
    }

    public char getDisposition() {
        return Disposition.CONSUME;
    }

    public final short getStackUsage() {
        // One or two slots, matching the pop chosen in render; the net figure is the negative of
        // this.
        return (short) (m_consumed.isSingleton() ? 1 : 2);
    }

    public final short getStackNetUsage() {
        return (short) (m_consumed.isSingleton() ? -1 : -2);
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
