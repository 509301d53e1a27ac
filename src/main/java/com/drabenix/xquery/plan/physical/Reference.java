package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;

/**
 * This class is used to simulate a child look-up given the fact that the TL Engine uses a single dimension data structure.
 */
public class Reference extends AbstractReference {

	/** Name used to identify this type of physical step into different representations. */
	private static final CharArrayReference LOCAL_NAME = new CharString("reference");
		
	/**
	 * Constructor.
	 * 
	 * @param inputMode Used to set the current context and to state which value mode will be used.
	 * @param axis The unique identifier of the axis to be explored.
	 * @param included The meta nodes to include.
	 * @param lexicalForm The step's name as expressed in the query.
	 * @param parent The parent step from which the child lookup is done.
	 * @param type What type of values does this step generate.
	 * @param indirect True if it is an indirect lookup. Those references don't require the parent to set entry points and it also does not reset its value.
	 */
	public Reference(final CharArrayReference lexicalForm, final int axis, final MetaReferenceSet included, final Refinable parent, final int type, final int inputMode, final boolean indirect) {
		// Delegates with isExactlyOne set to false.
		this(lexicalForm, axis, included, parent, type, inputMode, indirect, false);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param inputMode Used to set the current context and to state which value mode will be used.
	 * @param axis The unique identifier of the axis to be explored.
	 * @param included The meta nodes to include.
	 * @param lexicalForm The step's name as expressed in the query.
	 * @param parent The parent step from which the child lookup is done.
	 * @param type What type of values does this step generate.
	 * @param indirect True if it is an indirect lookup. Those references don't require the parent to set entry points and it also does not reset its value.
	 * @param isExactlyOne True if the reference produces exactly one value.
	 */
	public Reference(final CharArrayReference lexicalForm, final int axis, final MetaReferenceSet included, final Refinable parent, final int type, final int inputMode, final boolean indirect, final boolean isExactlyOne) {
		super(lexicalForm, axis, indirect, included, isExactlyOne);
		assert included != null : "Reference(): included is null.";
		assert parent != null : "Reference(): parent is null.";
		m_parent = parent;
		m_type = type;
		// Every reference sets an entry point, indirect ones included.
		m_setsEntryPoint = true;
		m_inputMode = inputMode;
	}

	/**
	 * Generates the code identifying the current context and storing it.
	 * 
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#preamble(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream preamble(final CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "Reference::render(): compilerCache is null.";
		assert byteCodeOutputStream != null : "Reference::render(): byteCodeOutputStream is null.";
		// The constant pool is needed because pushInteger may place values that do not fit an
		// immediate operand in the pool.
		final ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "Reference::render(): constantPool is null.";
		
		// Set current.	
		m_parent.reference(byteCodeOutputStream, compilerCache);
		
		// Set axis.		
		CodeGenerator.pushInteger(m_axis, byteCodeOutputStream, constantPool);
		
		// Set input mode.
		CodeGenerator.pushInteger(this.getInputMode(), byteCodeOutputStream, constantPool);
		
		// reset? (iconst_1 : iconst_0)
		byteCodeOutputStream.write(this.isResetRequired() ? 4 : 3);
		
		// inputLoad
		byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_LOAD, compilerCache));
		
		// Tracing code is emitted after inputLoad and before the dup, so it sees the context
		// returned by inputLoad.
		this.checkTracing(compilerCache, byteCodeOutputStream);		
		
		// Duplicate the context (dup).
		byteCodeOutputStream.write(89);
		
		// Store context for later use.
		CodeGenerator.aStore(byteCodeOutputStream, this.getValueIndex(compilerCache));
		
		// Meta nodes to be included.
		this.includeMetaNodes(compilerCache, byteCodeOutputStream, this.getIncluded());

		// remove trail boolean from results (pop)
		byteCodeOutputStream.write(87);
		
		// Render whatever is needed in the parent.
		return super.preamble(compilerCache, byteCodeOutputStream);
	}
	
	/**
	 * Generates an indirection.
	 */
	protected final AbstractReference directImpl(final CharArrayReference characters, final int axis,  final int inputMode, final MetaReferenceSet included, final int type) {
		// A direct child of this reference is never indirect, and this reference becomes its
		// parent.
		return new Reference(characters, axis, included, this, type, inputMode, false);
	}
	
	/**
	 * Getter for hierarchical purposes.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#getLocalName()
	 */
	protected CharArrayReference getLocalName() {
		return LOCAL_NAME;
	}
	
	/** 
	 * Blocked because the abstract value already has its value in the parent.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Provider#trackPosition()
	 */
	public void trackPosition() {
		// A subsumed reference has no position of its own, so the parent tracks it.
		if(m_isSubsumed) {
			m_parent.trackPosition();
		} else {
			super.trackPosition();
		}
	}
	
	/**
	 * Creates an indirection step away from this reference.
	 * 
	 * @param inputMode The input mode for the resulting step.
	 * @param type What type of values the resulting step generates.
	 * @param isExactlyOne True if the resulting step produces exactly one value.
	 * @return The dynamic indirection.
	 */
	public Refinable getIndirect(final int inputMode, final int type, final boolean isExactlyOne) {
		// An exactly-one indirection hangs from this reference on axis 7. Otherwise it reuses this
		// reference's axis and parent, which makes it a sibling.
		if (isExactlyOne) {
			return this.newIndirect(AxisTypes.SELF, this, type, inputMode, isExactlyOne);
		} else {
			return this.newIndirect(this.getAxis(), m_parent, type, inputMode, isExactlyOne);
		}
	}
	
	/**
	 * Returns an indirect reference.
	 * 
	 * @param axis The indirection axis.
	 * @param parent The parent of the step.
	 * @param type What type of values does this step generate.
	 * @param inputMode The input mode for the step.
	 * @param isExactlyOne Is it creating only 1 value?
	 * @return A new indirect reference.
	 */
	protected ChildReference newIndirect(final int axis, final Refinable parent, final int type, final int inputMode, final boolean isExactlyOne) {
		// The new indirect reference is registered on this reference through addReference. The
		// cast assumes addReference returns the object it was given.
		return (Reference) this.addReference(new Reference(this.getLexicalForm(), axis, m_included, parent, type, inputMode, true, isExactlyOne));
	}

}
