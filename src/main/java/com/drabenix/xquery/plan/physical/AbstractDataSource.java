/*
 * Base for providers that read an input sequence held in a generated local variable, and from
 * which consumers take refined views. Consumers attach through indirect, which either shares the
 * source through an Indirect wrapper or creates a self-axis child reference, or through direct,
 * which creates a child reference on a given axis. Every child reference is recorded, so that
 * restart and resetProvider can reset the children after resetting the input. A child reference
 * can be merged in with subsume, after which it supplies the lexical form, axis, included set and
 * input mode. The local slot is allocated on the first call to getSequenceIndex and reused by all
 * later code emission.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataSource
	extends AbstractProvider
	implements Refinable {
	/**
	 * Child references created by indirect or direct, in creation order. The list stays null until
	 * the first one is added.
	 */
	private List						m_children;
	/**
	 * Local variable slot of the input sequence. A value of 0 means no slot has been allocated
	 * yet.
	 */
	private short 						m_inputIndex;
	/**
	 * Reference merged in by subsume. When it is set, it overrides the lexical form, the included
	 * set and the axis.
	 */
	protected AbstractReference			m_reference;
	/**
	 * Can widen from NAVIGATE_CONTEXT to NAVIGATE_ALL through require or indirect, and is replaced
	 * outright by subsume.
	 */
	private int 						m_inputMode;
	/**
	 * Becomes true on the first indirect call, so that later calls know the source has an earlier
	 * consumer.
	 */
	private boolean						m_isPinned;
	

	protected AbstractDataSource(
		final CharArrayReference lexical,
		final int inputMode) {
		super(lexical);
		assert InputMode.isLegalInputMode(inputMode):
			"AbstractDataSource(): illegal input mode.";
		// Sets the inherited flag so that this provider is treated as one that sets an entry
		// point.
		m_setsEntryPoint = true;
		m_inputMode = inputMode;
	}
	@Override
	public CharArrayReference getLexicalForm() {
		// After subsume, the merged reference's lexical form is reported instead of the one given
		// to the constructor.
		return m_reference != null ? m_reference.getLexicalForm() : super.getLexicalForm();
	}
	/**
	 * Shares the source through an Indirect when its current mode can serve the requested mode;
	 * otherwise it adds a self-axis child reference marked indirect. For example, with the source
	 * in NAVIGATE_CONTEXT and a request for NAVIGATE_ALL, the source widens to NAVIGATE_ALL and
	 * returns an Indirect.
	 */
	@Override
	public final Provider indirect(
			final int inputMode,
			final int type,
			final boolean isExactlyOne) {
		if (m_isPinned) {
			// A second use reads each item again, so the source must support a second consumer,
			// as a multi-binding Indirect asks.
			require(Provider.RESET);
		}
		m_isPinned = true;
		switch (m_inputMode) {
			// A source that already navigates everything can serve both context and full
			// navigation consumers directly.
			case InputMode.NAVIGATE_ALL:
				if (inputMode == InputMode.NAVIGATE_CONTEXT ||
						inputMode == InputMode.NAVIGATE_ALL) {
					return new Indirect(this,isExactlyOne);
				} else if (m_reference != null) {
					return addChild(
						newReference(getLexicalForm(),
								AxisTypes.SELF,
							m_reference.m_included,
							m_reference.m_type,
							inputMode,
							true,
							false));
				} else {
					// Without a merged reference, the view includes all meta nodes.
					return addChild(
						newReference(getLexicalForm(),
								AxisTypes.SELF,
								Refinable.INCLUDE_ALL,
								4,
								inputMode,
								true,
								false));
				}
			case InputMode.NAVIGATE_CONTEXT:
				if (inputMode == InputMode.NAVIGATE_CONTEXT) {
					return new Indirect(this,isExactlyOne);
				} else if (inputMode == InputMode.NAVIGATE_ALL) {
					// Widening the source also keeps serving any earlier context consumers,
					// because full navigation covers context navigation.
					m_inputMode = InputMode.NAVIGATE_ALL;
					return new Indirect(this,isExactlyOne);
				} else if (m_reference != null) {
					return addChild(
						newReference(getLexicalForm(),
								AxisTypes.SELF,
							m_reference.m_included,
							m_reference.m_type,
							inputMode,
							true,
							false));
				} else {
					return addChild(
						newReference(getLexicalForm(),
								AxisTypes.SELF,
								Refinable.INCLUDE_ALL,
								4,
								inputMode,
								true,
								false));
				}
			// In any other mode, sharing happens only on an exact match; every other request gets
			// its own child reference.
			default:
				if (inputMode == m_inputMode) {
					return new Indirect(this,isExactlyOne);
				} else if (m_reference != null) {
					return addChild(
						newReference(getLexicalForm(),
								AxisTypes.SELF,
							m_reference.m_included,
							m_reference.m_type,
							inputMode,
							true,
							false));
				} else {
					return addChild(
						newReference(getLexicalForm(),
								AxisTypes.SELF,
								Refinable.INCLUDE_ALL,
								4,
								inputMode,
								true,
								false));
				}
		}
	}
	@Override
	public final void push(
		final CompilerCache compilerCache,
		final ByteCodeOutputStream byteCodeOutputStream) {
		// The input sequence is loaded from its local slot, which is allocated here if needed, and
		// then one fixed byte is appended.
		CodeGenerator.aLoad(
			byteCodeOutputStream,
			getSequenceIndex(compilerCache));
		byteCodeOutputStream.write(4);
	}
	/**
	 * @return false
	 */
	@Override
	public final boolean isSingleton() {
		return false;
	}
	@Override
	public void restart(
			final CompilerCache compilerCache,
			final ByteCodeOutputStream byteCodeOutputStream) {
		// The caller must have required a reset first, because the emitted reset call relies on
		// the sequence having been created with reset support.
		assert m_isResetRequired:
			"LoadDocument::restart(): reset not marked.";
		CodeGenerator.aLoad(
			byteCodeOutputStream,
			getSequenceIndex(compilerCache));
		byteCodeOutputStream.write(
			useMethod(
				INPUT_RESET,
				compilerCache));
		// The position is reset after the input reset and before the children, so that the
		// children restart from a fresh position.
		resetPosition(compilerCache,byteCodeOutputStream);
		if (m_children != null) {
			Iterator it = m_children.iterator();
			while (it.hasNext()) {
				((Reference)it.next()).resetChildren(
					compilerCache,byteCodeOutputStream);
			}
		}
	}
	@Override
	public final int getInputMode() {
		return m_inputMode;
	}
	/**
	 * Requiring feature 0 switches input mode 4 to input mode 0.
	 * @param feature the feature to be marked.
	 */
	@Override
	public void require(final int feature) {
		switch (feature) {
		case Provider.STORE_ALL:
			// Only a context-mode source widens here; any other mode is left as it is.
			if (m_inputMode == InputMode.NAVIGATE_CONTEXT) {
				m_inputMode = InputMode.NAVIGATE_ALL;
			}
			break;
		default:
			break;
		}
		// The feature is always passed on, so the inherited flags record it whether or not the
		// mode changed.
		super.require(feature);
	}
	@Override
	public void resetProvider(
			final CompilerCache compilerCache,
			final ByteCodeOutputStream byteCodeOutputStream) {
		// No code is emitted unless a reset was required. Unlike restart, this resets the position
		// generator directly and asserts nothing.
		if (isResetRequired()) {
	    	if (m_positionGenerator != null) {
	    		m_positionGenerator.reset(compilerCache,byteCodeOutputStream);
	    	}
			CodeGenerator.aLoad(
				byteCodeOutputStream,
				getSequenceIndex(compilerCache));
				byteCodeOutputStream.write(
					useMethod(
						INPUT_RESET,
						compilerCache));
			if (m_children != null) {
				Iterator it = m_children.iterator();
				while (it.hasNext()) {
					((Reference)it.next()).resetChildren(
						compilerCache,byteCodeOutputStream);
				}
			}
	    	
		}
	}
	@Override
	public final ChildReference direct(
			final CharArrayReference lexical,
			final int axis,
			final int inputMode,
			final MetaReferenceSet included,
			final int type) {
			// Each call records a new, non-indirect child, even for arguments that repeat an
			// earlier call, with the caller's axis, included set and type.
			return addChild(
				newReference(
					lexical,
					axis,
					included,
					type,
					inputMode,
					false,
					false));
	}
	@Override
	public final void reference(
			final ByteCodeOutputStream byteCodeOutputStream,
			final CompilerCache compilerCache) {
		assert byteCodeOutputStream != null:
			"LoadDocument::reference(): byteCodeOutputStream is null.";
		// Only the sequence is loaded; a slot is allocated if this is the first use.
		CodeGenerator.aLoad(
			byteCodeOutputStream,
			getSequenceIndex(compilerCache));
	}
	
	@Override
	public final Refinable getParent() {
		// A data source is the root of a Refinable chain, so it has no parent.
		return null;
	}
	
	@Override
	public final boolean isChildReference() {
		return false;
	}
	@Override
	public final MetaReferenceSet getIncluded() {
		// Without a merged reference, all meta nodes are included.
		return m_reference != null ? m_reference.getIncluded() : Refinable.INCLUDE_ALL;
	}
	
	/**
	 * Factory for subclass-specific child references. The calls here pass false for isExactlyOne.
	 */
	protected abstract ChildReference newReference(
	    
			final CharArrayReference lexical,
			final int axis,
			final MetaReferenceSet included,
			final int type,
			final int inputMode,
			final boolean isIndirect,
			final boolean isExactlyOne);
	
	/**
	 * @param childReference
 	 * @return the ChildReference
	 */
	private ChildReference addChild(final ChildReference childReference) {
		// The list is created on first use, so a source without children keeps m_children null.
		if (m_children == null) {
			m_children = new ArrayList();
		}
		m_children.add(childReference);
		return childReference;
	}
	/**
	 * @return Returns the sequenceIndex.
	 */
	protected final short getSequenceIndex(
		final CompilerCache compilerCache) {
		// The slot is taken from the compiler cache once and then cached, so every later emission
		// uses the same local.
		if (m_inputIndex == 0) {
			m_inputIndex = compilerCache.useFreeLocalIndex();
		}
		return m_inputIndex;
	}
	
	protected final boolean isPinned() {
		return m_isPinned;
	}
	/**
	 * Allows a <code>ChildReference</code> to be merged into
	 * the <code>AbstractSource</code>.
	 * @param reference the <code>Reference</code> to be merged.
	 */
	protected final void subsume(final AbstractReference reference) {
		// The reference is stored first, because the steps below and later calls to getInputMode
		// and getIncluded read from it. The input mode is replaced, not merged, while the reset
		// and position-tracking flags are ORed in and saveLast is overwritten.
		m_reference = reference;
		m_inputMode = m_reference.getInputMode();
		m_isResetRequired|=m_reference.m_isResetRequired;
		m_saveLast = m_reference.m_saveLast;
		m_trackPosition |= m_reference.m_trackPosition;
		// Going through require, rather than setting a flag, lets subclass overrides of require
		// react to the iteration requirement.
		if (m_reference.isNodeIterationRequired()) {
			require(Provider.ITERATION);
		}
		// When both sides have position generators, they are chained: the reference's generator
		// takes the current one as its next counter and becomes the head.
		if (m_positionGenerator == null) {
			m_positionGenerator = m_reference.m_positionGenerator;
		} else if (m_reference.m_positionGenerator != null) {
			m_reference.m_positionGenerator.setNextCounter(m_positionGenerator);
			m_positionGenerator = m_reference.m_positionGenerator;
		}
		// The reference is told that it has been merged, after all of its state has been copied.
		m_reference.subsume();
	}
	/**
	 * Generates the code to create the appropriate <code>InputSequence</code>.
	 * @param byteCodeOutputStream the <code>ByteCodeOutputStream</code> to receive
	 * the byte codes.
	 * @param constantPool the <code>ConstantPool</code> for the generated code.
	 * @param compilerCache  the <code>CompilerCache</code> for the compilation process.
	 */
	protected final void generateCreate(
		final ByteCodeOutputStream byteCodeOutputStream,
		final ConstantPool constantPool,
		final CompilerCache compilerCache) {
		// Emits one byte, then pushes the axis (the merged reference's axis, or SELF), then the
		// input mode, then a byte chosen by whether a reset is required, and then the call to
		// INPUT_CREATE.
		byteCodeOutputStream.write(89);
		CodeGenerator.pushInteger(
			m_reference != null ? m_reference.m_axis : AxisTypes.SELF,
			byteCodeOutputStream,
			constantPool);
		CodeGenerator.pushInteger(
				getInputMode(),
				byteCodeOutputStream,
				constantPool);
		// isResetRequired must already be settled before this is emitted, because the byte chosen
		// here is fixed in the generated code.
		byteCodeOutputStream.write(
				isResetRequired() ?
					4 :
					3);
		byteCodeOutputStream.write(
			useMethod(
				INPUT_CREATE,
				compilerCache));
		// The included meta nodes are emitted after the create call, using the merged reference's
		// set or INCLUDE_ALL.
		includeMetaNodes(
			compilerCache,
			byteCodeOutputStream,
			getIncluded());
	}
	
	protected final Iterator children() {
		// Returns an empty iterator when there are no children, so callers never have to check for
		// null.
		return m_children != null ? m_children.iterator() : NullIterator.getInstance();
	}
}
