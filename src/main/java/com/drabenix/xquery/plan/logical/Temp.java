package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A logical step introduced between operations in a dependent
 * call path
 */
public class Temp 
	extends AbstractLogicalStep {
	
	/**
	 * Only markIgnorable sets this flag; a fresh step is never ignorable.
	 */
	protected boolean 			m_isIgnorable;
	private Provider			m_entryPoint;
	/**
	 * Shared local name under the logical namespace; resolved through the name table on each
	 * render.
	 */
	private static final CharArrayReference LOCAL_NAME = new CharString("temp");

	@Override
	public final int getStepType() {
		// Fixed step-type code for this step; other logical steps return their own distinct codes.
		return Logical.TEMP;
	}

	@Override
	public void render(
		final QNameTable nameTable,
		final OutputSequence outputSequence,
        final int depth) throws TLException {
		assert nameTable != null:
			"Temp::render(): nameTable is null.";
		assert outputSequence != null:
			"Temp::render(): outputSequence is null.";
		// Emitted as a bare element with no attributes; the entry point is not rendered.
		outputSequence.storeElement(
			Logical.NAMESPACE_PREFIX,
			nameTable.get(Logical.NAMESPACE_URI,LOCAL_NAME),
            depth,
			null,
			false);
	}
	@Override
	public final boolean isIgnorable() {
		return m_isIgnorable;
	}
	@Override
	public PhysicalStep getEntryPoint() {
		return m_entryPoint;
	}
	/**
	 * Marks the step as ignorable.
	 */
	public final void markIgnorable() {
		m_isIgnorable = true;
	}
	/**
	 * Set the in-bound <code>Provider</code> for the step.
	 * @param provider the <code>Provider</code> input entry point
	 * for the step.
	 */
	public final void setEntryPoint(final Provider provider) {
		m_entryPoint = provider;
	}
}
