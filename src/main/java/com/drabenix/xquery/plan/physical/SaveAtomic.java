package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 * This class is in charge of saving a node value repeatedly accessed. It is the
 * only way nodes are accessed which is not in streaming. In order to respect
 * document order constraints, the nodes are copied to local variables and
 * accessed through them. This is between entry points and any need to access
 * the original value.
 */
public class SaveAtomic extends AbstractPhysicalStep {

	/** Provider for which we need to save one single value. */
	private final Provider m_provider;

	/** Local variable index of the node's copy. */
	private short m_localIndex;
	
	/**
	 * Constructor.
	 * @param provider The provider for which we need to save one single value.
	 */
	public SaveAtomic(final Provider provider) {
		assert provider != null : "SaveAtomic(): provider is null.";
		// Only singleton providers may be saved, because the single local holds one value.
		assert provider.isSingleton() : "SaveAtomic(): provider is not single.";
		m_provider = provider;
	}

	/**
	 * No final string to generate.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#render(
	 * com.drabenix.util.xml.QNameTable,
	 * com.drabenix.xml.io.OutputSequence, int)
	 */
	public final void render(final QNameTable qnameMaster,
			final OutputSequence outputSequence, final int depth) throws TLException {

	}

	/**
	 * No stack usage in the step so this step requests no stack usage.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#getStackUsage()
	 */
	public final short getStackUsage() {
		// Render only stores the value that is already on the stack, so nothing extra is pushed.
		return 0;
	}

	/**
	 * Removes the value from the stack.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#getStackNetUsage()
	 */
	public final short getStackNetUsage() {
		// The aStore in render consumes the provider's value from the stack.
		return -1;
	}

	/**
	 * Initializes the local variable holding the copy to null.
	 * 
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#preamble(com.drabenix.xquery.codegen.CompilerCache,
	 *      com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public final ByteCodeOutputStream preamble(final CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {

		// Index 0 can never be valid here, so a positive index shows render has already run and
		// allocated the slot.
		assert m_localIndex > 0 : "SaveAtomic::preamble(): m_localIndex is not initialized.";
		// aconst_null
		byteCodeOutputStream.write(1);
		CodeGenerator.aStore(byteCodeOutputStream, m_localIndex);
		return byteCodeOutputStream;
	}

	/**
	 * Renders the code response to make the value copied at the appropriate
	 * index.
	 * 
	 * @param byteCodeOutputStream
	 *            Where to generate the code.
	 * @param compilerCache
	 *            To register the use of one more level of variables.
	 */
	public final ByteCodeOutputStream render(final CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		// A new local is allocated on each render call, so rendering twice leaves the first slot
		// unused.
		m_localIndex = compilerCache.useFreeLocalIndex();
		// Registering as an initializer is what later causes preamble to emit the null
		// initialisation for this slot.
		compilerCache.addInitializer(this);
		CodeGenerator.aStore(byteCodeOutputStream, m_localIndex);
		return byteCodeOutputStream;
	}

	/**
	 * Pushes the local value to the stack to be used by the parent.
	 */
	public final void push(ByteCodeOutputStream byteCodeOutputStream) {
		// Valid only after render has assigned m_localIndex.
		CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
	}

	/** 
	 * Getter for the provider's type.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Provider#getType()
	 */
	public final int getType() {
		return m_provider.getType();
	}

	/**
	 * Redirects the reset method to the provider's.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Provider#reset(
	 * com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public void reset(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		m_provider.reset(compilerCache, byteCodeOutputStream);
	}
}
