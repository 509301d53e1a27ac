package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A PrimitiveArgumentConverter is used to convert a byte code provider from or to a primitive type. In doing so, these
 * classes generally handle two cases:
 * <ol>
 * <li> A single provider. This occurs when the SequenceType cardinality is exactly one.</li>
 * <li> An iterated sequence. This occurs when the SequenceType cardinality is not exactly one.</li>
 * </ol>
 */

public class PrimitiveArgumentConverter extends AbstractArgumentConverter {
	/**
	 * Codes 12, 13, 18, 22, 32, 35 and 47 map to Java primitives; any other value is treated as a
	 * string or typed value in the switches below.
	 */
	private final int m_basicType; // the type index from the SequenceType.

	/**
	 * A reference to a local variable index used to store a proxy or typed value instance.
	 */
	private short m_workIndex;

	private static final String ATTACH_NAME = "attach";

	/**
	 * Create a converter based on the sequence type and the provider.
	 */
	public PrimitiveArgumentConverter(SequenceType sequenceType, Provider argument, boolean isInputConversion) {
		super(sequenceType, argument, isInputConversion);
		m_basicType = sequenceType.getBasicType();
	}

	/**
	 * This converter reports no extra operand stack use of its own.
	 */
	public short getStackUsage() {
		return 0;
	}

	public final void reference(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		CodeGenerator.aLoad(byteCodeOutputStream, m_workIndex);
	}

	public final CharArrayReference getDescriptor() {
		switch (m_basicType) {
		case 12: // boolean
			return BOOLEAN;
		case 13: // byte
			return BYTE;
		case TypedValue.XS_DOUBLE: // double
			return DOUBLE;
		case TypedValue.XS_FLOAT: // float
			return FLOAT;
		case 32: // int
			return INTEGER;
		case 35: // long
			return LONG;
		case 47: // short
			return SHORT;
		default:
			return AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		}
	}

	public final int getReturnDimension() {
		// A single value is passed as a scalar, and any other cardinality as a one-dimensional
		// array.
		return m_sequenceType.isSingle() ? 0 : 1;
	}

	protected void inputPreamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

