package com.drabenix.xquery.plan.physical.functions;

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
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A call to a method that operates on the entire sequence
 */
public class ImplicitCall extends AbstractCall {
	// the sequence to operate on
	protected final Provider m_argument;
	// working wrapper to make the sequence
	protected short m_wrapper;
	// indicates what form of input is expected
	private int m_expectedType;

	// the names of special methods on the Iterator interface
	protected static final String IS_EMPTY_NAME = "isEmpty";
	/**
	 * JVM descriptors for isEmpty(), which returns boolean, and makeEmpty(), which returns void.
	 */
	protected static final String IS_EMPTY_DESCRIPTOR = "()Z";
	protected static final String MAKE_EMPTY_NAME = "makeEmpty";
	protected static final String MAKE_EMPTY_DESCRIPTOR = "()V";

	// the local name representing this physical operator
	protected static final CharArrayReference LOCAL_NAME = new CharString("implicit-call");

	/**
	 * Init params
	 * @param lexical the raw query text
	 * @param implementor the implementing class
	 * @param method the implementing method name
	 * @param argument the input sequence to operate on
	 * @param returnType type of result
	 * @param expectedType the type of input the method should take
	 */
	public ImplicitCall(
		CharArrayReference lexical,
		Class implementor,
		String method,
		Provider argument,
		SequenceType returnType,
		int expectedType) {
		// super
		super(lexical);

		// The single argument is m_argument, so m_arguments is null and inherited code must not
		// iterate over it.
		m_implementor = implementor;
		m_implementation = method;
		m_arguments = null;
		m_argument = argument;
		m_returnType = returnType;

		// Render sets an entry point, so the loop can re-enter after the call.
		m_setsEntryPoint = true;
		// An expected type of 1 means the method takes the whole input sequence; any other value
		// is a CLASS_NAMES index for one item.
		m_expectedType = expectedType;
	}

