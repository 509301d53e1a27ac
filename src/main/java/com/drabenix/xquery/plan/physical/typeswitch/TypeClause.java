/*
 * Emits the closing code of a matched typeswitch clause. Depending on whether this clause handles
 * singletons and whether the reset step marks all clauses singleton, it sets the end step's single
 * flag, then jumps to the reset step and records its own entry point.
 */
package com.drabenix.xquery.plan.physical.typeswitch;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;

public class TypeClause extends AbstractPhysicalStep {
	private ResetSwitch m_reset;
	private boolean m_handleSingleton;

	public TypeClause(ResetSwitch reset, boolean handleSingleton) {
		m_reset = reset;
		// Asks the base class to record an entry point, which render does after its jump.
		m_setsEntryPoint = true;
		m_handleSingleton = handleSingleton;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#render(com.drabenix.xquery.
	 * codegen.CompilerCache,
	 * com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream out) {
		// Singleton path: the begin step's wrapper is loaded and swapped under the value so it
		// becomes the receiver of the TypedValueSequence bind call. The top of the stack is then
		// duplicated, next is called on the copy, and the single flag is set to 1.
		if (m_handleSingleton && !m_reset.m_allSingleton) {
			ConstantPool pool = cache.getConstantPool();
			short typedValueClass = pool.addClass(TypedValueSequence.CLASS);
			short bindMethod = pool.addMethodRef(typedValueClass, TypedValueSequence.BIND);
			CodeGenerator.aLoad(out,m_reset.m_begin.m_wrapper);
			out.write(0x5f); // SWAP
			out.invokeVirtual(bindMethod);
			out.write(89);
			out.write( AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT,cache)); // call next on the input
			out.write(0x04); // ICONST_1
			CodeGenerator.iStore(out, m_reset.m_begin.getEnd().m_singleFlag);
		} else if (!m_reset.m_allSingleton) {
			out.write(0x03); // ICONST_0
			CodeGenerator.iStore(out, m_reset.m_begin.getEnd().m_singleFlag);
		}
		out.write(0xa7);
		m_reset.takeControl(out);
		// Recorded after the GOTO, so the entry point is the offset following the jump.
		setEntryPoint(out, cache);
		return out;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#render(com.drabenix.util.xml.
	 * QNameTable, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void render(QNameTable names, OutputSequence os, int depth) throws TLException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackUsage()
	 */
	public short getStackUsage() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackNetUsage()
	 */
	public short getStackNetUsage() {
		return 0;
	}

}