		// nothing to do since we pass in the proxy.
	}

	protected void outputPreamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

		// if we have an multiple sequence, we need to pull in the array
		// on the stack and wrap it in an array proxy.
		if (!m_sequenceType.isSingle()) {
			ConstantPool constantPool = compilerCache.getConstantPool();

			// get proxy.
			byteCodeOutputStream.write(4); // iconst_1
			CodeGenerator.invokeStatic(DynamicUtility.CLASS_NAME, DynamicUtility.GET_PROXY_METHOD,
					DynamicUtility.GET_PROXY_SIG, byteCodeOutputStream, constantPool);

			// store local.
			CodeGenerator.aStore(byteCodeOutputStream, m_workIndex);
		}
	}

	protected void inputRender(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		ConstantPool constantPool = compilerCache.getConstantPool();

		// if we have a sequence, we will need to accumulate a sequence here. At this
		// time, we do not have per-primitive sequences so we are stuck here.
		if (m_sequenceType.isSingle()) {
			// Only the single cardinality is supported on input; the converter calls a static
			// convert method that takes the typed value and returns the primitive descriptor.
			short convHelp = constantPool.addClass(CONVERSION_HELPER); // "com/drabenix/xquery/java/ConversionHelper"

			MethodDescriptor methodDescriptor = new MethodDescriptor();
			methodDescriptor.add(getInputDispatch());

			CharArrayReference arrayReference = methodDescriptor.returns(getDescriptor());
			short statDisp = constantPool.addMethodRef(convHelp, CONVERT_NAME, arrayReference);
			byteCodeOutputStream.invokeStatic(statDisp);
		} else
			throw new UnsupportedOperationException("primitive*");

	}

	protected void outputRender(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

		// get the workspace space.
		if (m_sequenceType.isSingle()) {
			// The typed value local is looked up by basic type before conversion so
			// convertToTypedValue can load it as the attach target.
			m_workIndex = compilerCache.getLocalInstance(m_basicType, true);

			// if we are a single argument, we can just copy the value
			// to the attached local for the return class.
			convertToTypedValue(m_workIndex, compilerCache, byteCodeOutputStream);
		} else
		// if multiple, we need to set ourselves up to get things in the array
		{
			// The sequence local is claimed here, during rendering; reference, outputPreamble and
			// outputCleanup all read m_workIndex, so they are only valid after this call.
			m_workIndex = compilerCache.useFreeLocalIndex();

			// load sequence.
			CodeGenerator.aLoad(byteCodeOutputStream, m_workIndex);

			// restart sequence.
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_START,
					compilerCache));

			// get local index.
			short tempValue = compilerCache.getLocalInstance(m_basicType, true);

			// load array return sequence.
			byteCodeOutputStream.write(89); // dup

			// if null branch.
			byteCodeOutputStream.write(-58); // IFNULL
			int nullArray = byteCodeOutputStream.leap();
			// The counter starts at -1 because the loop increments before testing, so the first
			// element read is index 0.
			byteCodeOutputStream.write(2); // iconst_m1 -- index before the first element.

			// save position.
			int arrayEntryPoint = byteCodeOutputStream.size();

			// start loop.
			byteCodeOutputStream.write(4); // iconst_1

			// add to loop.
			byteCodeOutputStream.write(96); // iadd

			// duplicate original value and get array size.
			byteCodeOutputStream.write(92); // dup2.
			// After dup2 the stack is array, index, array, index; the swap puts the array on top
			// so arraylength reads it, leaving index then length for the compare.
			byteCodeOutputStream.write(95); // swap

			// and now the index.
			byteCodeOutputStream.write(-66); // arraylength

			// test loop.
			byteCodeOutputStream.write(-94); // IF_ICMPGE
			int doneIterating = byteCodeOutputStream.leap();

			// dup array
			byteCodeOutputStream.write(92); // dup2.
			// Stack here holds array and index; dup2 copies both so the load consumes the copies
			// and the loop keeps the originals.
			byteCodeOutputStream.write(getArrayExtractInstruction());
			convertToTypedValue(tempValue, compilerCache, byteCodeOutputStream);

			// push sequence.
			CodeGenerator.aLoad(byteCodeOutputStream, m_workIndex);
			byteCodeOutputStream.write(95); // swap
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_SIMPLE,
					compilerCache));

			byteCodeOutputStream.write(-89); // GOTO
			// output short offset.
			byteCodeOutputStream.appendShort(arrayEntryPoint - byteCodeOutputStream.size() + 1);

			// land on bottom.
			byteCodeOutputStream.land(doneIterating);
			// Loop exit leaves the array and index on the stack; this drops the index so both
			// exits reach the next pop with the array alone.
			byteCodeOutputStream.write(87); // pop

			// land on null array
			byteCodeOutputStream.land(nullArray);
			// Both paths arrive here with one array reference left, which is discarded before the
			// output sequence is completed.
			byteCodeOutputStream.write(87);

			// complete the output sequence.
			CodeGenerator.aLoad(byteCodeOutputStream, m_workIndex);
			byteCodeOutputStream.write(89); // dup
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUTPUT_COMPLETE,
					compilerCache));
		}
	}

	protected void inputCleanup(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

		// no input cleanup required.
	}

	protected void outputCleanup(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

		// if we need to wrap up sequences, we'll close the primitive here.
		if (!m_sequenceType.isSingle()) {
			CodeGenerator.aLoad(byteCodeOutputStream, m_workIndex);
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_END, compilerCache));
		}
	}

	/**
	 * This method converts from a Java primitive, usually picked off the stack, to a typed value.
	 * 
	 * This method is based on a private assumption! Users of this method should assume that a reference to the storage
	 * location of an initialized typed value is present on the stack, a value of the appropriate primitive type will be
	 * copied into the correct field of the instance, and the result will be a reference to this instance of the correct
	 * typed value.
	 */
	private void convertToTypedValue(short localVariable, CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		ConstantPool constantPool = compilerCache.getConstantPool();

		/*
		 * Once the value matching the primitive type is loaded onto the stack, we will invoke the attach method where
		 * there the primitive type is the argument type. Here we define our method descriptor for getting the correct
		 * attach method. The method must take as argument the primitive type in question.
		 */
		MethodDescriptor methodDescriptor = new MethodDescriptor();
		methodDescriptor.add(getDescriptor());

		// get the method.
		short typValue = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[m_basicType]);
		short method = constantPool.addMethodRef(typValue, ATTACH_NAME, methodDescriptor.returns('V'));

		// load em up for adding the parameter.
		CodeGenerator.aLoad(byteCodeOutputStream, localVariable);

		// according to the differing size of the primitive, we pick two or one,
		// but only worry about the top one.
		if (m_basicType == 35 || m_basicType == TypedValue.XS_DOUBLE) {
			// Two dup_x2 copies of the reference are placed under the wide value and the top copy
			// is popped, leaving reference, reference, value for the call and its result.
			byteCodeOutputStream.write(91); // dup_x2
			byteCodeOutputStream.write(91); // dup_x2
			byteCodeOutputStream.write(87); // pop
		} else {
			// For one-slot primitives, dup_x1 and swap leave reference, reference, value: one copy
			// is consumed by attach and one stays as the result.
			byteCodeOutputStream.write(90); // dup_x1
			byteCodeOutputStream.write(95); // swap
		}

		// NOTE - method assumes that the primitive value is a copy of the original
		// primitive value, not the original primitive value itself.
		byteCodeOutputStream.invokeVirtual(method);
	}

	/**
	 * Helper method to fetch the array load instruction for the primitive type.
	 * 
	 * @return - the array load opcode.
	 */
	public final byte getArrayExtractInstruction() {
		switch (m_basicType) {
		case 12: // boolean
			// Boolean arrays are read with the same byte array load instruction as byte arrays.
			return (byte) 0x33; // BALOAD
		case 13: // byte
			return (byte) 0x33; // BALOAD
		case TypedValue.XS_DOUBLE: // double
			return (byte) 0x31; // DALOAD
		case TypedValue.XS_FLOAT: // float
			return (byte) 0x30; // FALOAD
		case 32: // int
			return (byte) 0x2E; // IALOAD
		case 35: // long
			return (byte) 0x2F; // LALOAD
		case 47: // short
			return (byte) 0x35; // SALOAD
		default:
			return (byte) 0x32; // AALOAD
		}
	}

	/**
	 * Helper method to fetch the appropriate dispatch interface name.
	 * 
	 * @return - the typed value class.
	 */
	public final CharArrayReference getInputDispatch() {
		switch (m_basicType) {
		case 12:
			return AbstractPhysicalStep.CLASS_NAMES[12];
		case 13:
			return AbstractPhysicalStep.CLASS_NAMES[13];
		case TypedValue.XS_DOUBLE:
			return AbstractPhysicalStep.CLASS_NAMES[18];
		case TypedValue.XS_FLOAT:
			return AbstractPhysicalStep.CLASS_NAMES[22];
		case 32:
			return AbstractPhysicalStep.CLASS_NAMES[32];
		case 35:
			return AbstractPhysicalStep.CLASS_NAMES[35];
		case 47:
			return AbstractPhysicalStep.CLASS_NAMES[47];
		default:
			// Unrecognized types fall back to the general typed value class, just as getDescriptor
			// falls back to the string class.
			return AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		}
	}

	/**
	 * The helper class is looked up once and cached in conversionHelperClass.
	 */
	private static final CharArrayReference CONVERSION_HELPER = CodeGenerator
			.internalizeClassName(PrimitiveArgumentConverter.conversionHelperClass == null ? (PrimitiveArgumentConverter.conversionHelperClass =

			class$("com.drabenix.xquery.java.ConversionHelper")) : PrimitiveArgumentConverter.conversionHelperClass);

	/**
	 * The name of the conversion method in ConversionHelper.
	 */

	private final static String CONVERT_NAME = "convert";

	/**
	 * Primitive type descriptors.
	 */
	private static final CharArrayReference LONG;
	private static final CharArrayReference INTEGER;
	private static final CharArrayReference SHORT;
	private static final CharArrayReference BYTE;
	private static final CharArrayReference BOOLEAN;
	private static final CharArrayReference DOUBLE;
	private static final CharArrayReference FLOAT;
	static Class conversionHelperClass;

	// the descriptors share one character buffer.
	static {
		// Each descriptor is a one-character view into this shared buffer, so each slot must be
		// written before its sequence is created and never changed afterwards.
		char[] string = new char[7];
		string[0] = 'J';
		LONG = new CharArraySequence(string, 0, 1);
		string[1] = 'I';
		INTEGER = new CharArraySequence(string, 1, 1);
		string[2] = 'S';
		SHORT = new CharArraySequence(string, 2, 1);
		string[3] = 'B';
		BYTE = new CharArraySequence(string, 3, 1);
		string[4] = 'Z';
		BOOLEAN = new CharArraySequence(string, 4, 1);
		string[5] = 'D';
		DOUBLE = new CharArraySequence(string, 5, 1);
		string[6] = 'F';
		FLOAT = new CharArraySequence(string, 6, 1);
	}

	/**
	 * Class.forName failures are rethrown as NoClassDefFoundError, so a missing helper class shows
	 * up as a linkage error when this class is initialized.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
