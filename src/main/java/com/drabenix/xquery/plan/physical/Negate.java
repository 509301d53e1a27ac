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
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.AnalysisTools;

/**
 * Physical step for unary minus: calls a static method on m_implementor that takes a result
 * instance and the operand and fills the result, which push() then reloads.
 */
public class Negate extends AbstractProvider {
	protected Provider m_provider;

	protected Class m_implementor;

	protected String m_implementation;

	protected int m_type;

	/**
	 * Local slot of the reusable result instance of type m_type; it is only assigned during
	 * render, so push() before that loads slot 0.
	 */
	protected short m_resultIndex;

	/**
	 * Local int flag that tells whether the sequence path has already taken one item, so a second
	 * item can be caught.
	 */
	private short m_statusIndex;

	private static final CharArrayReference LOCAL_NAME = new CharString(
			"negate");

	private static final String IMPLEMENTOR = "implementor";

	private static final String IMPLEMENTATION = "implementation";

	public Negate(CharArrayReference lexical, Provider provider, int type,
			Class implementor, String implementation) {
		super(lexical);
		assert provider != null : "Negate(): provider is null.";
		assert implementor != null : "Arithmetic(): implementor is null.";
		assert implementation != null : "Arithmetic(): implementation is null.";

		m_provider = provider;
		m_type = type;
		m_implementor = implementor;
		m_implementation = implementation;
	}

