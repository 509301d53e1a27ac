/*
 * Generates JVM bytecode that joins several providers into one sequence, paired with a SequenceEnd
 * that holds the current item. add() appends one SequenceNext per branch. render() allocates local
 * slots for a branch counter, a status flag and, when any branch is a singleton, a
 * TypedValueSequence wrapper, then emits a tableswitch on the counter with placeholder offsets.
 * SequenceEnd.render() later calls finish() to patch those offsets once every branch's end index
 * is known. bump() advances the counter between branches, and preamble(), registered as an
 * initializer by render(), zeroes the locals, so render() must run before preamble(), bump() and
 * resetProvider().
 */
package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;
import java.util.Iterator;

public class SequenceBegin extends AbstractPhysicalStep {
	/**
	 * One SequenceNext per branch, in the order added; add() gives each its position as m_index.
	 */
	protected ArrayList m_nexts;

	protected SequenceEnd m_end;

	/**
	 * Local slots allocated in render(); the counter stays -1 until then, which the asserts in
	 * preamble() and bump() catch, and m_wrapper stays 0 when no branch is a singleton.
	 */
	protected short m_counterIndex, m_wrapper;

	protected SequenceType m_type;

	/**
	 * Local slot that is 0 before the current branch has started and 1 once it has, so re-entering
	 * the switch resumes that branch instead of restarting it.
	 */
	protected short m_statusFlag;

	/**
	 * Offset of the switch's default operand, and the byte length of the status check emitted
	 * after the switch; finish() needs both.
	 */
	protected int m_afterPad, m_statusCodeSize;

	public SequenceBegin(CharArrayReference name, SequenceType type) {
		super(name);
		assert type != null : "SequenceBegin(): type is null.";
		m_type = type;
		m_nexts = new ArrayList();
		m_end = new SequenceEnd(this);
		m_counterIndex = -1;
		m_setsEntryPoint = true;
	}

	public final char getDisposition() {
		return 'S';
	}

