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
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A call to a user defined function that is implemented by a static method
 * of a Java class.
 */
public class CustomCall extends AbstractCall {
	/**
	 * Function name; rendered as the "function" attribute and attached at runtime in preamble() as
	 * a string constant.
	 */
	protected QName m_name;
	/**
	 * Pushed as int 1 or 0 for the proxy lookup in preamble().
	 */
	protected boolean m_genericSchema;
	/**
	 * Local slot reserved in render(). It first holds the Object[] of arguments and, for a
	 * singleton result, is then reused for the single result value.
	 */
	protected short m_valueIndex;
	/**
	 * Local slot fetched in render() through getLocalInstance(). It is loaded as the second
	 * argument of the implementing method and receives the function name in preamble().
	 */
	protected short m_nameIndex;

	// the local name representing this physical operator
	private static final CharArrayReference LOCAL_NAME = new CharString("custom-call");
	// attribute name for the name of the function
	private static final String FUNCTION = "function";
	// attribute name for the Java implementor class
	private static final String IMPLEMENTOR = "implementor";
 	// attribute name for the Java method implementing the function
	private static final String IMPLEMENTATION = "implementation";

	/**
	 * Constructor
	 * @param lexical the raw query text
	 * @param name the name of the user defined function
	 * @param genericSchema passed to the proxy lookup at runtime
	 * @param implementor The Java class in which the method is defined
	 * @param method The method to call
	 * @param args The list of arguments of the function
	 * @param returnType The type of the function result
	 */
	public CustomCall(CharArrayReference lexical, QName name, boolean genericSchema,  Class implementor, String method, Provider args[],
		SequenceType returnType) {
		// The assertions below run after super(lexical), so a null argument is caught only when
		// assertions are enabled.
		super(lexical);

		assert (name != null): "CustomCall(): name is null.";
		assert (implementor != null): "CustomCall(): implementor is null.";
		assert (method != null): "CustomCall(): method is null.";
		assert (args != null): "CustomCall(): args is null.";
		assert (returnType != null): "CustomCall(): returnType is null.";

		m_name = name;
		m_genericSchema = genericSchema;
		m_implementor = implementor;
		m_implementation = method;
		m_arguments = args;
		m_returnType = returnType;

		// Render sets an entry point after the call, so the loop re-enters past the invocation
		// instead of repeating it.
		m_setsEntryPoint = true;
	}