	public final char getDisposition() {
		return '-';
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#preamble(com.drabenix.xquery.codegen.CompilerCache,
	 *      com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */

	public ByteCodeOutputStream preamble(
			CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		// clear the status flag held in a local variable
		byteCodeOutputStream.write(3); // iconst_0
		// The flag must be zero before the provider's loop begins, or the first item would be
		// handled as a repeat.
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);

		return super.preamble(compilerCache, byteCodeOutputStream);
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
		assert nameTable != null : "PhysicalCompare::render(): nameTable is null.";
		assert outputSequence != null : "PhysicalCompare::render(): outputSequence is null.";

		final QName compare = nameTable.get(Physical.NAMESPACE_URI,
				LOCAL_NAME);
		final QName implementor = nameTable.get(null, IMPLEMENTOR);
		final QName implementation = nameTable.get(null, IMPLEMENTATION);

		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, compare,
				depth, null, true);
		outputSequence.storeAttribute(null, implementor, new CharString(
				m_implementor.getName()), depth + 1, null, null, true);
		outputSequence.storeAttribute(null, implementation, new CharString(
				m_implementation), depth + 1, null, null, true);
	}

	protected ByteCodeOutputStream render(
			CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "Negate::render(): compilerCache is null.";
		assert byteCodeOutputStream != null : "Negate::render(): byteCodeOutputStream is null.";

		final ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "Negate::render(): constantPool is null.";

		compilerCache.addInitializer(this);

		final MethodDescriptor signature = new MethodDescriptor();
		// The implementation takes two arguments of the same type, the result instance and the
		// operand, and returns that type.
		signature.add(AbstractPhysicalStep.CLASS_NAMES[m_type]);
		signature.add(AbstractPhysicalStep.CLASS_NAMES[m_type]);

		final short className = constantPool
				.addClass(CodeGenerator.internalizeClassName(m_implementor));
		final short compare = constantPool.addMethodRef(className,
				m_implementation, signature.returns(AbstractPhysicalStep.CLASS_NAMES[m_type]));

		// The status slot and the result instance are allocated per render, so preamble() and
		// push() only see valid slots after render has run.
		m_statusIndex = compilerCache.useFreeLocalIndex();
		m_resultIndex = compilerCache.getLocalInstance(m_type, true);

		// A sequence provider can hand over zero, one or more items, so a status flag is needed to
		// take exactly one value.
		if (! m_provider.isSingleton()) {
			// if this is a sequence evaluate to sequence using the does it
			// repeat flag

			CodeGenerator.iLoad(byteCodeOutputStream, m_statusIndex);
			// A set flag means this is a later entry: either the sequence is done or it holds more
			// than one item.
			byteCodeOutputStream.write(-102); // ifne

			final int toSecondPass = byteCodeOutputStream.leap();

			// first time through, set the status flag
			byteCodeOutputStream.write(4); // iconst_1
			CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);

			// The provider's has-item int is still on the stack; zero on the first entry means the
			// sequence was empty.
			byteCodeOutputStream.write(-103); // ifeq

			final int firstPassEmpty = byteCodeOutputStream.leap();
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(
					AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache));

			// put the result instance beneath the operand
			CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
			// Stack order becomes result instance then operand, matching the implementation's
			// argument order.
			byteCodeOutputStream.write(95); // swap

			typeCheck(compilerCache, byteCodeOutputStream, m_provider,
					m_type);

			// invoke the implementation
			byteCodeOutputStream.invokeStatic(compare);

			// discard the returned value and hand control back to the provider
			byteCodeOutputStream.write(87); // pop

			// Jump back into the provider so it can report whether a further item exists.
			byteCodeOutputStream.write(-89); // goto
			m_provider.takeControl(byteCodeOutputStream);

			// the repeating iteration starts here
			byteCodeOutputStream.land(toSecondPass);
			// On a repeat entry zero means no further item, so exactly one value was seen;
			// non-zero means a second item, which falls into the error.
			byteCodeOutputStream.write(-103); // ifeq
			final int toEnd = byteCodeOutputStream.leap();

			// handle the error case when the operand is not
			// resolved at runtime to a singleton
			byteCodeOutputStream.land(firstPassEmpty);

			// Drops the leftover operand before the dynamic error is raised.
			byteCodeOutputStream.write(87); // pop
			AbstractPhysicalStep.exception("xq-dynamic-00004", compilerCache,
					byteCodeOutputStream, getLexicalForm());

			byteCodeOutputStream.land(toEnd);

			// when the repetition is done, reset the status flag and push
			// the result
			byteCodeOutputStream.write(87); // pop

			// The flag is reset so that a later evaluation of the same code starts again at the
			// first pass.
			byteCodeOutputStream.write(3); // iconst_0
			CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);

			CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
		} else {
			// the provider is a singleton
			byteCodeOutputStream.write(89); // dup
			// A singleton operand still may hold the empty value, which has no negation and raises
			// an error.
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(
					AbstractPhysicalStep.TV_IS_EMPTY, compilerCache));
			byteCodeOutputStream.write(-103); // ifeq

			final int skipError = byteCodeOutputStream.leap();
			byteCodeOutputStream.write(87); // pop

			AbstractPhysicalStep.exception("xq-dynamic-00031", compilerCache,
					byteCodeOutputStream, getLexicalForm());
			byteCodeOutputStream.land(skipError);

			CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);

			// dup_x1 then swap gives result, result, operand: one result copy is the call's
			// arguments and one stays as this step's value.
			byteCodeOutputStream.write(90); // dup_x1
			byteCodeOutputStream.write(95); // swap

			typeCheck(compilerCache, byteCodeOutputStream, m_provider,
					m_type);

			// invoke the implementation

			byteCodeOutputStream.invokeStatic(compare);
			// The returned value is dropped because the result instance kept under the arguments
			// already stands for it.
			byteCodeOutputStream.write(87); // pop
		}

		return byteCodeOutputStream;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackUsage()
	 */

	public short getStackUsage() {
		return 7;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackNetUsage()
	 */

	public short getStackNetUsage() {
		// A sequence provider's has-item int is consumed, so depth drops by one; a singleton's
		// operand is replaced by the result.
		return (short) ( m_provider.isSingleton() ? 0 : - 1);
	}

	public final boolean isSingleton() {
		return true;
	}

	public final void push(
			CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
	}

	public final int getType() {
		return m_type;
	}

	public Source getOrigin() {
		return m_provider;
	}

	//  ------------------------------------------------------------------------

	/**
	 * Compile an appropriate coercion after the operand for the provided
	 * type.
	 * 
	 * @param compilerCache
	 *            the cache that contains the compiler's state.
	 * @param byteCodeOutputStream
	 *            the output stream into which to render code.
	 * @param lhs
	 *            the provider defining the operand.
	 * @param expect
	 *            the desired type coming.
	 */

	protected void typeCheck(
			CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream,
			Provider lhs,
			int expect) {
		// Types that already conform only need a checkcast; untyped or other types are converted
		// by cast-from into a shared instance of the expected type.
		if (AnalysisTools.conformDataType(lhs.getType(), expect)
				&& ! AnalysisTools.isUntyped(lhs.getType())) {
			byteCodeOutputStream.write(-64); // checkcast
			byteCodeOutputStream.appendShort(compilerCache
					.getConstantPool().addClass(AbstractPhysicalStep.CLASS_NAMES[expect]));
		} else {
			CodeGenerator.aLoad(byteCodeOutputStream, compilerCache
					.getLocalInstance(expect, false));

			// Puts the target instance below the operand so cast-from is called on it with the
			// operand as argument.
			byteCodeOutputStream.write(90); // dup_x1
			byteCodeOutputStream.write(95); // swap
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(
					AbstractPhysicalStep.TV_CAST_FROM, compilerCache));
		}
	}

	//  Run-Time Class Resolution
	//  ------------------------------------------------------------------------

	/** The class variable for this class. */

	static Class negateClass;

	/**
	 * Load the class.
	 */

	static Class loadClass(String name) {
		try {
			// Missing classes are rethrown as an Error because a class named in the generator must
			// be present at run time.
			return Class.forName(name);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}
}
