package com.drabenix.xquery.plan.physical.optimized;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Emits a check whether the input has a next item.  If it has, the
 * checked values are dropped from the stack and control is handed to
 * the provider; otherwise execution continues after the check.
 */
public class LastCheck extends AbstractPhysicalStep {

    private final Provider m_provider;

    private static final CharArrayReference LOCAL_NAME;
    static {
            LOCAL_NAME = new CharString("last-check");
    }

    /**
     * Creates a LastCheck instance.
     *
     * @param provider the provider that takes control when the input has a next item
     */
    public LastCheck(final Provider provider) {
        super();

        assert provider != null : "LastCheck(): provider is null.";
        m_provider = provider;
    }

    public void render(final QNameTable qNames, final OutputSequence output, final int depth) throws TLException {
        output.storeElement(Physical.NAMESPACE_PREFIX, qNames.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);
    }

    public final short getStackUsage() {
        return 0;
    }

    /**
     * @return always zero
     */
    public final short getStackNetUsage() {
        return 0;
    }

    /**
     * @param cache the compiler cache
     * @param b the byte-code stream
     * @return b for chaining method calls
     */
    public ByteCodeOutputStream render(final CompilerCache cache, final ByteCodeOutputStream b) {
        // Brings the lower of the two stacked values to the top so it can be duplicated and
        // tested.
        b.write(95);                                   // swap
        b.write(89);                                   // dup
        // The helper consumes the duplicate and leaves an int; ifeq jumps when it is zero, that
        // is, when there is no next item.
        b.write(useMethod(INPUT_HAS_NEXT, cache));
        b.write(-103);                                 // ifeq
        // Leaves a forward branch that land() resolves just past the hand-off.
        b.leap();
        // When there is a next item both checked values are dropped before the jump, because the
        // provider expects the stack without them.
        b.write(88);                                   // pop2
        b.write(-89);                                  // goto
        m_provider.takeControl(b);
        b.land();
        // On the fall-through path the swap reverses the first swap, so the two values are back in
        // their original order.
        b.write(95);                                   // swap
        return b;
    }

    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static Class lastCheckClass;
}
