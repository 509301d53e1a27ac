package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.internal.BaseContext;

import java.util.ArrayList;

/**
 * Class <code>Arithmetic</code> implements the generic arithmetic
 * operation (E1 op E2).
 */
public
class Arithmetic
	extends AbstractProvider
{
	private final Dispatch					m_dispatch;
	protected Provider						m_leftHandSide;
	protected Provider						m_rightHandSide;
	protected short							m_resultIndex;
	protected short							m_scaleIndex;
	protected short							m_status;


	private static final
	CharArrayReference						LOCAL_NAME
		= new CharString("arithmetic");

	private static final String				IMPLEMENTOR = "implementor";
	private static final String				IMPLEMENTATION = "implementation";



	/**
	 * Creates a new <code>Arithmetic</code> instance.
	 * @param lexical the string representation of this provider.
	 * @param leftHandSide the provider for the left-hand side operand.
	 * @param rightHandSide the provider for the right-hand side operand.
 	 * @param dispatch controls the render of the arithmetic operation.
	 */
	public
	Arithmetic(
		CharArrayReference				lexical,
		Provider						leftHandSide,
		Provider						rightHandSide,
		Dispatch						dispatch)
	{
		super(lexical);
		assert leftHandSide != null :
			"Arithmetic(): leftHandSide is null.";
		assert rightHandSide != null :
			"Arithmetic(): rightHandSide is null.";
		assert dispatch != null :
			"Arithmetic(): dispatch is null.";

		m_leftHandSide = leftHandSide;
		m_rightHandSide = rightHandSide;
		m_dispatch = dispatch;
	}


	/**
	 * Renders this provider as an element on an output stream as defined by the
	 * query execution plan framework rules.
         * @param nameTable the table for interning tag names.
	 * @param outputSequence the output sequence to render this provider.
	 * @param elementDepth the depth of elements in this node subtree.
	 * @throws TLException if rendering is unsuccessful.
	 */
	public
	void
	render(
		QNameTable						nameTable,
		OutputSequence					outputSequence,
		int								elementDepth)
		throws TLException
	{
		assert nameTable != null :
			"PhysicalCompare::render(): nameTable is null.";
		assert outputSequence != null :
			"PhysicalCompare::render(): outputSequence is null.";
		final
		QName							implementor = nameTable.get(null, IMPLEMENTOR);
		final
		QName							implementation = nameTable.get(null, IMPLEMENTATION);

		outputSequence
			.storeElement(
				Physical.NAMESPACE_PREFIX,
				nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME),
				elementDepth,
				null,
				true);
		outputSequence
			.storeAttribute(
				null,
				implementor,
				new
				CharString(m_dispatch.m_methodInfo.getOwner().getName()),
				elementDepth + 1,
				null,
				null,
				true);
		outputSequence
			.storeAttribute(
				null,
				implementation,
				new CharString(m_dispatch.m_methodInfo.getName()
					.toString()),
				elementDepth + 1,
				null,
				null,
				true);
	}


	/**
	 * Generates byte code to implement the preamble for this arithmetic.
	 * If needed, it loads the scale into a local variable and clears
	 * the result of a dynamic dispatch. It always initializes the status.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 * @return Returns a reference to the byte code output stream.
	 */
	public
	ByteCodeOutputStream
	preamble(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream)
	{
		assert compilerCache != null :
			"Arithmetic::preamble(): compilerCache is null.";
		assert byteCodeOutputStream != null :
			"Arithmetic::preamble(): byteCodeOutputStream is null.";

		if (m_dispatch.m_isScaleIncluded) {
			assert m_scaleIndex > 0 :
				"Arithmetic::preamble(): m_scaleIndex is not initialized.";
			final
			ConstantPool				constantPool = compilerCache.getConstantPool();
			assert constantPool != null :
				"Arithmetic::preamble(): constantPool is null.";
			final short					dynamicContext =
				constantPool
					.addClass(AbstractPhysicalStep.CLASS_NAMES[
						AbstractPhysicalStep.DYNAMIC_CONTEXT]);
			final short					method = 
				constantPool.addMethodRef(
					dynamicContext,
					BaseContext.GET_SIGNIFICANT_DIGITS);
			// Local 1 holds the dynamic context; its significant digits are cached once as the
			// scale for every later call.
			CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
			byteCodeOutputStream.invokeVirtual(method);
			CodeGenerator.iStore(byteCodeOutputStream, m_scaleIndex);
		}
		// Only the dynamic path stores into the result local after the call, so the local is
		// cleared to null first to give it a defined value.
		if (m_dispatch.isDispatchDynamic()) {
			byteCodeOutputStream.write(1);		// aconst_null
			CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
		}
		// Status is reset to zero on every preamble, whatever the dispatch kind, so each
		// evaluation starts from the same state.
		byteCodeOutputStream.write(3);			// iconst_0
		CodeGenerator.iStore(byteCodeOutputStream, m_status);
		return byteCodeOutputStream;
	}


	/**
	 * Renders this provider and generates the corresponding byte code.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 * @return Returns a reference to the byte code output stream.
	 */
	protected
	ByteCodeOutputStream
	render(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream)
	{
		assert compilerCache != null :
			"Arithmetic::render(): compilerCache is null.";
		assert byteCodeOutputStream != null :
			"Arithmetic::render(): byteCodeOutputStream is null.";

		// A dynamic dispatch returns its result, so it needs a plain free slot; a static one
		// writes into a preallocated typed instance held in a reusable local.
		if (m_dispatch.isDispatchDynamic()) {
			m_resultIndex = compilerCache.useFreeLocalIndex();
		}
		else {
			m_resultIndex =
				compilerCache.getLocalInstance(
					m_dispatch.m_resultType.getBasicType(),
					true);
		}
		m_status = compilerCache.useFreeLocalIndex();
		// Registering the initializer after both slots are assigned lets preamble see valid
		// indexes for the result and status locals.
		compilerCache.addInitializer(this);
		if (m_dispatch.m_isScaleIncluded) {
			m_scaleIndex = compilerCache.useFreeLocalIndex();
		}
		// The result local is reloaded after the call, so the arithmetic leaves exactly one
		// reference on the stack.
		performArithmetic(compilerCache, byteCodeOutputStream);
		CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
		return byteCodeOutputStream;
	}


	/**
	 * Queries the maximum number of operands on the stack needed
	 * to complete the byte code for this arithmetic.
	 * @return Returns the maximum number of operands on the stack
	 * needed to complete the byte code for this arithmetic.
	 */
	public
	short
	getStackUsage()
	{
		// Fixed peak depth covering both operands, the dup_x2 shuffle with the result instance,
		// and the scale argument.
		return 7;
	}


	/**
	 * Queries the net usage of the stack; i.e., the number of operands
	 * on the stack when all of the byte code of this arithmetic executes.
	 * @return Returns the net usage of the stack; i.e., the number of
	 * operands on the stack when all of the byte code of this arithmetic
	 * executes.
	 */
	public
	short
	getStackNetUsage()
	{
		// Each operand consumes one slot if singleton, two otherwise (value plus flag); the result
		// adds one. For two singletons: 1 - 1 - 1 + 1 = 0.
		return
			(short)
			(1 - (m_leftHandSide.isSingleton()  ? 1 : 2)
				- (m_rightHandSide.isSingleton() ? 1 : 2)
				+ 1);
	}


	/**
	 * Queries the disposition of the provider.
	 * The interface method of a base class is overwritten.
	 * @return Returns <code>true</code> indicating that
	 * the arithmetic is always a singleton.
	 */
	public final
	boolean
	isSingleton()
	{
		return true;
	}


	/**
	 * Generates byte code for this provider to be dynamically pushed onto
	 * the evaluation stack. It pushes the result of the arithmetic.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 */
	public final
	void
	push(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream)
	{
		CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
	}


	/**
	 * Queries the data type of this provider. 
	 * @return Returns an integer value that corresponds to one of the
	 * primitive data types as defined by the query execution
	 * plan framework rules.
	 */
	public final
	int
	getType()
	{
		return m_dispatch.m_resultType.getBasicType();
	}


	/**
	 * Resets the state of the provider.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 */
	public
	void
	resetProvider(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream)
	{
		byteCodeOutputStream.write(3);			// iconst_0
		CodeGenerator.iStore(byteCodeOutputStream, m_status);
	}


	/**
	 * Queries where this provider originates.
	 * @return Returns the source for this provider.
	 */
	public
	Source
	getOrigin()
	{
		return mergeSources(m_leftHandSide, m_rightHandSide);
	}


	/**
	 * Adds this provider to the list of the origins.
	 * @param origins the list of all origins.
	 */
	public
	void
	addOrigins(
		ArrayList						origins)
	{
		m_leftHandSide.addOrigins(origins);
		m_rightHandSide.addOrigins(origins);
	}


	/**
	 * Generates byte code for type casting.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 * @param provider the reference to the provider to type cast.
	 * @param expectedType the expected type.
	 */
	protected
	void
	typeCheck(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream,
		Provider						provider,
		int								expectedType)
	{
		// Under dynamic dispatch the operands are passed as they come, with no cast or conversion.
		if (!m_dispatch.isDispatchDynamic()) {
			// Untyped or nonconforming operands are converted through a cast into a reusable
			// instance of the expected type; conforming ones only need a checkcast.
			if (! AnalysisTools.conformDataType(provider.getType(), expectedType)
				|| AnalysisTools.isUntyped(provider.getType())) {
				CodeGenerator
					.aLoad(
						byteCodeOutputStream,
						compilerCache.getLocalInstance(expectedType, false));
				// dup_x1 then swap turns (value, target) into (target, target, value), so the cast
				// call consumes target and value and leaves target holding the result.
				byteCodeOutputStream.write(90);	// dup_x1
				byteCodeOutputStream.write(95);	// swap
				byteCodeOutputStream
					.write(
						AbstractPhysicalStep
							.useMethod(AbstractPhysicalStep.TV_CAST_FROM, compilerCache));
			}
			else {
				byteCodeOutputStream
					.checkCast(
						compilerCache
							.getConstantPool()
								.addClass(
									AbstractPhysicalStep
										.CLASS_NAMES[expectedType]));
			}
		}
	}


	/**
	 * Generates the remaining byte code to implement the arithmetic.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 */
	protected
	void
	performArithmetic(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream)
	{
		final
		ConstantPool					constantPool = compilerCache.getConstantPool();
		assert constantPool != null :
			"Arithmetic::performArithmetic(): constantPool is null.";

		final short						implementor =
			constantPool.addClass(m_dispatch.m_classInfo);

		final short						method =
			constantPool.addMethodRef(implementor, m_dispatch.m_methodInfo);
		// An empty operand skips the operation and gives the empty result: a dynamic result is
		// the empty operand itself, a static result instance is emptied.
		byteCodeOutputStream.write(89);		// dup
		byteCodeOutputStream.write(useMethod(TV_IS_EMPTY, compilerCache));
		byteCodeOutputStream.write(-102);	// ifne
		final int rightEmpty = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(95);		// swap
		byteCodeOutputStream.write(89);		// dup
		byteCodeOutputStream.write(useMethod(TV_IS_EMPTY, compilerCache));
		byteCodeOutputStream.write(-102);	// ifne
		final int leftEmpty = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(95);		// swap
		// The right operand sits on top, so it is converted first, then swapped down to convert
		// the left, then swapped back into call order.
		typeCheck(
			compilerCache,
			byteCodeOutputStream,
			m_rightHandSide,
			m_dispatch.m_rightType.getBasicType());
		// STACK = ..., left, right_type
		byteCodeOutputStream.write(95);		// swap
		// STACK = ..., right_type, left
		typeCheck(
			compilerCache,
			byteCodeOutputStream,
			m_leftHandSide,
			m_dispatch.m_leftType.getBasicType());
		// STACK = ..., right_type, left_type
		byteCodeOutputStream.write(95);		// swap
		// STACK = ..., left_type, right_type
		if (! m_dispatch.isDispatchDynamic()) {
			// dup_x2 then pop slips the result instance beneath both operands, so a static
			// implementation receives (result, left, right) and fills the result in place.
			CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
			byteCodeOutputStream.write(91);	// dup_x2
			byteCodeOutputStream.write(87);	// pop
		}
		// STACK = ..., [result], left_type, right_type
		if (m_dispatch.m_isScaleIncluded) {
			CodeGenerator.iLoad(byteCodeOutputStream, m_scaleIndex);
		}
		byteCodeOutputStream.invokeStatic(method);
		// A dynamic call returns a fresh result to keep; a static call returns the filled
		// instance, which is already in the result local, so it is discarded.
		if (m_dispatch.isDispatchDynamic()) {
			CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
		}
		else {
			byteCodeOutputStream.write(87);	// pop
		}
		byteCodeOutputStream.write(-89);	// goto
		final int end = byteCodeOutputStream.leap();
		byteCodeOutputStream.land(rightEmpty);
		byteCodeOutputStream.land(leftEmpty);
		if (m_dispatch.isDispatchDynamic()) {
			CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
			byteCodeOutputStream.write(87);	// pop
		}
		else {
			byteCodeOutputStream.write(88);	// pop2
			CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
			byteCodeOutputStream.write(useMethod(TV_EMPTY, compilerCache));
		}
		byteCodeOutputStream.land(end);

		// Both operands are reset after each evaluation so the next one reads them afresh.
		m_leftHandSide.reset(compilerCache, byteCodeOutputStream);
		m_rightHandSide.reset(compilerCache, byteCodeOutputStream);
	}


	/**
	 * <code>Dispatch</code> holds details on
	 * a system-wide implementation dispatch for an XQuery arithmetic
	 * operation A op B.
	 */
	public static final class Dispatch {
		private final ClassInfo					m_classInfo;
		private final MethodInfo				m_methodInfo;
		private final ItemType					m_resultType;
		private final ItemType					m_leftType;
		private final ItemType					m_rightType;
		private final boolean					m_isScaleIncluded;


		/**
		 * Creates a new <code>Dispatch</code> instance.
		 * @param classInfo the actual class.
		 * @param methodInfo the actual method.
		 * @param resultType the result type.
		 * @param leftType the left operand data type.
		 * @param rightType the right operand data type.
		 * @param isScaleIncluded controls the presence of an
		 * additional scale parameter.
		 */
		public
		Dispatch(
		    ClassInfo					classInfo,
			MethodInfo					methodInfo,
			ItemType					resultType,
			ItemType					leftType,
			ItemType					rightType,
			boolean						isScaleIncluded)
		{
			m_classInfo = classInfo;
			m_methodInfo = methodInfo;
			m_resultType = resultType;
			m_leftType = leftType;
			m_rightType = rightType;
			m_isScaleIncluded = isScaleIncluded;
		}


		/**
		 * Queries the expected result data type.
		 * @return Returns the expected result data type.
		 */
		public final
		ItemType
		getResultType()
		{
			return m_resultType;
		}


		/**
		 * Queries whether this call is dynamically dispatched.
		 * @return Returns <code>true</code> if this call
		 * is dynamically dispatched.
		 */
		public final
		boolean
		isDispatchDynamic()
		{
			// The owner class is looked up once and cached in a static field; identity comparison
			// on the method's owner decides dynamic dispatch.
			return
				m_methodInfo
					.getOwner() == (dynamicDispatchClass == null
						? (dynamicDispatchClass =
							classForName("com.drabenix.xquery"
							+ ".dynamic.DynamicDispatch"))
						: dynamicDispatchClass);
		}
	}


	/**
	 * Returns a reference to a class.
	 * @param name the fully qualified name of the class.
	 * @return Returns the reference to the class.
	 * @throws NoClassDefFoundError if the class cannot be found.
	 */
	static
	Class
	classForName(
		String							name)
	{
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException exception) {
			// A missing class is turned into an error, since the generator cannot work without it.
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}


	static Class
	arithmeticClass;

	static Class
	dynamicDispatchClass;
}
