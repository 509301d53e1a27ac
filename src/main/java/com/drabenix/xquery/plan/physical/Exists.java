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
import com.drabenix.xquery.codegen.XMLTypes;

/**
 * <code>{@link Provider} {@link Physical} rt:exists</code> is a
 * boolean implementation of a filter that answers
 * whether the <code>{@link Provider}</code> provides at least one
 * value.
 */

public class Exists extends AbstractProvider {
	private short m_resultIndex;

	// XQuery
	private static final CharArrayReference LOCAL_NAME_EXISTS = new CharString("exists");
	private static final CharArrayReference LOCAL_NAME_EMPTY = new CharString("empty");
	private Provider m_provider;
	protected boolean m_isExistence;

	/**
	 * @param lexical lexical name of this provider
	 * @param isExistence true for exists, false for empty
	 * @param provider the provider being tested
	 */
	public Exists (CharArrayReference lexical, boolean isExistence, Provider provider) {
		super(lexical);
		m_isExistence = isExistence;
		m_provider = provider;
	}

	/**
	 * @return
	 * disposition for this predicate: '&' for exists, '|' for empty.
	 */
	public final char getDisposition () {
		return m_isExistence ? '&' : '|';
	}

	public void render (QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {

		// validate
			assert nameTable != null : "Exists::render(): nameTable is null.";
			assert outputSequence != null : "Exists::render(): outputSequence is null.";

		QName name = nameTable.get(Physical.NAMESPACE_URI, m_isExistence ? LOCAL_NAME_EXISTS : LOCAL_NAME_EMPTY);
		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, name, depth, null, true);
	}

	/* Method Details */

	public ByteCodeOutputStream render (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

		// validate
			assert compilerCache != null : "Exists::render(): compilerCache is null.";
			assert byteCodeOutputStream != null : "Exists::render(): byteCodeOutputStream is null.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		// Index 12 of CLASS_NAMES matches the type code 12 returned by getType, the boolean type.
		short booleanClassRef = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[12]);
		short trueRef = constantPool.addFieldRef(booleanClassRef, XMLTypes.TRUE);
		short falseRef = constantPool.addFieldRef(booleanClassRef, XMLTypes.FALSE);

		// Holds the jump sense; starting from m_isExistence, it is inverted for singletons because
		// their test asks for emptiness instead.
		boolean flagInterrupt = m_isExistence;

		if (m_provider.isSingleton()) {
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, compilerCache));
			// TV_IS_EMPTY leaves true for an empty value, the reverse of the sequence case's
			// non-zero meaning "has a value".
			flagInterrupt = !flagInterrupt;
		}
		else {
			// swap, pop
			byteCodeOutputStream.write(95);
			// Swap then pop drops the value beneath the top, keeping only the flag the following
			// branch tests.
			byteCodeOutputStream.write(87);
		}

			// ifeq : ifne
			byteCodeOutputStream.write(flagInterrupt ? -103 : -102);

		// The branch offset is left as a placeholder and patched by land() once the false branch's
		// position is known.
		int trueJumpRef = byteCodeOutputStream.leap();
		byteCodeOutputStream.getStatic(trueRef);
		// goto
		byteCodeOutputStream.write(-89);

		// The goto skips the false branch after TRUE is pushed; its offset is also patched later.
		int falseJumpRef = byteCodeOutputStream.leap();

			// join
		byteCodeOutputStream.land(trueJumpRef);
		// Both paths leave exactly one boolean on the stack where they join at falseJumpRef.
		byteCodeOutputStream.getStatic(falseRef);
		byteCodeOutputStream.land(falseJumpRef);

			// Save the boolean result for push()
				m_resultIndex = compilerCache.useFreeLocalIndex();
				// dup
				byteCodeOutputStream.write(89);
				// The result is kept in a fresh local so push() can reload it without evaluating
				// the provider again.
				CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

		// The provider is reset after the test so later readers start from its first value.
		m_provider.reset(compilerCache, byteCodeOutputStream);
		return byteCodeOutputStream;
	}

	/**
	 * Answers the stack usage for this type of provider as a class.
	 * @return short
	 */
	public short getStackUsage () {
		// Two slots for the test plus one for the duplicated result before it is stored.
		return 2 + 1;
	}

	/**
	 * Evaluates the net effect to the stack for this provider.
	 * @return short The net effect (in terms of number of TypedValue
	 * instances) of this provider's next/asTypedValue calls.
	 */
	public short getStackNetUsage () {
		// A sequence provider drops one entry through the swap and pop; a singleton nets zero
		// because its value becomes the result.
		return (short) (m_provider.isSingleton() ? 0 : -1);
	}

	/**
	 * @return
	 * true if calling asTypedValue returns a
	 * non-null object.
	 */
	public final boolean isSingleton () {
		return true;
	}

	/**
	 * Pushes the saved boolean result onto the stack.
	 * @param compilerCache values and structures serving the current
	 * render method scope
	 * @param byteCodeOutputStream The stream of program instructions
	 * for the object holding this instance.
	 */
	public final void push (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// Valid only after render() has run, since m_resultIndex is assigned there.
		CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
	}

	/**
	 * @return the type code of this provider's value.
	 */
	public final int getType () {
		return 12;
	}

	public Source getOrigin () {
		return m_provider.getOrigin();
	}

	/**
	 * Answers whether this instance is an exists expression.
	 * @return boolean true for exists, false for empty.
	 */
	public final boolean isExistence () {
		return m_isExistence;
	}

	static Class loadClass (String className) {
		try {

			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
// end of Exists
