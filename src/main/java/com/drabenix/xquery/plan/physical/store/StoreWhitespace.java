/*
 * Emits bytecode that writes whitespace text at a fixed depth, and renders itself in the plan dump
 * as an empty store-whitespace element. With a singleton provider, the value on the operand stack
 * is written once. Otherwise a loop writes each value from the provider's input. When the input
 * ends, one last write of the empty string carries the completion flag.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreWhitespace
	extends Store {

	private CharArrayReference LOCAL_NAME = new CharString("store-whitespace");
	static Class storeWhitespaceClass;

	/**
	 * The boolean passed to Store is always true here, and the step has no lexical form.
	 */
	public StoreWhitespace(Provider provider, int depth) {
		super(provider, depth, true, CharArrayReference.NULL_REFERENCE);
	}

	public void render(QNameTable table, OutputSequence output, int depth)
		throws TLException {
		assert table != null : "StoreWhitespace::render(): nameTable is null.";
		assert output != null : "StoreWhitespace::render(): outputSequence is null.";
		output.storeElement(
			Physical.NAMESPACE_PREFIX,
			table.get(Physical.NAMESPACE_URI, LOCAL_NAME),
			depth,
			null,
			false);
	}

	public final short getStackUsage() {
		return 64;
	}

	public final short getStackNetUsage() {
		return 0;
	}

	/**
	 * Expects a value on the stack for a singleton, or an input with an int on top of it for a
	 * stream.
	 */
	public ByteCodeOutputStream store(CompilerCache cache, ByteCodeOutputStream code) {
		assert cache != null : "StoreComment::render(): compilerCache is null.";
		assert code != null : "StoreComment::render(): byteCodeOutputStream is null.";
		if (m_provider.isSingleton()) {
			// The value is swapped under local 2, so the call receives local 2, the value, the
			// depth and the flag in that order.
			CodeGenerator.aLoad(code, (short) 2);
			code.write(95); // swap
			CodeGenerator.pushInteger(m_depth, code, cache.getConstantPool());
			code.write(m_isComplete ? 4 : 3); // iconst_1 : iconst_0
			code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_SPACE, cache));
		} else {
			// The ifeq is taken when the provider has no further value; it lands after the loop.
			code.write(-103); // ifeq
			int end = code.leap();
			code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, cache));
			CodeGenerator.aLoad(code, (short) 2);
			code.write(95); // swap
			CodeGenerator.pushInteger(m_depth, code, cache.getConstantPool());
			// Values written inside the loop never carry the completion flag; only the closing
			// write below does.
			code.write(3); // iconst_0
			code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_SPACE, cache));
			code.write(-89); // goto
			m_provider.takeControl(code);
			// The loop's exit lands here with the input still on the stack, so it is popped before
			// the closing write.
			code.land(end);
			code.write(87); // pop
			CodeGenerator.aLoad(code, (short) 2);
			// The closing write passes the empty string held in the cache's local, so the
			// completion flag is delivered once, after all values.
			CodeGenerator.aLoad(code, cache.getEmptyString());
			CodeGenerator.pushInteger(m_depth, code, cache.getConstantPool());
			code.write(m_isComplete ? 4 : 3); // iconst_1 : iconst_0
			code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_SPACE, cache));
		}
		return code;
	}

	protected final int getNodeType() {
		return 17;
	}

	static Class classForName(String cname) {
		try {
			return Class.forName(cname);
		} catch (ClassNotFoundException cnf) {
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}
}