	/**
	 * Render this operator to the OutputSequence
	 * @param nameTable name table to convert q-names to integer representations
	 * @param outputSequence output sequence to render the contents to.
	 * @param level level of the element in the serialized tree
	 */
	public void render(QNameTable nameTable, OutputSequence outputSequence, int level) throws TLException {
		assert (nameTable != null): "CustomCall::render(): nameTable is null.";
		assert (outputSequence != null): "CustomCall::render(): outputSequence is null.";

		// Only the call element and its three attributes are written; the arguments are not part
		// of this serialized form.
		QName call = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		QName name = nameTable.get(null, FUNCTION);
		QName implementor = nameTable.get(null, IMPLEMENTOR);
		QName function = nameTable.get(null, IMPLEMENTATION);
		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, call, level, null, true);
		// The function name, implementor class and method name let a reader match the call to its
		// Java method.
		outputSequence.storeAttribute(null, name, new CharString(m_name.toString()), level + 1, null, null, true);
		outputSequence.storeAttribute(
			null,
			implementor,
			new CharString(m_implementor.getName()),
			level + 1,
			null,
			null,
			true);
		outputSequence.storeAttribute(null, function, new CharString(m_implementation), level + 1, null, null, true);
	}

	/**
	 * Preamble code generation
	 * @param compilerCache The cache that maintains class and runtime specific state information
	 * @param byteCodeOutputStream Where to write the code
	 * @return byteCodeOutputStream The same byteCodeOutputStream that was passed as a parameter
	 */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// preamble() is registered as an initializer by render() and uses the local indexes that
		// render() reserves. It must not run before render().
		assert (compilerCache != null): "CustomCall::preamble(): compilerCache is null.";
		assert (byteCodeOutputStream != null): "CustomCall::preamble(): byteCodeOutputStream is null.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert (constantPool
			!= null) : "CustomCall::preamble(): constantPool is null.";

		short classIndex = AbstractPhysicalStep.useClass(compilerCache,
				AbstractPhysicalStep.DYNAMIC_UTILITY);
		// Method reference for the proxy lookup; it returns the object that is stored in the
		// result slot.
		short methodIndex = constantPool.addMethodRef(classIndex,
				DynamicUtility.GET_PROXY_METHOD,
				DynamicUtility.GET_PROXY_SIG);

		// obtain the proxy and keep it in the result slot
		CodeGenerator.pushInteger(m_genericSchema ? 1 : 0, byteCodeOutputStream, constantPool);
		byteCodeOutputStream.invokeStatic(methodIndex);
		// Until the call in render() replaces it, the result slot holds the proxy. It also serves
		// as the method's final argument.
		CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

		// attach the function name
		CodeGenerator.aLoad(byteCodeOutputStream, m_nameIndex);
		CodeGenerator.pushConstant(constantPool.addString(m_name.toString()), byteCodeOutputStream);
		byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_ATTACH, compilerCache));
		return byteCodeOutputStream;
	}

	/**
	 * Render code that calls the implementing method
	 * @param compilerCache The compile time cache
	 * @param byteCodeOutputStream Where to put the code
	 * @return byteCodeOutputStream The same byteCodeOutputStream that was passed as a parameter
	 */
	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// The order here is fixed: the locals are reserved, then preamble() is registered, then
		// the call code is emitted.
		assert (compilerCache != null): "CustomCall::render(): compilerCache is null.";
		assert (byteCodeOutputStream != null): "CustomCall::render(): byteCodeOutputStream is null.";

		// reserve the locals used by this step
		m_resultIndex = compilerCache.useFreeLocalIndex();
		m_valueIndex = compilerCache.useFreeLocalIndex();
		m_nameIndex = compilerCache.getLocalInstance(48, true);
		ConstantPool pool = compilerCache.getConstantPool();
		assert (pool
			!= null) : "CustomCall::render(): pool is null.";

		// The implementor class goes into the constant pool so the static method reference can
		// resolve against it.
		short implementorClassIndex = pool.addClass(CodeGenerator.internalizeClassName(m_implementor));
		// have the preamble of this step generated
		compilerCache.addInitializer(this);

		// Look for the method. We must have one in order to match the method
		// with it's implementor.
		MethodDescriptor implementationMethodDescriptor = new MethodDescriptor();
		// Descriptor: (runtime, xs:string, Object[], output sequence) returning an output
		// sequence. Each implementation method must have exactly this signature or linking fails
		// at runtime.
		implementationMethodDescriptor.add(XQueryClassInstance.QUERY_RUNTIME_CLASSNAME);
		implementationMethodDescriptor.add(XQueryClassInstance.XS_STRING_CLASSNAME);
		// Dimension 1 makes this an Object[] parameter that carries all XQuery arguments.
		implementationMethodDescriptor.add(XQueryClassInstance.OBJECT_CLASSNAME, 1); // input
		// arguments
		implementationMethodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.OUTPUT_SEQUENCE]);
		
		// Add the method
		short implementationMethodIndex =
			pool.addMethodRef(
				implementorClassIndex,
				m_implementation,
				implementationMethodDescriptor.returns(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.OUTPUT_SEQUENCE]));

		// build Object[] of parameters
		// Create an Object[] to hold our method's parameters
		CodeGenerator.createObjectArray(byteCodeOutputStream, XQueryClassInstance.OBJECT_CLASSNAME, m_arguments.length, pool);
		// The array is kept in m_valueIndex because the argument values are already on the operand
		// stack beneath it.
		CodeGenerator.aStore(byteCodeOutputStream, m_valueIndex);
		// now store each item in the array
		for (int i = m_arguments.length - 1; i >= 0; i--) {
			// the array
			CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
			// reverse stack
			byteCodeOutputStream.write(95);
			// The argument values sit on the stack with the last argument on top, so the loop
			// counts down. Each pass does aload array, swap, push i, swap, aastore. This stores
			// the top value at index i. With three arguments, index 2 is filled first and index 0
			// last.
			CodeGenerator.pushInteger(i, byteCodeOutputStream, pool);
			byteCodeOutputStream.write(95);
			byteCodeOutputStream.write(83);
		}

		// Local 1 holds the query runtime, which is the first parameter of the implementing
		// method.
		CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
		CodeGenerator.aLoad(byteCodeOutputStream, m_nameIndex);
		// the argument list we just built
		CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
		// construct container for the results
		initialize(compilerCache, byteCodeOutputStream, !m_returnType.isNode() ? 1 : 0);
		// keep output on the stack for another push later
		CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
		// do the call
		byteCodeOutputStream.invokeStatic(implementationMethodIndex);

		// reset the arguments
		for (int i = 0; i < m_arguments.length; i++) {
			((Argument) m_arguments[i]).resetProvider(compilerCache, byteCodeOutputStream);
		}
		// A sequence result is consumed one item at a time: store it, mark the re-entry point,
		// then call next() on a dup of it on every pass.
		if (!isSingleton()) {
			CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
			setEntryPoint(byteCodeOutputStream, compilerCache);
			CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
			byteCodeOutputStream.write(89);
			// generate code to get next from the input sequence
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, compilerCache));
			// Without a terminus, the boolean from next() is left for the consumer to test.
			if (m_terminus != null) {
				// branch to the terminus if there's no current item
				byteCodeOutputStream.write(89);
				// 89 is dup and -103 is ifeq: copy the next() result and branch to the terminus
				// when it is false.
				byteCodeOutputStream.write(-103);
				m_terminus.takeControl(byteCodeOutputStream);
			}
		} else {
			// verify there is a next item in the result
			byteCodeOutputStream.write(89);
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, compilerCache));
			byteCodeOutputStream.write(87);
			byteCodeOutputStream.write(
				AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache));
			// make a copy of it for a later push
			byteCodeOutputStream.checkCast(pool.addClass(AbstractPhysicalStep.CLASS_NAMES[getType()]));
			// The slot that held the Object[] of arguments now caches the cast value that push()
			// reloads.
			CodeGenerator.aStore(byteCodeOutputStream, m_valueIndex);
			setEntryPoint(byteCodeOutputStream, compilerCache);
			CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
		}

		return byteCodeOutputStream;
	}

	/**
	 * Render code that ends the result sequence
	 * @param compilerCache The compile time cache
	 * @param byteCodeOutputStream Where to put the code
	 */
	public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// Closes the result sequence held in m_resultIndex.
		CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
		byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_END, compilerCache));
	}

	/**
	 * Get stack contribution of this operation
	 * @return The amount of stack required to execute
	 */
	public short getStackUsage() {
		// Fixed peak depth for the call setup.
		return 4;
	}

	/**
	 * Get net stack contribution of this operation
	 * @return The net amount of stack required to execute
	 */
	public short getStackNetUsage() {
		// The argument values are consumed from the stack. A singleton leaves 1 slot and a
		// sequence leaves 2, so three arguments give 1 - 3 = -2 for a singleton.
		return (short) ((isSingleton() ? 1 : 2) - m_arguments.length);
	}

	/**
	 * Push current item onto the stack
	 * @param compilerCache The compile time cache
	 * @param byteCodeOutputStream Where to put the code
	 * @see Provider#push
	 */
	public final void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// A singleton pushes the cached cast value, while a sequence pushes the result sequence
		// and then iconst_1.
		if (isSingleton()) {
			assert (m_valueIndex > 0): "CustomCall::push(): m_valueIndex is not initialized.";
			CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
		} else {
			assert (m_resultIndex > 0): "CustomCall::push(): m_resultIndex is not initialized.";
			CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
			byteCodeOutputStream.write(4);
		}
	}

	/**
	 * Reset the Provider Required when doing Cartesian products Not enabled
	 * for all providers.
	 * @param compilerCache The compile time cache  
	 * @param byteCodeOutputStream Where to put the code
	 */
	public final void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// Only a reset that the superclass marks as required also resets the result sequence.
		assert (m_resultIndex > 0): "CustomCall::reset(): m_resultIndex is not initialized.";
		super.resetProvider(compilerCache, byteCodeOutputStream);
		if (m_isResetRequired) {
			CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_RESET, compilerCache));
		}
	}

	/**
	 * Render code to restart this step
	 * @param compilerCache The compile time cache
	 * @param byteCodeOutputStream Where to put the code
	 */
	public void restart(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// Restarts by resetting the result sequence, with no new call to the implementing method.
		CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
		byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_RESET, compilerCache));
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
