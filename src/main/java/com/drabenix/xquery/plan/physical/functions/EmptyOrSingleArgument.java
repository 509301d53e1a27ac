package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;

/**
 * Argument that checks at runtime that its sequence holds at most one item.
 */
public class EmptyOrSingleArgument extends Argument {
	// the local name representing this physical operator
	private static final CharArrayReference LOCAL_NAME = new CharString("empty-or-single-argument");

	/**
	 * Initialize from another argument.
	 * @param argument the argument to check
	 */
	protected EmptyOrSingleArgument(Argument argument) {
		// Copies the wrapped argument's state, so cardinality checking is added without rebuilding
		// the argument.
		super(argument);
	}

	/**
	 * Render this operator to the OutputSequence
	 * @param nameTable name table to convert q-names to integer representations
	 * @param sequence sequence to render the contents to.
	 * @param elementLevel level of the element in the serialized tree
	 * @see QNameTable
	 * @see OutputSequence
	 */
	public void render(QNameTable nameTable, OutputSequence sequence, int elementLevel) throws TLException {
		assert (nameTable != null): "Branch::render(): nameTable is null.";
		assert (sequence != null): "Branch::render(): outputSequence is null.";

		// Only a marker element is written; the wrapped argument is not serialized here.
		QName empty = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		sequence.storeElement(Physical.NAMESPACE_PREFIX, empty, elementLevel, null, true);
	}

	/**
	 * Determine the stack requirements for code generation
	 * @return The number of available stack elements required for class code generation
	 */
	public final short getStackUsage() {
		// Peak depth is the sequence plus its dup for the hasNext() call.
		return 2;
	}

	/**
	 * Code generation to initialize various objects used during byte code processing
	 * @param compilerCache The cache that maintains class and runtime specific state information
	 * @param byteCodeOutputStream Output stream to render the byte code
	 * @return byteCodeOutputStream A pointer to the same output stream as passed as a parameter, for chaining purposes
	 */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// The sequence-type object used later by verifySequenceType() is set up in the preamble,
		// which render() registers.
		initSequenceType(byteCodeOutputStream, compilerCache);
		return byteCodeOutputStream;
	}

	/**
	 * byte code rendering of result
	 * @param compilerCache The cache that maintains class and runtime specific state information
	 * @param byteCodeOutputStream Output stream to render the byte code
	 * @return byteCodeOutputStream A pointer to the same output stream as passed as a parameter, for chaining purposes
	 */
	public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

		assert (compilerCache != null): "EmptyOrSingleCheck::render(): compilerCache is null.";
		assert (byteCodeOutputStream != null): "EmptyOrSingleCheck::render(): byteCodeOutputStream is null.";

		// Registers preamble() so that the sequence type exists before this code runs.
		compilerCache.addInitializer(this);

		// verify there is a next item in the sequence
		byteCodeOutputStream.write(-103);
		byteCodeOutputStream.leap(); // if there's not one, we don't need to check
										// type

		// Check the cardinality
		byteCodeOutputStream.write(89); // just want to know whether there is
										// another item
		byteCodeOutputStream.write(
			AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_HAS_NEXT, compilerCache));
		// ifeq: when there is no second item, execution jumps to the matching land() and continues
		// normally.
		byteCodeOutputStream.write(-103);
		byteCodeOutputStream.leap(); // yes -- app developer error
		// 87 is pop. It drops the sequence before the exception code is emitted, so the stack is
		// balanced when the exception is thrown.
		byteCodeOutputStream.write(87); // remove reference; don't care what
										// it is
		exception("xq-dynamic-00013", compilerCache, byteCodeOutputStream, this.getLexicalForm(),
				m_functionLexical);

		// Land points match leaps innermost first. This one closes the hasNext() branch, and the
		// next one closes the empty-sequence branch.
		byteCodeOutputStream.land(); // no, we're ok

		byteCodeOutputStream.land();

		// type check the generator at runtime
		// we only care about the one item, so don't dereference the sequence
		// fully
		if (!isSequenceExpected()) {
			// When a single value is expected, it is read out of the sequence and type checked.
			// Setting m_isSingleton afterwards lets later steps use the value directly.
			verifySequenceType(byteCodeOutputStream, compilerCache);
			byteCodeOutputStream.write(
				AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache));
			typeCheck(compilerCache, byteCodeOutputStream, m_provider);
			// this will allow operations down the chain to take advantage of the
			// known type
			m_isSingleton = true;
		} else {
			// When a sequence is expected, it stays on the stack and only its sequence type is
			// checked.
			verifySequenceType(byteCodeOutputStream, compilerCache);
		}

		return byteCodeOutputStream;
	}

	// helper function for non-exception class loading
	static Class loadClass(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
};
