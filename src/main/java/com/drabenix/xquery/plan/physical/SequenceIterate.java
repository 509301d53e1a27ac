package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All the other steps of the physical plan are used to set its output to be a set of values instead of a tree of values.
 */
public class SequenceIterate extends AbstractPhysicalStep {
	
	/** Step to go through. */
	protected Provider m_iterateTo;

	/** Resets to be called at each iteration. */
	protected List m_providersToReset;

	/** Name used to identify this type of physical step into different representations. */
	private static final CharArrayReference LOCAL_NAME = new CharString("sequence-iterate");
	
	/**
	 * Constructor.
	 *
	 * @param iterateTo The step to go through.
	 */
	public SequenceIterate(final Provider iterateTo) {
		assert iterateTo != null : "SequenceIterate(): iterateTo is null."; 
		m_iterateTo = iterateTo;
		// The entry point is set during render, right after the goto, so the loop has a target
		// below the jump.
		m_setsEntryPoint = true;
				
	}
	
	/**
	 * Nothing to prepare.
	 * 
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#preamble(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream preamble(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		return byteCodeOutputStream;
	}
	
	/**
	 * Redirects the rendering to the step to iterate through.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#render(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream render(final CompilerCache cc, final ByteCodeOutputStream byteCodeOutputStream) {
		assert byteCodeOutputStream != null : "SequenceIterate::render(): byteCodeOutputStream is null.";
		
		// A null list means nothing was ever registered; the resets run before the jump on each
		// iteration.
		if (m_providersToReset != null) {
			for(Iterator i = m_providersToReset.iterator(); i.hasNext();) {
				((Provider) i.next()).reset(cc, byteCodeOutputStream);
			}
		}
		
		// goto
		byteCodeOutputStream.write(-89);
		m_iterateTo.takeControl(byteCodeOutputStream);
		// The entry point is placed directly after the goto, so code that jumps back lands here
		// and then resets the iterated provider.
		this.setEntryPoint(byteCodeOutputStream, cc);
		m_iterateTo.reset(cc, byteCodeOutputStream);

		return byteCodeOutputStream;
	}

	/**
	 * Implementation of the super class's method.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#render(com.drabenix.util.xml.QNameTable, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void render(final QNameTable nameTable, final OutputSequence outputSequence, final int depth) throws TLException {
		assert nameTable != null : "Bind::render(): nameTable is null.";
		assert outputSequence != null : "Bind::render(): outputSequence is null.";
		outputSequence.storeElement(NAMESPACE_PREFIX, nameTable.get(NAMESPACE_URI, LOCAL_NAME), depth, null, true);
	}



	/**
	 * Defined in the super class. However, it is defined instead for rendering simplicity.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#getStackUsage()
	 */
	public final short getStackUsage() {
		// A fixed reserve of two slots.
		return 2;
	}



	/**
	 * Defined in the super class. However, it is defined instead for rendering simplicity.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#getStackNetUsage()
	 */
	public final short getStackNetUsage() {
		// The resets and the jump leave the stack unchanged.
		return 0;
	}


	/**
	 * Registers a provider to be reset at each iteration.
	 *
	 * @param provider The provider to reset.
	 */
	public final void addProviderToReset(Provider provider) {
		// The list is created lazily, so steps that never register a provider keep it null.
		// Duplicates are not filtered, so the same provider can be reset twice.
		if (m_providersToReset == null) {
			m_providersToReset = new ArrayList();
		}
		m_providersToReset.add(provider);
	}
}
