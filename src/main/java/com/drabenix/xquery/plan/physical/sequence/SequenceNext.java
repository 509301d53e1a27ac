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
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * SequenceNext represents one step of a sequence started by a SequenceBegin.
 */
class SequenceNext extends AbstractPhysicalStep {
	
	/**
	 * SequenceBegin of this step.
	 */
	protected final SequenceBegin m_sequenceBegin;

	/**
	 * Provider of results of this step.
	 */
	protected final Provider m_provider;

	/**
	 * Size of ByteCode generated to transfer control to the next step.
	 */
	protected int m_statusCodeSize;
	
	/**
	 * Index of this step within the sequence.
	 */
	protected int m_index;

	private static final CharArrayReference LOCAL_NAME = new CharString("next");
	
	/**
	 * SequenceNext constructor.
	 * @param sequenceBegin SequenceBegin step.
	 * @param provider Provider of results of this step.
	 */
	SequenceNext(SequenceBegin sequenceBegin, Provider provider) {
		assert sequenceBegin != null : "SequenceNext(): sequenceBegin is null.";
		assert provider != null : "SequenceNext(): provider is null.";

		m_sequenceBegin = sequenceBegin;
		m_provider = provider;

		m_statusCodeSize = 0;
	}

  public void render(final QNameTable nameTable, final OutputSequence outputSequence, final int depth) 
	      throws TLException {
	    assert nameTable != null : "SequenceNext::render(): nameTable is null.";
	    assert outputSequence != null : "SequenceNext::render(): outputSequence is null.";

	    final QName sequence = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
	    outputSequence.storeElement(Physical.NAMESPACE_PREFIX, sequence, depth, null, true);
	}

	/**
	 * Render the code of this step.
	 * In case of a singleton Provider, the value is bumped through the SequenceBegin;
	 * an empty value hands control back to the SequenceBegin, otherwise the value
	 * is bound to the wrapper and control goes to the end of the Sequence.
	 * In case of a Provider with potentially many values, the status is checked:
	 * if it is up, control goes to the end of the Sequence,
	 * if it is down, the Provider is reset and the next step taken.
	 * When the following step has a non-singleton Provider, an entry point to it is added.
	 * @param compilerCache Cache of compilation artifacts.
	 * @param byteCodeOutputStream ByteCode structure in which to append code.
	 * @return ByteCodeOutputStream in which the compiled code for this step is appended.
	 */
	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "SequenceNext::render(): compilerCache is null.";
		assert byteCodeOutputStream != null : "SequenceNext::render(): byteCodeOutputStream is null.";

		// Each item reaches the end with this branch's slot, also after a singleton branch, which
		// does not patch the slot of the step after it.
		final VirtualReference virtualReference = m_sequenceBegin.getEnd().m_virtualReference;
		if (virtualReference != null) virtualReference.update(byteCodeOutputStream, compilerCache, m_index);
		if (m_provider.isSingleton()) {
			// After bump the singleton value is on the stack; dup keeps a copy for binding while
			// the empty test consumes the other.
			m_sequenceBegin.bump(compilerCache, byteCodeOutputStream);
			byteCodeOutputStream.write(89);
			byteCodeOutputStream.write(useMethod(TV_IS_EMPTY, compilerCache));
			byteCodeOutputStream.write(-103); // ifeq
			int statusOK = byteCodeOutputStream.leap();
			// An empty value is popped before handing control back to the SequenceBegin, so
			// nothing is left on the stack.
			byteCodeOutputStream.write(87);
			byteCodeOutputStream.write(-89); // goto
			m_sequenceBegin.takeControl(byteCodeOutputStream);
			
			// Bind the value to the wrapper sequence.
			final ConstantPool constantPool = compilerCache.getConstantPool();
			final short tvs = constantPool.addClass(TypedValueSequence.CLASS);
			final short binder = constantPool.addMethodRef(tvs, TypedValueSequence.BIND);
			
			byteCodeOutputStream.land(statusOK);
			CodeGenerator.aLoad(byteCodeOutputStream, m_sequenceBegin.m_wrapper);
			// swap places the wrapper below the value, matching the receiver-then-argument order
			// that invokevirtual on bind expects.
			byteCodeOutputStream.write(95); // swap
			byteCodeOutputStream.write(-74); // invokevirtual
			byteCodeOutputStream.appendShort(binder);
			// A true status goes with the bound wrapper to the end of the sequence.
			byteCodeOutputStream.write(4); // iconst_1
			m_sequenceBegin.gotoEnd(compilerCache, byteCodeOutputStream);
		} else {
			// Prepare to resume or close.
			byteCodeOutputStream.write(-103); // ifeq
			int toEmpty = byteCodeOutputStream.leap();

			// resume.
			byteCodeOutputStream.write(4); // iconst_1
      m_sequenceBegin.gotoEnd(compilerCache, byteCodeOutputStream);

			byteCodeOutputStream.land(toEmpty);
			
			// close.
			byteCodeOutputStream.write(87); // pop
			m_sequenceBegin.bump(compilerCache, byteCodeOutputStream);
	
			// Reset.
			m_provider.reset(compilerCache, byteCodeOutputStream);
		
			// Patch the last step 
			// The end reference is redirected only when a later step exists, so it points to the
			// step after this one.
			if (virtualReference != null && m_sequenceBegin.m_nexts.size() > (m_index + 1)) {
				virtualReference.update(byteCodeOutputStream, compilerCache, m_index + 1);
			}
		}
		
		// Add a next entry point if necessary.
    final PhysicalStep next = m_sequenceBegin.get(m_index + 1);
		// Entry code is added only when the following step is a SequenceNext with a non-singleton
		// provider; the end step gets none.
		if (next != m_sequenceBegin.m_end && 
        !((SequenceNext) next).m_provider.isSingleton()) {
      // The first time through, the status flag is zero and the code falls through to set it;
      // after that it jumps into the next provider.
      final int start = byteCodeOutputStream.size();
      CodeGenerator.iLoad(byteCodeOutputStream, m_sequenceBegin.m_statusFlag);
      byteCodeOutputStream.write(-103); // ifeq
      int initial = byteCodeOutputStream.leap();
      byteCodeOutputStream.write(-89); // goto
      ((SequenceNext) next).m_provider.takeControl(byteCodeOutputStream);
      byteCodeOutputStream.land(initial);
      byteCodeOutputStream.write(4); // iconst_1
      CodeGenerator.iStore(byteCodeOutputStream, m_sequenceBegin.m_statusFlag);
      // The size of this entry code is recorded so that the step can account for it when control
      // is transferred.
      m_statusCodeSize = byteCodeOutputStream.size() - start;
		}
      
		return byteCodeOutputStream;
	}

	/**
	 * Stack usage is that of the provider.
	 * @return short stack usage.
	 */
	public short getStackUsage() {
		return m_provider.getStackUsage();
	}

	/**
	 * Net stack usage of next is 0.
	 * @return short stack net usage.
	 */
	public short getStackNetUsage() {
		return 0;
	}

	/**
	 * Get the Provider of results of this Next step.
	 * @return Provider Provider of results of this Next step.
	 */
	public final Provider getProvider() {
		return m_provider;
	}

}
