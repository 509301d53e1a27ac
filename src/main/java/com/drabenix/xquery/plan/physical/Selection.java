package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 * This class provides the filtering functionality in provisions. It selects or
 * suppresses its selection's reset depending on the filtering boolean.
 * 
 */
public class Selection extends AbstractProvider {

	/** Provider for which we select resets. */
	protected Provider m_selected;
	
	/** True, if this step prevents the underlying selection to be reset. */
	protected boolean m_isSuppressed = false;

	/** Local variable identifying the current context. */
	protected short m_statusIndex;

	/** Name used to identify this type of physical step into different
	 * 	representations. */
	private static final CharArrayReference LOCAL_NAME = new CharString(
			"selection");

	/** Attribute stating whether the selection is reset. */
	private static final String RESET = "reset";
	
	/**
	 * Implementation of the super class's method.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#render(com.drabenix.util.xml.QNameTable,
	 *      com.drabenix.xml.io.OutputSequence, int)
	 */
	public void render(final QNameTable nameTable, final OutputSequence outputSequence, final int depth) throws TLException {

		assert nameTable != null : "Selection::render(): nameTable is null.";
		assert outputSequence != null : "Selection::render(): outputSequence is null.";
		// The element is written at the given depth and its reset attribute one level deeper.
		outputSequence.storeElement(NAMESPACE_PREFIX, nameTable.get(
				NAMESPACE_URI, LOCAL_NAME), depth, null, true);
		outputSequence.storeAttribute(null, nameTable
				.get(null, RESET), m_isSuppressed ? XSBoolean.FALSE : XSBoolean.TRUE,
				depth + 1, null, null, true);
	}

	/**
	 * The super class handles the simulation.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#getStackUsage()
	 */
	public final short getStackUsage() {
		return 0;
	}

	/**
	 * no stack net usage because everything is kept in local variables.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#getStackNetUsage()
	 */
	public final short getStackNetUsage() {
		return 0;
	}

	/**
	 * Nothing to prepare.
	 * 
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#preamble(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream preamble(final CompilerCache compilerCache,
			final ByteCodeOutputStream byteCodeOutputStream) {
		// Only the arguments are checked; no code is emitted.
		assert compilerCache != null : "Selection::preamble(): compilerCache is null.";
		assert byteCodeOutputStream != null : "Selection::preamble(): byteCodeOutputStream is null.";
		return byteCodeOutputStream;
	}

	/**
	 * Resets the selected provider unless this selection is suppressed.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Physical#render(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream render(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "Selection::render(): compilerCache is null.";
		assert byteCodeOutputStream != null : "Selection::render(): byteCodeOutputStream is null.";
		assert m_selected != null : "Selection::render(): m_selected is null.";
		// When suppressed, the selected provider keeps its state across this step because no reset
		// code is emitted.
		if (!m_isSuppressed) {
			m_selected.reset(compilerCache, byteCodeOutputStream);
		}
		return byteCodeOutputStream;
	}


	/**
	 * Implementation of the super class's method.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Provider#isSingleton()
	 */
	public final boolean isSingleton() {
		// A selection always counts as non-singleton, whatever the selected provider is, so it can
		// never be passed to SaveAtomic.
		return false;
	}

	/**
	 * Tells the selection associated with this selector has to be used.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Provider#push(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public final void push(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		assert m_selected != null : "Selection::push(): m_selected is null.";
		// Push and type are forwarded without any check of m_isSuppressed. Only render honours
		// suppression.
		m_selected.push(compilerCache, byteCodeOutputStream);
	}
	
	/**
	 * Redirects the reset to the selected provider.
	 */
	public final void resetProvider(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		assert m_selected != null : "Selection::reset(): m_selected is null.";
		// Unlike render, this reset ignores m_isSuppressed.
		m_selected.reset(compilerCache, byteCodeOutputStream);
	}


	/**
	 * Implementation of the super class's method.
	 * 
	 * @see com.drabenix.xquery.plan.physical.Provider#getType()
	 */
	public final int getType() {
		assert m_selected != null : "Selection::getType(): m_selected is null.";
		return m_selected.getType();
	}

	/**
	 * @param selected The provider for which we select changes.
	 */
	public final void setSelection(final Provider selected) {
		// Must be called before render, push, resetProvider or getType, which assert the selection
		// is non-null.
		m_selected = selected;
	}

	/**
	 * Prevents the selected provider from being reset when this step is rendered.
	 */
	public final void suppress() {
		// This is one-way; no method clears the flag.
		m_isSuppressed = true;
	}

}
