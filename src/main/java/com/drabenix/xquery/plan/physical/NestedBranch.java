package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 * Branch step that jumps to m_goto only when the first tested int matches m_onSuccess and the
 * second int is non-zero, removing both ints on that path.
 */
public class NestedBranch extends AbstractPhysicalStep {

	//  -----------------------------------------------------------------------

	protected PhysicalStep m_goto;

	/**
	 * True indicates branching on success.
	 */

	protected boolean m_onSuccess;

	private static final CharArrayReference LOCAL_NAME = new CharString(
			"nested-branch");

	public NestedBranch(PhysicalStep goTo, boolean onSuccess) {
		assert goTo != null : "Branch(): goTo is null.";

		m_goto = goTo;
		m_onSuccess = onSuccess;
	}

	public void render(
			QNameTable nameTable,
			OutputSequence outputSequence,
			int depth) throws TLException {
		assert nameTable != null : "Branch::render(): nameTable is null.";
		assert outputSequence != null : "Branch::render(): outputSequence is null.";

		final QName branch = nameTable.get(Physical.NAMESPACE_URI,
				LOCAL_NAME);

		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, branch,
				depth, null, true);
	}

	//  Byte Code Generation
	//  ------------------------------------------------------------------------

	public final short getStackUsage() { return 0; }

	/**
	 * One int is consumed by the first conditional jump; the jump path drops the other with pop.
	 */
	public final short getStackNetUsage() { return -1; }

	public ByteCodeOutputStream preamble(
			CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {

		return byteCodeOutputStream;
	}

	public ByteCodeOutputStream render(
			CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		assert byteCodeOutputStream != null : "Branch::render(): byteCodeOutputStream is null.";

		//  ifeq on success, ifne otherwise
		byteCodeOutputStream.write(
			m_onSuccess ? -103 : -102);

		// Leaves a pending forward branch that the second land() below resolves, so the two land()
		// calls must pair with the two leap() calls.
		byteCodeOutputStream.leap();

		// The value is duplicated so it stays on the stack for the fall-through path after ifeq
		// consumes the copy.
		byteCodeOutputStream.write(89); // dup

		byteCodeOutputStream.write(-103); // ifeq

		byteCodeOutputStream.leap();

		// The remaining value is dropped before the jump, since the target expects the stack
		// without both.
		byteCodeOutputStream.write(87); // pop
		
		byteCodeOutputStream.write(-89); // goto

		m_goto.takeControl(byteCodeOutputStream);

		//  both forward branches land after the jump
		byteCodeOutputStream.land();

		byteCodeOutputStream.land();

		return byteCodeOutputStream;
	}

	//  Run-Time Class Resolution
	//  ------------------------------------------------------------------------

	/** The class variable for this class. */

	static Class nestedBranchClass;

	/**
	 * Load the class.
	 */

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}
}
