/*
 * Emits JVM bytecode that writes a text value at a fixed depth, and renders itself in the plan's
 * XML dump as a store-text element carrying that depth. The constructor asks its provider for
 * typed values. store then takes one of two paths. For a singleton it writes the value already on
 * the operand stack, skipping the write when the value may be empty. For a stream it emits a loop
 * body that fetches each value from the provider's input and jumps back to the provider. isEmpty
 * and afterEmpty supply the empty test and the provider reset used when there is nothing to store.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreText
	extends Store {
	protected boolean m_isNormalized = false;
	private static final CharArrayReference STORE_TEXT = new CharString("store-text");
	private static final String DEPTH = "depth";
	static Class storeTextClass;

	/**
	 * A depth of -1 becomes depth 0 and sets the boolean passed to Store to true; any other depth
	 * is kept with that boolean false. The provider must yield typed values, since store reads
	 * them with the typed-value methods.
	 */
	public StoreText(CharArrayReference lexicalForm, Provider provider, int depth) {
		super(provider, depth == -1 ? 0 : depth, depth == -1, lexicalForm);
		provider.require(Provider.GET_TYPED_VALUE);
	}

	public void render(QNameTable table, OutputSequence output, int offset)
		throws TLException {
		assert table != null : "StoreText::render(): nameTable is null.";
		assert output != null : "StoreText::render(): outputSequence is null.";
		QName name = table.get(Physical.NAMESPACE_URI, STORE_TEXT);
		QName depthName = table.get(null, DEPTH);
		XSInt depth = new XSInt();
		depth.attachInteger(m_depth);
		output.storeElement(Physical.NAMESPACE_PREFIX, name, offset, null, true);
		// The depth attribute sits one level below the element, at offset + 1.
		output.storeAttribute(null, depthName, depth, offset + 1, null, null, true);
	}

	public final short getStackUsage() {
		return 64;
	}

	public final short getStackNetUsage() {
		return 0;
	}

	public ByteCodeOutputStream store(CompilerCache cache, ByteCodeOutputStream code) {
		// For a singleton the value itself is on the operand stack; on the stream path the
		// provider's input is there instead, and the value is fetched from it.
		if (m_provider.isSingleton()) {
			int ifed;
			boolean isNonEmpty = m_provider.isNonEmpty();
			// When the provider may be empty, the value is duplicated and tested, and ifne jumps
			// past the write to a pop that discards it; ifed keeps that branch's placeholder until
			// it is landed there.
			if (!isNonEmpty) {
				code.write(89); // dup
				code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, cache));
				code.write(-102); // ifne
				ifed = code.leap();
			} else {
				// No branch is emitted when the provider is known non-empty, so this placeholder
				// is never landed.
				ifed = 0xFFFFFFFF;
			}
			code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_CANONICALIZE, cache));
			// Local 2 is loaded and swapped under the canonical value, so the call receives local
			// 2, the value, the depth and the flag in that order.
			CodeGenerator.aLoad(code, (short) 2);
			code.write(95); // swap
			CodeGenerator.pushInteger(m_depth, code, cache.getConstantPool());
			code.write(m_isComplete ? 4 : 3); // iconst_1 : iconst_0
			code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_TEXT, cache));
			// The outcome goes into the local whose index is the cache's second class-instance
			// entry: 0 when complete, 2 otherwise.
			short eitherOr = (short)cache.m_classInstanceData[1];
			code.write(m_isComplete ? 3 : 5); // iconst_0 : iconst_2
			CodeGenerator.iStore(code, eitherOr);
			if (!isNonEmpty) {
				// The non-empty path jumps over the pop, so the stack ends the same on both paths:
				// after the write, or after the empty value is discarded.
				code.write(-89); // goto
				int skipPop = code.leap();
				code.land(ifed);
				code.write(87); // pop
				code.land(skipPop);
			}
		} else {
			// Each pass reads the current value from the input and writes it with a false
			// completion flag. The trailing goto's target is then supplied by the provider, which
			// takes control for the next pass.
			code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, cache));
			code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_CANONICALIZE, cache));
			CodeGenerator.aLoad(code, (short) 2);
			code.write(95); // swap
			CodeGenerator.pushInteger(m_depth, code, cache.getConstantPool());
			code.write(3); // iconst_0
			code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_TEXT, cache));
			//goto: jump back to the provider
			code.write(-89);
			m_provider.takeControl(code);
		}
		return code;
	}

	protected void afterEmpty(CompilerCache cache, ByteCodeOutputStream code) {
		m_provider.reset(cache, code);
	}

	protected final int getNodeType() {
		return 3;
	}

	protected int isEmpty(CompilerCache cache, ByteCodeOutputStream code) {
		// Returns the placeholder of the branch taken when empty, for the caller to land. A
		// singleton tests a duplicate, so the value stays on the stack; a stream branches when the
		// int on top of the stack is zero.
		if (m_provider.isSingleton()) {
			code.write(89); // dup
			code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, cache));
			code.write(-102); // ifne
		} else
			code.write(-103); // ifeq
		return code.leap();
	}

	/**
	 * A missing class becomes NoClassDefFoundError, an unchecked error, so callers need no checked
	 * handling.
	 */
	static Class classForName(String cname) {
		try {
			return Class.forName(cname);
		} catch (ClassNotFoundException cnf) {
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}
}