	public void render(QNameTable nameTable, OutputSequence output, int depth) throws TLException {
		assert nameTable != null : "PhysicalCompare::render(): nameTable is null.";
		assert output != null : "PhysicalCompare::render(): outputSequence is null.";

		QName qName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		output.storeElement(Physical.NAMESPACE_PREFIX, qName, depth, null, true);
	}

	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream code) {
		assert cache != null : "SequenceBegin::preamble(): compilerCache is null.";
		assert code != null : "SequenceBegin::preamble(): byteCodeOutputStream is null.";

		ConstantPool pool = cache.getConstantPool();
		assert pool != null : "SequenceBegin::render(): constantPool is null.";

		if (m_wrapper > 0) {
			// Emits new, dup, invokespecial of the constructor, then stores the object in the
			// wrapper slot.
			short constant = pool.addClass(TypedValueSequence.CLASS);
			short entry = pool.addMethodRef(constant, TypedValueSequence.CONSTRUCTOR);

			code.write(0xBB);
			code.appendShort(constant);
			code.write(0x59);
			code.invokeSpecial(entry);
			CodeGenerator.aStore(code, m_wrapper);
		}

		assert m_statusFlag > 0 : "SequenceBegin::preamble(): m_statusFlag is not initialized.";
		code.write(0x3);
		CodeGenerator.iStore(code, m_statusFlag);
		assert m_counterIndex > 0 : "SequenceBegin::preamble(): m_counterIndex is not initialized.";
		code.write(0x3);
		CodeGenerator.iStore(code, m_counterIndex);
		return code;
	}

	protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream code) {
		assert cache != null : "SequenceBegin::render(): compilerCache is null.";
		assert code != null : "SequenceBegin::render(): byteCodeOutputStream is null.";

		m_statusFlag = cache.useFreeLocalIndex();
		cache.addInitializer(this);
		Iterator it = m_nexts.iterator();
		// The break keeps it to one wrapper slot, shared by all singleton branches.
		while (it.hasNext()) if (((SequenceNext)it.next()).m_provider.isSingleton()) {
			m_wrapper = cache.useFreeLocalIndex();
			break;
		}
		m_counterIndex = cache.useFreeLocalIndex();

		int count = m_nexts.size();
		code.write(0x3);
		CodeGenerator.iStore(code, m_counterIndex);
		m_end.initialize(code, cache);
		if (m_end.m_virtualReference != null) m_end.m_virtualReference.update(code, cache, 0);
		setEntryPoint(code, cache);

		// tableswitch on the counter; offsets are filled in by finish()
		CodeGenerator.iLoad(code, m_counterIndex);
		// Tableswitch operands must start on a four-byte boundary, so 3 - pad zero bytes follow
		// the opcode; at size 9, pad is 1, the opcode sits at 9, zeros at 10 and 11, and operands
		// start at 12.
		int pad = code.size() & 0x3;
		code.write(0xAA);
		for (int i = pad; i < 3; i++) code.write(0x0);
		m_afterPad = code.size();
		// Placeholders for the default offset, low 0, high count - 1, then one offset per branch,
		// all filled in by finish().
		code.appendInteger(0);
		code.appendInteger(0);
		code.appendInteger(count - 1);
		for (int i = 0; i < count; i++) code.appendInteger(0);
		pad = code.size();

		// Needs at least one branch, as get(0) throws on an empty list. For a non-singleton first
		// branch, a 0 flag makes ifeq skip the goto into the provider and the flag is set to 1; a
		// set flag jumps back into the provider to continue it.
		Provider provider = ((SequenceNext)m_nexts.get(0)).m_provider;
		if (!provider.isSingleton()) {
			CodeGenerator.iLoad(code, m_statusFlag);
			code.write(0x99);
			int leap = code.leap();
			code.write(0xA7);
			provider.takeControl(code);
			code.land(leap);
			code.write(0x4);
			CodeGenerator.iStore(code, m_statusFlag);
		}

		m_statusCodeSize = code.size() - pad;
		return code;
	}

	public short getStackUsage() {
		return 7;
	}

	public short getStackNetUsage() {
		return 2;
	}

	public final boolean isSingleton() {
		return false;
	}

	public final void resetProvider(CompilerCache cache, ByteCodeOutputStream code) {
		// Resets each branch and zeroes counter and flag, so the sequence starts again at its
		// first branch.
		Iterator nexts = m_nexts.iterator();
		while (nexts.hasNext()) ((SequenceNext)nexts.next()).m_provider.reset(cache, code);

		code.write(0x3);
		CodeGenerator.iStore(code, m_counterIndex);
		code.write(0x3);
		CodeGenerator.iStore(code, m_statusFlag);
	}

	public final int getType() {
		final int type = m_type.lowestCommonAncestor().getBasicType();
		// The common ancestor of untypedAtomic and a type is that type, but the untyped items are
		// not of it, so a mix of them reports xdt:anyAtomicType; so does a mix of types neither
		// derived from the other, as xs:integer and the xs:double it promotes to.
		return !AnalysisTools.isUntyped(type) && (m_type.isUntyped() || m_type.isHeterogeneous())
			? 3 : type;
	}

	public Source getOrigin() {
		// The end merges the origins of all branches; without a result, this step is its own
		// origin.
		Source origin = m_end.getOrigin();
		
		if (origin != null) return origin;
		
		return this;
	}

	public void addOrigins(ArrayList origins) {
		int size = m_nexts.size();

		for (int i = 0; i < size; i++) {
			Provider provider = ((SequenceNext)m_nexts.get(i)).getProvider();

			provider.addOrigins(origins);
		}
	}

	public final SequenceNext add(Provider provider) {
		assert provider != null : "SequenceBegin::add(): provider is null.";
		SequenceNext next = new SequenceNext(this, provider);
		next.m_index = m_nexts.size();
		m_nexts.add(next);
		return next;
	}

	public final SequenceEnd getEnd() {
		return m_end;
	}

	protected void finish(CompilerCache cache, ByteCodeOutputStream code) {
		// Case i gets the end of the step before branch i (this step for case 0), rebased by
		// offset, less that step's status size; the default gets the last branch's end with
		// nothing subtracted. With two branches: case 0 = offset - m_statusCodeSize, case 1 =
		// next0 end - m_endIndex + offset - next0 status size, default = next1 end - m_endIndex +
		// offset.
		int offset = m_endIndex - m_startIndex - 1;

		int target = m_afterPad + 12;
		int source = offset, statusCodeSize = m_statusCodeSize;
		Iterator it = m_nexts.iterator();
		while (it.hasNext()) {
			code.replace(target, source - statusCodeSize);
			SequenceNext next = (SequenceNext)it.next();
			source = next.getEndIndex();
			statusCodeSize = next.m_statusCodeSize;
			source -= m_endIndex;
			source += offset;
			target += 4;
		}

		code.replace(m_afterPad, source);
	}

	protected void bump(CompilerCache cache, ByteCodeOutputStream code) {
		assert cache != null : "SequenceBegin::bump(): compilerCache is null.";
		assert code != null : "SequenceBegin::bump(): byteCodeOutputStream is null.";
		assert m_counterIndex > 0 : "SequenceBegin::bump(): m_counterIndex is not initialized.";

		// iinc takes a one-byte local index, so slots above 255 need the wide form with two-byte
		// index and increment; clearing the flag afterwards lets the next branch start fresh.
		if (m_counterIndex <= 0xFF) {
			code.write(0x84); // iinc
			code.write(m_counterIndex); // local index
			code.write(0x1); // increment
		} else {
			code.write(0xC4); // WIDE
			code.write(0x84); // iinc
			code.appendShort(m_counterIndex); // local index
			code.appendShort(1); // increment
		}

		code.write(0x3);
		CodeGenerator.iStore(code, m_statusFlag);
	}

	protected void gotoEnd(CompilerCache cache, ByteCodeOutputStream code) {
		// The goto's operand is written by the end's supplyValue().
		code.write(0xA7);
		m_end.supplyValue(code);
	}

	protected final PhysicalStep get(int index) {
		// An index past the last branch yields the end, which SequenceEnd's loops use as their
		// stop marker.
		return index < m_nexts.size() ? (PhysicalStep)m_nexts.get(index) : m_end;
	}

	private static final CharArrayReference LOCAL_NAME = new CharString("sequence-begin");

	static Class sequenceBeginClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class becomes an unchecked NoClassDefFoundError carrying the same message.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
