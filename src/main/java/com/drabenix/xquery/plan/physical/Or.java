/*
 * Compiles a logical or of two operands into a virtual call of the or method, with the left value
 * as receiver and the right value as argument. The result stays on the stack and is also saved in
 * a fresh local variable. The render path assumes both operand values are already on the stack.
 * push later reloads the saved local, so render must run before push; until then m_result holds 0
 * from the constructor.
 */
package com.drabenix.xquery.plan.physical;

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

import java.util.ArrayList;

public class Or extends AbstractProvider implements Provider {
	protected Provider m_left;

	protected Provider m_right;

	/** The index of the local variable where the result is stored. */

	protected short m_result;

	private static final CharArrayReference LOCAL_NAME = new CharString("or");

	public Or(CharArrayReference lexical, Provider left, Provider right) {
		super(lexical);

		assert left != null : "And(): left is null.";
		assert right != null : "And(): right is null.";

		m_left = left;
		m_right = right;

		m_result = 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xml.meta.Visitable#render(com.drabenix.util.xml.QNameTable,
	 *      com.drabenix.xml.io.OutputSequence, int)
	 */

	public void render(
			QNameTable nameTable,
			OutputSequence outputSequence,
			int depth) throws TLException {
		assert nameTable != null : "Constant::render(): nameTable is null.";
		assert outputSequence != null : "Constant::render(): outputSequence is null.";

		final QName constant = nameTable.get(Physical.NAMESPACE_URI,
				LOCAL_NAME);

		// Only an empty or element is emitted; the operands are not rendered as children.
		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, constant,
				depth, null, true);
	}

	protected ByteCodeOutputStream render(
			CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "And::render(): compilerCache is null.";
		assert byteCodeOutputStream != null : "And::render(): byteCodeOutputStream is null.";

		final ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "Constant::render(): constantPool is null.";

		// The method reference is registered on the class at index 12, with a descriptor that
		// takes and returns XSBoolean, so both stack values must be of that type.
		final short xsBoolean = constantPool
				.addClass(AbstractPhysicalStep.CLASS_NAMES[12]);
		final short or = constantPool.addMethodRef(
				xsBoolean,
				"or",
				"(Lcom/drabenix/xml/types/XSBoolean;)Lcom/drabenix/xml/types/XSBoolean;");

		compilerCache.addInitializer(this);

		// Each render call takes a new local slot, so rendering twice replaces m_result with a
		// different index.
		m_result = compilerCache.useFreeLocalIndex();

		// Consumes the receiver and the argument and pushes one result, a net change of -1 as
		// getStackNetUsage reports. The dup and store that follow keep the result both on the
		// stack and in m_result.
		byteCodeOutputStream.invokeVirtual(or);
		byteCodeOutputStream.write(89); // dup
		CodeGenerator.aStore(byteCodeOutputStream, m_result);

		return byteCodeOutputStream;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackUsage()
	 */

	public short getStackUsage() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackNetUsage()
	 */

	public short getStackNetUsage() {
		return - 1;
	}

	public final boolean isSingleton() {
		return true;
	}

	public final void push(
			CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {

		CodeGenerator.aLoad(byteCodeOutputStream, m_result);
	}

	public final int getType() {
		return 12;
	}

	public Source getOrigin() {
		// The origin merges the sources of both operands, and addOrigins below appends the left
		// operand's origins before the right operand's.
		return mergeSources(m_left, m_right);
	}

	public void addOrigins(ArrayList sources) {
		m_left.addOrigins(sources);
		m_right.addOrigins(sources);
	}

	// -----------------------------------------------------------------------

	/** The class variable for this class. */

	static Class orClass;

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