	/**
	 * Render this operator to the OutputSequence
	 * @param nameTable name table to convert q-names to integer representations
	 * @param outputSequence output sequence to render the contents to.
	 * @param level level of the element in the serialized tree
	 */
	public void render(QNameTable nameTable, OutputSequence outputSequence, int level) throws TLException {
		assert (nameTable != null): "PhysicalCall::render(): nameTable is null.";
		assert (outputSequence != null): "PhysicalCall::render(): outputSequence is null.";

		QName call = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		// Only the method name is serialized; the implementor class is not.
		QName function = nameTable.get(null, "function");
		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, call, level, null, true);
		outputSequence.storeAttribute(null, function, new CharString(m_implementation), level + 1, null, null, true);
	}

	/**
	 * Preamble code generation
	 * @param compilerCache The cache that maintains class and runtime specific state information
	 * @param byteCodeOutputStream Where to write the code
	 * @return byteCodeOutputStream The same byteCodeOutputStream that was passed as a parameter
	 */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert (compilerCache != null): "ImplicitCall::preamble(): compilerCache is null.";
		assert (byteCodeOutputStream != null): "ImplicitCall::preamble(): byteCodeOutputStream is null.";
		// m_wrapper is assigned in render(), so render() must run before this preamble.
		assert (m_wrapper > 0): "ImplicitCall::preamble(): m_wrapper is not initialized.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert (constantPool
			!= null) : "Call::render(): byteCodeOutputStream is null.";

		short typedValueSequence = constantPool.addClass(TypedValueSequence.CLASS);
		short constructor = constantPool.addMethodRef(typedValueSequence, TypedValueSequence.CONSTRUCTOR);

		// Runs new, dup and invokespecial on TypedValueSequence; the dup leaves one reference to
		// store after the constructor consumes the other.
		byteCodeOutputStream.write(-69); // new
		byteCodeOutputStream.appendShort(typedValueSequence);
		byteCodeOutputStream.write(0x59); // dup
		byteCodeOutputStream.write(-73); // invokespecial
		byteCodeOutputStream.appendShort(constructor);
		CodeGenerator.aStore(byteCodeOutputStream, m_wrapper);

		// The wrapper is stored before the superclass preamble runs.
		return super.preamble(compilerCache, byteCodeOutputStream);
	}

	/**
	 * Render code that invokes the method
	 * @param compilerCache The compile time cache
	 * @param byteCodeOutputStream Where to put the code
	 * @return byteCodeOutputStream A pointer to the same output stream as passed as a parameter, for chaining purposes
	 */
	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert (compilerCache != null): "ImplicitCall::render(): compilerCache is null.";
		assert (byteCodeOutputStream != null): "ImplicitCall::render(): byteCodeOutputStream is null.";
		// The method operates on the entire sequence, so a singleton argument breaks this step.
		assert (!m_argument.isSingleton()): "ImplicitCall::render(): m_argument is not a sequence.";

		// local holding the sequence wrapper
		m_wrapper = compilerCache.useFreeLocalIndex();
		compilerCache.addInitializer(this);

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert (constantPool
			!= null) : "ImplicitCall::render(): byteCodeOutputStream is null.";

		// figure out the type of the result
		int resultType = m_returnType.getItemType().getBasicType();
		// make the container for the result
		m_resultIndex = compilerCache.getLocalInstance(resultType, true);
		// make the method signature
		MethodDescriptor descriptor = new MethodDescriptor();
		// When the expected type is 1, the method receives the input sequence itself and not an
		// extracted value.
		boolean isSequence = (m_expectedType == 1);
		// fill in the return value and the argument
		descriptor.add(AbstractPhysicalStep.CLASS_NAMES[resultType]);
		descriptor.add(AbstractPhysicalStep.CLASS_NAMES[(isSequence ? AbstractPhysicalStep.INPUT_SEQUENCE : m_expectedType)]);
		// Look for the method. We must have one in order to match the method with it's implementor.
		short implementor = constantPool.addClass(CodeGenerator.internalizeClassName(m_implementor));
		short implementation =
			constantPool.addMethodRef(
				implementor,
				m_implementation,
				descriptor.returns(AbstractPhysicalStep.CLASS_NAMES[resultType]));
		// and a reference to the bind method on the sequence wrapper
		short typedValueSequence = constantPool.addClass(TypedValueSequence.CLASS);
		short bind = constantPool.addMethodRef(typedValueSequence, TypedValueSequence.BIND);
		// The two swaps around the aload rearrange the stack so the result container sits beneath
		// the input.
		byteCodeOutputStream.write(0x5F); // swap
		// load the result container
		CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
		byteCodeOutputStream.write(0x5F); // swap
		// invoke our method
		if (!isSequence) {
			// get it first if we need it
			byteCodeOutputStream.write(
				AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache));
			// Single-item mode reads the current value and casts it to the expected type before
			// the call.
			typeCheck(compilerCache, byteCodeOutputStream);
		}
		// -72 is invokestatic with the implementation method reference.
		byteCodeOutputStream.write(-72); // invokestatic
		byteCodeOutputStream.appendShort(implementation);
		// wrap the argument
		CodeGenerator.aLoad(byteCodeOutputStream, m_wrapper);
		byteCodeOutputStream.write(0x5F); // swap
		byteCodeOutputStream.write(-74); // invokevirtual
		byteCodeOutputStream.appendShort(bind);
		byteCodeOutputStream.write(0x5F); // swap
		return byteCodeOutputStream;
	}

	/**
	 * tell the argument to reset
	 * @param compilerCache The cache that maintains class and runtime specific state information
	 * @param byteCodeOutputStream Where to put the code
	 */
	public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// Only the input argument is reset; the wrapper is rebound on the next call.
		m_argument.reset(compilerCache, byteCodeOutputStream);
	}

	/**
	 * Get stack contribution of this operation
	 * @return The amount of stack required to execute
	 */
	public short getStackUsage() {
		return 1;
	}

	/**
	 * Get net stack contribution of this operation
	 * @return The net amount of stack required to execute
	 */
	public short getStackNetUsage() {
		// The input on the stack is replaced by the wrapped result, so the net change is zero.
		return 0; // one for one
	}

	/**
	 * called in lieu of push
	 * @param byteCodeOutputStream Where to put the code
	 */
	public void takeControl(ByteCodeOutputStream byteCodeOutputStream) {
		assert (m_argument != null): "ImplicitCall::takeControl(): m_argument is null.";

		// Control passes to the input argument, whose exhaustion ends this step.
		m_argument.takeControl(byteCodeOutputStream);
	}

	/**
	 * Check for sequence return types
	 * @return true always
	 */
	protected boolean isSequenceReturn() {
		// The result is always delivered through the sequence wrapper, even for a single item.
		return true;
	}

	// wrapper method
	private void typeCheck(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// do a fast static check if possible
		if (AnalysisTools.isUntyped(m_argument.getType())
			|| !AnalysisTools.conformDataType(m_argument.getType(), m_expectedType)) {
			// we don't know whether the return value is the same or not, so we
			// check the cast
			// use the value temporarily
			CodeGenerator.aLoad(
				byteCodeOutputStream,
				compilerCache.getLocalInstance(m_expectedType, false));
			// save it for later
			byteCodeOutputStream.write(0x5a); // dup_x1
			byteCodeOutputStream.write(0x5f); // swap
			// do the cast to bounce out on failure
			byteCodeOutputStream.write(
				AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_CAST_FROM, compilerCache));
		} else {
			// cast it again
			byteCodeOutputStream.write(-64); // checkcast
			byteCodeOutputStream.appendShort(
				compilerCache.getConstantPool().addClass(AbstractPhysicalStep.CLASS_NAMES[m_expectedType]));
		}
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
