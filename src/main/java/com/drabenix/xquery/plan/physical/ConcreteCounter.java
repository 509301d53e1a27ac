/*
 * Generates the bytecode that counts the items a provider yields: a local int holds the position
 * and is incremented once per item. When the last position is wanted, a second local holds that
 * count so the provider can be restarted. Counters form a singly linked chain through
 * m_nextCounter. reset, setLast and clear act on this counter and then recurse down the chain, and
 * setNextCounter appends at the tail.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.IntStack;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;

import com.drabenix.xquery.plan.Disposition;
import java.util.ArrayList;

public class ConcreteCounter extends AbstractPhysicalStep implements Counter {

    private boolean m_saveLast = false;
    /**
     * Local variable slot holding the last position; 0 or less means no slot has been allocated
     * yet (see getLastIndex).
     */
    private short m_lastIndex;
    /**
     * Next counter in the chain; null at the tail.
     */
    private ConcreteCounter m_nextCounter;
    protected Provider m_provider;
    /**
     * Set by markAsPushed; it makes install discard one stack slot instead of two.
     */
    private boolean m_pushed = false;
    private static final CharArrayReference LOCAL_NAME = new CharString("counter");

    public ConcreteCounter(Provider provider) {
        // Registers this counter with the provider before storing the provider, so the provider
        // can reach its counter from construction on.
        provider.setCounter(this);
        m_provider = provider;
    }

    public final char getDisposition() {
        return Disposition.CONCRETE_COUNTER;
    }

    public void render(QNameTable qnt, OutputSequence out, int depth) throws TLException {
        assert qnt != null : "Bind::render(): nameTable is null.";
        assert out != null : "Bind::render(): outputSequence is null.";

        out.storeElement(Physical.NAMESPACE_PREFIX, qnt.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);
    }

    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream bcout) {
        return bcout;
    }

    public short getStackUsage() {
        return 1;
    }

    public short getStackNetUsage() {
        return 0;
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream bcout) {
        // The preamble only emits the initial reset for each counter of the chain: last to -1 when
        // saved, and position to 0.
        reset(cache, bcout);
        return bcout;
    }

    public ByteCodeOutputStream install(CompilerCache cache, ByteCodeOutputStream bcout) {
        if (m_trackPosition) {
            // Records where the counting code starts and registers the counter as an initializer
            // of the cache.
            m_startIndex = bcout.size();
            cache.addInitializer(this);
            // iinc takes a one-byte slot index, so slots of 256 and above need the wide form with
            // a two-byte index and a two-byte increment; for slot 300 the output is wide, iinc,
            // 300, 1.
            if (getPositionIndex(cache) < 256) {
                bcout.write(-124); // iinc
                bcout.write(getPositionIndex(cache));
                bcout.write(1);
            } else {
                bcout.write(-60); // wide
                bcout.write(-124); // iinc
                bcout.appendShort(getPositionIndex(cache));
                bcout.appendShort(1);
            }
            // While last is negative, the iflt skips the discard. Otherwise the item on the stack
            // is popped and control jumps back to the provider. The pop takes one slot for a
            // singleton or pushed value and two slots otherwise.
            if (m_saveLast) {
                CodeGenerator.iLoad(bcout, getLastIndex(cache));
                bcout.write(-100); // iflt
                bcout.leap();
                boolean consume = m_provider.isSingleton() || m_pushed;
                bcout.write(consume ? 87 : 88); // pop : pop2
                bcout.write(-89); // goto
                m_provider.takeControl(bcout);
                bcout.land();
            }
        }
        return bcout;
    }

    public void reset(CompilerCache cache, ByteCodeOutputStream bcout) {
        if (m_trackPosition) {
            if (m_saveLast) {
                // Last starts at -1, so a negative last tells the generated code that no count has
                // been stored.
                bcout.write(2); // iconst_m1
                CodeGenerator.iStore(bcout, getLastIndex(cache));
            }
            bcout.write(3); // iconst_0
            CodeGenerator.iStore(bcout, getPositionIndex(cache));
        }
        if (m_nextCounter != null) {
            m_nextCounter.reset(cache, bcout);
        }
    }

    public void saveLast() {
        // Asking for last turns on position tracking, and the provider must support RESET so that
        // it can be run again.
        m_trackPosition = true;
        m_saveLast = true;
        m_provider.require(Provider.RESET);
    }

    public ConcreteCounter decapitate() {
        // Detaches and returns everything after this counter, which leaves this one as the tail.
        ConcreteCounter decapitated = m_nextCounter;
        m_nextCounter = null;
        return decapitated;
    }

    public final boolean isLastSaved() {
        // True if any counter from here to the tail saves last.
        return m_saveLast || (m_nextCounter != null && m_nextCounter.isLastSaved());
    }

    /**
     * Emits code that, on the first pass only, copies the position into last, zeroes the
     * position and restarts the counted provider; a zero position skips the restart, and its last
     * of 0 lets the end of the input, which a filter before the counter brings to it, pass on.
     */
    public void setLast(CompilerCache cache, ByteCodeOutputStream bcout, IntStack stk) {
        // The iflt target (alreadySaved) is taken while last is negative and only zeroes the
        // position. The fall-through copies position into last; unless that value is 0, it then
        // zeroes the position, restarts the provider and emits a goto whose open offset is pushed
        // on stk for the caller to land. Example: with position 3, last becomes 3 and the provider
        // restarts.
        if (m_saveLast) {
            short lastIndex = getLastIndex(cache);
            short positionIndex = getPositionIndex(cache);
            CodeGenerator.iLoad(bcout, lastIndex);
            bcout.write(-100); // iflt
            int alreadySaved = bcout.leap();
            CodeGenerator.iLoad(bcout, positionIndex);
            CodeGenerator.iStore(bcout, lastIndex);
            CodeGenerator.iLoad(bcout, positionIndex);
            bcout.write(-103); // ifeq
            int nonePassed = bcout.leap();
            bcout.write(3); // iconst_0
            CodeGenerator.iStore(bcout, getPositionIndex(cache));
            restart(cache, bcout);
            bcout.write(-89); // goto
            stk.push(bcout.leap());
            bcout.land(alreadySaved);
            bcout.write(3); // iconst_0
            CodeGenerator.iStore(bcout, getPositionIndex(cache));
            bcout.land(nonePassed);
        }
        if (m_nextCounter != null) {
            m_nextCounter.setLast(cache, bcout, stk);
        }
    }


    public Source getOrigin() {
        return m_provider.getOrigin();
    }


    public void addOrigins(ArrayList origins) {
        m_provider.addOrigins(origins);
    }


    public void restart(CompilerCache cache, ByteCodeOutputStream bcout) {
        m_provider.restart(cache, bcout);
    }

    public void markAsPushed() {
        m_pushed = true;
    }

    public void clear(ByteCodeOutputStream bcout, CompilerCache cache) {
        if (m_trackPosition) {
            bcout.write(3); // iconst_0
            CodeGenerator.iStore(bcout, getPositionIndex(cache));
        }
        if (m_nextCounter != null) {
            m_nextCounter.clear(bcout, cache);
        }
    }

    public Counter getLastCounter(Provider caller) {
        // Walks to the tail of the chain; the recursive calls pass null as the caller.
        return (m_nextCounter == null) ? this : m_nextCounter.getLastCounter(null);
    }

    public Provider getBase() {
        return m_provider.getBase();
    }

    public short pushLast(CompilerCache cache, ByteCodeOutputStream bcout) {
        // Loads the last slot onto the operand stack and returns its index, allocating the slot if
        // needed.
        short lastIndex = getLastIndex(cache);
        CodeGenerator.iLoad(bcout, lastIndex);
        return lastIndex;
    }

    public void setNextCounter(ConcreteCounter counter) {
        // Appends at the tail, so counters keep the order in which they were added.
        if (m_nextCounter == null) {
            m_nextCounter = counter;
        } else {
            m_nextCounter.setNextCounter(counter);
        }
    }

    protected final short getPositionIndex(CompilerCache cache) {
        // Slots are allocated lazily on first use, and each allocation also registers the counter
        // as an initializer.
        if (m_positionIndex <= 0) {
            m_positionIndex = cache.useFreeLocalIndex();
            cache.addInitializer(this);
        }
        return m_positionIndex;
    }

    protected final short getLastIndex(CompilerCache cache) {
        if (m_lastIndex <= 0) {
            m_lastIndex = cache.useFreeLocalIndex();
            cache.addInitializer(this);
        }
        return m_lastIndex;
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError that carries the same message.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
