/*
 * Builds the class-file pieces for a compiled query class. initializeClass sets up the shared
 * constant pool, the compiler cache and a method table with the constructor in slot 0.
 * createMainMethod adds an "execute" method and passes it, with the execution plan, to translate.
 * initializeMethod emits the bytecode prologue: it zeroes the text, depth and status locals and
 * attaches an empty string to a cached local instance. getStaticInfo and getAttributes return the
 * header bytes and the source-file attribute. initializeClass must run before the other instance
 * methods, because they use the pool, cache and method array it sets.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Debug;

public class XQueryClassInstance extends ClassInstance {

	/**
	 * Slot numbers into m_cache.m_classInstanceData. initializeMethod stores the local-variable
	 * index of the depth counter at DEPTH_INDEX and of the text value at TEXT_INDEX.
	 */
	public static final int DEPTH_INDEX = 0;
	public static final int TEXT_INDEX = 1;

	/**
	 * Class objects loaded lazily by loadClass. Each field stays null until first needed, and the
	 * ternary at each use fills it once so later uses reuse the loaded class. Static initializers
	 * run in textual order, so the name constants below load these classes before the static block
	 * reads outputSequenceClass again.
	 */
	static Class xQueryClassInstanceClass;
	static Class tlExceptionClass;
	static Class queryProgramClass;
	static Class objectClass;
	static Class queryContextClass;
	static Class queryRuntimeClass;
	static Class dynamicContextClass;
	static Class inputSequenceClass;
	static Class outputSequenceClass;
	static Class proxiedIoSequenceClass;
	static Class xsStringClass;
	static Class traceOutputSequenceClass;

	/**
	 * Each constant resolves its class by name when XQueryClassInstance is initialized. A missing
	 * class makes loadClass throw NoClassDefFoundError, so class initialization fails rather than
	 * leaving a null name.
	 */
	public static final CharArrayReference QUERY_CONTEXT_CLASSNAME =
											CodeGenerator.internalizeClassName(queryContextClass == null ? (queryContextClass =
																			loadClass("com.drabenix.xquery.QueryContext")) : queryContextClass);
	public static final CharArrayReference QUERY_RUNTIME_CLASSNAME =
											CodeGenerator.internalizeClassName(queryRuntimeClass == null ? (queryRuntimeClass =
																			loadClass("com.drabenix.xquery.QueryRuntime")) : queryRuntimeClass);
	public static final CharArrayReference DYNAMIC_CONTEXT_CLASSNAME =
											CodeGenerator.internalizeClassName(dynamicContextClass== null ? (dynamicContextClass =
																			loadClass("com.drabenix.xquery.dynamic.DynamicContext")) : dynamicContextClass);

	public static final CharArrayReference INPUT_SEQUENCE_INTERFACENAME =
												CodeGenerator.internalizeClassName(inputSequenceClass == null ? (inputSequenceClass =
																					loadClass("com.drabenix.xquery.io.InputSequence")) : inputSequenceClass);
	public static final CharArrayReference OUTPUT_SEQUENCE_INTERFACENAME =
												CodeGenerator.internalizeClassName(outputSequenceClass == null ? (outputSequenceClass =
																					loadClass("com.drabenix.xml.io.OutputSequence")) : outputSequenceClass);
	public static final CharArrayReference PROXIED_IO_SEQUENCE_CLASSNAME =
												CodeGenerator.internalizeClassName(proxiedIoSequenceClass == null ? (proxiedIoSequenceClass =
																					loadClass("com.drabenix.xquery.io.ProxiedIOSequence")) : proxiedIoSequenceClass);
	public static final CharArrayReference XS_STRING_CLASSNAME =
												CodeGenerator.internalizeClassName(xsStringClass == null ? (xsStringClass =
																					loadClass("com.drabenix.xml.types.XSString")) : xsStringClass);

	public static final CharArrayReference OBJECT_CLASSNAME =
												CodeGenerator.internalizeClassName(objectClass == null ? (objectClass =
																					loadClass("java.lang.Object")) : objectClass);
	/**
	 * Passed as the class index of the constructor method reference that initializeClass adds to
	 * the pool.
	 */
	public static final short OBJECT_INDEX = 10;

	public XQueryClassInstance(CharArrayReference p_id, int p_flags) {

		super(p_id, p_flags);

	}

	/**
	 * Registers the "execute" method with the DESCRIPTOR signature in the next free slot of
	 * m_methods, then generates its body from p_plan via translate. initializeClass must run
	 * first: it sets m_constants and m_methods and puts the constructor in slot 0. The p_count
	 * passed there must therefore count the constructor as well as this method, or the assert
	 * fails.
	 */
	public void createMainMethod(short p_flags,
								 ExecutionPlan p_plan) throws TLException {
		short nameIndex = m_constants.addUTF8String(MAIN);
		short descriptorIndex = m_constants.addUTF8String(DESCRIPTOR);
		MethodReference ref = new MethodReference(p_flags,
												  nameIndex,
												  descriptorIndex,
												  (short)3);

		assert m_methodCount < m_methods.length : "Too many methods (did you count the constructor?)";

		m_methods[m_methodCount++] = ref;
		// The reference is stored and counted before translation, so it is already in the method
		// table even if translate throws TLException.
		translate(ref, p_plan);

	}

	/**
	 * Prepares the shared state for generating this class. It builds a compiler cache over p_pool
	 * and a two-slot instance-data array that initializeMethod fills later. It then adds the pool
	 * entries every query class needs and creates a method table of p_count slots with p_init as
	 * the constructor at index 0.
	 */
	public void initializeClass(int p_count,
								ConstantPool p_pool,
								MethodReference p_init) {
		// We use 0 for a depth, 1 for text and store values there.
		m_cache=
			new CompilerCache(AbstractPhysicalStep.REUSABLE_CLASS_COUNT,
							  p_pool,
							  AbstractPhysicalStep.CONSTANTS_COUNT);
			
		m_cache.m_classInstanceData = new int[2];

		// Adds the no-argument constructor reference on OBJECT_INDEX, then class entries for
		// Object, TLException and QueryProgram. All of these go in before any method is generated.
		p_pool.addMethodRef(OBJECT_INDEX, ByteCode.INIT, ByteCode.EMPTY_SIGNATURE);
		p_pool.addClass(OBJECT_CLASSNAME);
		p_pool.addClass(CodeGenerator.internalizeClassName(tlExceptionClass == null ? (tlExceptionClass =
																					   loadClass("com.drabenix.error.TLException")) : tlExceptionClass));
		p_pool.addClass(CodeGenerator.internalizeClassName(queryProgramClass == null ? (queryProgramClass =
                                                                                        loadClass("com.drabenix.xquery.dynamic.QueryProgram")) : queryProgramClass));

		m_constants = p_pool;

		m_methods = new MethodReference[p_count];
		m_methods[0] = p_init;
		// Starts at one because slot 0 holds the constructor; createMainMethod appends after it.
		m_methodCount = 1;

		if (Debug.DEBUG) {
			Debug.getInstance(p_pool);
		}

	}

	/**
	 * Returns the same shared array on every call, so callers must not write into it.
	 */
	public byte[] getStaticInfo() {
		return STATIC_CLASS_BYTES[0];
	}

	/**
	 * Builds the class's attribute table with one source-file attribute: count 1, the attribute
	 * name index, length 2, then the index of "<short name>.java". The short name is the part of
	 * m_name after the last '/'. For "a/b/Query7", prev moves to 2 and then 4, indexOf returns -1,
	 * and the result is "Query7.java". A name without '/' is used whole.
	 */
	public byte[] getAttributes() {
		int index = m_constants.addUTF8String(CodeGenerator.SOURCE_FILE);
		CharSequence shortName = null;
		int dex = m_name.indexOf('/');

		if (dex == -1) {
			shortName = m_name;
		} else {
			int prev = 0;

			while (dex != -1) {
				prev = dex + 1;
				dex = m_name.indexOf('/', prev);
			}

			shortName = m_name.getSubSequence(prev, m_name.length());
		}

		short fileDex = m_constants.addUTF8String(new StringBuffer().append(shortName).append(".java").toString());
		// In the class-file layout these fields take 2 + 2 + 4 + 2 bytes, 10 in total, which
		// matches the initial size.
		ByteCodeOutputStream output = new ByteCodeOutputStream(10);
		output.appendShort(1);
		output.appendShort(index);
		output.appendInteger(2);
		output.appendShort(fileDex);

		return output.toByteArray();
	}

	/**
	 * Emits the start of a method body into p_output and returns it. It reserves two local slots
	 * and records them in the instance data, then sets those locals and the cache's status flag to
	 * 0. It then calls attach with the empty string on a cached local instance and registers that
	 * local as the cache's empty string. Needs initializeClass first, since it uses m_cache.
	 */
	public ByteCodeOutputStream initializeMethod(ByteCodeOutputStream p_output) {

		short textDex = m_cache.useFreeLocalIndex();
		m_cache.m_classInstanceData[TEXT_INDEX] = textDex;

		short depthDex = m_cache.useFreeLocalIndex();
		m_cache.m_classInstanceData[DEPTH_INDEX] = depthDex;

		// Both the text and the depth locals start at zero.
		p_output.write(3);	// iconst_0
		// dup leaves a second 0 on the stack, so one iconst_0 feeds both stores below.
		p_output.write(89);	// dup
		
		CodeGenerator.iStore(p_output,textDex);		
		CodeGenerator.iStore(p_output,depthDex);
		// A fresh 0 for the status flag, because the two stores above consumed both copies of the
		// first.
		p_output.write(3);	// iconst_0
		
		CodeGenerator.iStore(p_output, m_cache.getStatusFlag());
		ConstantPool pool = getConstantPool();

		// We want to create an instance of String from the empty
		// string in the constant pool.
		short tempDex = pool.addString("");
		short emptyDex = m_cache.getLocalInstance(48, true);
		short classDex = pool.addClass(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
		// Declared as an interface method reference, so the call below must be emitted as
		// invokeinterface.
		short methodDex = pool.addInterfaceMethodRef(classDex, "attach", "(Ljava/lang/String;)V");

		CodeGenerator.aLoad(p_output, emptyDex);
		CodeGenerator.pushConstant(tempDex, p_output);

		// Attach it the string
		p_output.write(-71);	// invokeinterface
		p_output.appendShort(methodDex);
		// invokeinterface takes a count byte followed by a zero byte. The count 2 covers the
		// receiver and the String argument, and 2 << 8 puts it in the high byte so the short
		// writes 2 and then 0.
		p_output.appendShort((short)(2 << 8)); // argument count 2, then 0

		m_cache.setEmptyString(emptyDex);

		return p_output;
	}

	// Class header after the constant pool: access flags, this class,
	// super class, one interface, no fields.
	private static final byte[][] STATIC_CLASS_BYTES = new byte[][] {
		new byte[] {
			0,
			49,	// access flags
			0,
			2,
			0,
			10,
			0,
			1,
			0,
			14,
			0,
			0
		},
		new byte[] {
			0,
			0
		}
	};

    /**
     * Name of the generated main method, added to the pool in createMainMethod.
     */
    private static final CharString MAIN = new CharString("execute");
	
	/**
	 * Set once in the static block below; createMainMethod adds it to the pool as the main
	 * method's descriptor.
	 */
	public static CharArrayReference DESCRIPTOR;

    /**
     * Resolves a class by name and rethrows ClassNotFoundException as NoClassDefFoundError. Being
     * an Error, it leaves the static initializers unwrapped.
     */
    static Class loadClass(String name) {
        
		try {
		
			return Class.forName(name);
			
		} catch (ClassNotFoundException cnfe) {

			throw new NoClassDefFoundError(cnfe.getMessage());
			
		}
		
	}

	static {
		// Builds the main method's descriptor: parameters DynamicContext, OutputSequence and
		// TraceOutputSequence in that order, returning void ('V'). outputSequenceClass is already
		// set by OUTPUT_SEQUENCE_INTERFACENAME, so the ternary reuses it.
		MethodDescriptor id = new MethodDescriptor();

		id.add(XQueryClassInstance.DYNAMIC_CONTEXT_CLASSNAME);
		id.add(CodeGenerator.internalizeClassName(outputSequenceClass == null ? (outputSequenceClass =
																				 loadClass("com.drabenix.xml.io.OutputSequence")) : outputSequenceClass));
		id.add(CodeGenerator.internalizeClassName(traceOutputSequenceClass == null ? (traceOutputSequenceClass =
																					  loadClass("com.drabenix.xquery.io.TraceOutputSequence")) : traceOutputSequenceClass));

		DESCRIPTOR = id.returns('V');

	}

}
