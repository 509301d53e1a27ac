/*
 * Generates JVM bytecode that converts values between the engine's typed XML representation and
 * plain Java objects, for one sequence type fixed at construction. A single value becomes a Java
 * object through a static convertObject call on input. On output, the Java value is attached to a
 * typed-value local. A sequence goes through an adapter object kept in a local slot and bound to
 * the value on the stack. The render methods choose the local slots stored in m_workIndex and
 * m_typeIndex, and the preamble, reference and cleanup methods read those slots, so render code
 * must be generated first. Two static tables indexed by basic type give the Java descriptor and
 * the typed-value class for each direction.
 */
package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/** Manages the conversion between internal representations of XML values (as implemented
  * in the types package) and their external representation as native Java types.
  *
  */
public class ObjectArgumentConverter extends AbstractArgumentConverter  {
/** Construct an argument converter for a particular sequence type.
  * @param sequenceType the type to be converted
  */
	public ObjectArgumentConverter(SequenceType sequenceType, Provider argument, boolean isInputConversion)	{
		super(sequenceType,argument,isInputConversion);
		// Kept because both conversion tables, getInputDispatch and getLocalInstance are all
		// indexed by this basic type.
		m_basicType=sequenceType.getBasicType();
		// Only non-single types ask the argument provider for RESET support; single values skip
		// this request.
		if (!m_sequenceType.isSingle()) argument.require(Provider.RESET);
	}
/** Get the conversion operation's stack usage.
	* In this case, there isn't any.
	* @return the stack usage (0)
	*/
	public short getStackUsage()	{
		return 0;
	}
	/**
	 * Basic type index into CONVERSION_TABLE, REVERSE_CONVERSION_TABLE and
	 * AbstractPhysicalStep.CLASS_NAMES.
	 */
	private final int m_basicType;
	/**
	 * Local slot of the working object: the InputSequenceIterator for input sequences, the
	 * IteratorInputSequence for output sequences, or the typed-value instance for single outputs;
	 * set only by inputRender or outputRender.
	 */
	private short m_workIndex;
	/**
	 * Local slot of the typed-value instance passed to the IteratorInputSequence constructor; set
	 * only by outputRender for sequences.
	 */
	private short m_typeIndex;
	private static final String ATTACH_NAME="attach";
	private static final String BIND_NAME="bind";
	private static final String CONVERT_NAME="convertObject";
/** Generate an instruction sequence to push a reference to this object representation.
  * @param compilerCache the currently active compiler cache
  * @param byteCodeOutputStream the current byte code stream
  */
	public final void reference(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream){
		// Pushes whatever the last render stored in m_workIndex, so it gives a meaningful
		// reference only after a render method has assigned that slot.
		CodeGenerator.aLoad(byteCodeOutputStream,m_workIndex);
	}
/** Get the object-model class of the representation implemented by this argument converter.
	* @return the class descriptor for this argument.
	*/
	public final CharArrayReference getDescriptor()	{
		// A single value uses the per-type Java class, so basic type 17 gives the BigDecimal name.
		// Every sequence is exposed as java.util.Iterator whatever its basic type. Slots the
		// static block never fills (0, 5 to 9, 34, 56) give null.
		return m_sequenceType.isSingle()?CONVERSION_TABLE[m_basicType]:ITERATOR;
	}
/** Obtain the extent of this value type's descriptor.
  * @return the number of '[' characters to add before the descriptor
  */
  public final int getReturnDimension()	{
		switch(m_sequenceType.getBasicType())	{
			case 11:
			case 20:
			case 28:
			case 31:
			// Only these five types can take an array level: 11 and 28 map to "B", and 20, 31 and
			// 40 map to the Java string class. A type that may be multiple gets 0, otherwise 1, so
			// a single value of type 11 is described as an array built from "B" with one '['.
			case 40: return m_sequenceType.mayBeMultiple()?0:1;
			default: return 0;
		}
	}
/** Generate the preamble instructions for an input conversion.
  * @param compilerCache the current compiler cache
  * @param byteCodeOutputStream the output stream
  */
	protected void inputPreamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)	{
		// Reads m_workIndex, which only inputRender assigns, so this must be emitted after the
		// render step; single values need no preamble.
		if (!m_sequenceType.isSingle())	{
			ConstantPool constantPool=compilerCache.getConstantPool();
			short classId=constantPool.addClass(INPUT_SEQUENCE_ITERATOR);
			short methodRef=constantPool.addMethodRef(classId,ByteCode.INIT,"()V");
			// -69 is the signed byte for the JVM new opcode (0xBB) and 89 is dup. One copy is
			// consumed by the no-argument constructor and the other is stored in m_workIndex.
			byteCodeOutputStream.write(-69);
			byteCodeOutputStream.appendShort(classId);
			byteCodeOutputStream.write(89);
			byteCodeOutputStream.invokeSpecial(methodRef);
			CodeGenerator.aStore(byteCodeOutputStream,m_workIndex);
		}
	}
/** Generate an instruction sequence that maps from this object-model representation to an input sequence representation.
  * @param compilerCache the currently active compiler cache
  * @param byteCodeOutputStream the current byte code stream
  */
	protected void inputRender(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)	{
		ConstantPool constantPool=compilerCache.getConstantPool();
		if (m_sequenceType.isSingle())	{
			short classId=constantPool.addClass(CONVERSION_HELPER);
			MethodDescriptor descriptor=new MethodDescriptor();
			// The signature takes the typed-value class from getInputDispatch and returns the
			// getDescriptor type. For basic type 17 it takes CLASS_NAMES[17] and returns
			// BigDecimal, replacing the typed value on the stack with the Java object.
			descriptor.add(getInputDispatch());
			CharArrayReference signature=descriptor.returns(getDescriptor(),getReturnDimension());
			short methodRef=constantPool.addMethodRef(classId,CONVERT_NAME,signature);
			byteCodeOutputStream.invokeStatic(methodRef);
		}	else	{
			// A fresh slot holds the iterator, and the converter is registered with the cache only
			// after the slot number is known.
			m_workIndex=compilerCache.useFreeLocalIndex();
			compilerCache.addInitializer(this);
			short classId=constantPool.addClass(INPUT_SEQUENCE_ITERATOR);
			short methodRef=constantPool.addMethodRef(classId,BIND_NAME,ITERATOR_BIND_DESCRIPTOR);
			CodeGenerator.aLoad(byteCodeOutputStream,m_workIndex);
			// With the bound value V on top, aload leaves V, it. dup_x1 (90) gives it, V, it, and
			// swap (95) gives it, it, V. bind then consumes the last two, leaving the iterator as
			// the converted result.
			byteCodeOutputStream.write(90);
			byteCodeOutputStream.write(95);
			byteCodeOutputStream.invokeVirtual(methodRef);
		}
	}
/** Generate the preamble instructions for an output conversion.
  * @param compilerCache the currently active compiler cache
  * @param byteCodeOutputStream the current byte code stream
  */
	protected void outputPreamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)	{
		// Uses both m_workIndex and m_typeIndex, which only outputRender assigns for sequences.
		if (!m_sequenceType.isSingle())	{
			ConstantPool constantPool=compilerCache.getConstantPool();
			short classId=constantPool.addClass(ITERATOR_INPUT_SEQUENCE);
			short methodRef=constantPool.addMethodRef(classId,ByteCode.INIT,IIS_CONSTRUCTOR);
			// new (0xBB, written as -69) and dup, then the typed-value local and iconst_0 (3,
			// meaning false) supply the constructor's two arguments. The surviving reference goes
			// to m_workIndex.
			byteCodeOutputStream.write(-69);
			byteCodeOutputStream.appendShort(classId);
			byteCodeOutputStream.write(89);
			CodeGenerator.aLoad(byteCodeOutputStream,m_typeIndex);
			byteCodeOutputStream.write(3);
			byteCodeOutputStream.invokeSpecial(methodRef);
			CodeGenerator.aStore(byteCodeOutputStream,m_workIndex);
		}
	}
/** Generate an instruction sequence that maps from this output result representation to an object-model representation.
  * @param compilerCache the currently active compiler cache
  * @param byteCodeOutputStream the current byte code stream
  */
	protected void outputRender(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)	{
		if (m_sequenceType.isSingle())	{
			// The cache supplies a typed-value local for this basic type, and the Java value on
			// the stack is attached to it; that instance is left on the stack.
			m_workIndex=compilerCache.getLocalInstance(m_basicType,true);
			convertToTypedValue(m_workIndex,compilerCache,byteCodeOutputStream);
		}	else	{
			// m_workIndex will hold the IteratorInputSequence that outputPreamble builds, and
			// m_typeIndex will hold the typed-value instance that the constructor receives.
			m_workIndex=compilerCache.useFreeLocalIndex();
			m_typeIndex=compilerCache.getLocalInstance(m_basicType,true);
			// Same dup_x1/swap shuffle as inputRender: the Iterator on the stack is bound into the
			// sequence object, and the sequence object stays on the stack as the result.
			CodeGenerator.aLoad(byteCodeOutputStream,m_workIndex);
			byteCodeOutputStream.write(90);
			byteCodeOutputStream.write(95);
			ConstantPool constantPool=compilerCache.getConstantPool();
			short classId=constantPool.addClass(ITERATOR_INPUT_SEQUENCE);
			short methodId=constantPool.addMethodRef(classId,BIND_NAME,SEQUENCE_BIND_DESCRIPTOR);
			byteCodeOutputStream.invokeVirtual(methodId);
		}
	}
/** Generate an instruction sequence to clean up after an input conversion.
  * @param compilerCache the currently active compiler cache
  * @param byteCodeOutputStream the current byte code stream
  */
	protected void inputCleanup(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)	{
	}
/** Generate an instruction sequence to clean up after an output conversion.
  * @param compilerCache the currently active compiler cache
  * @param byteCodeOutputStream the current byte code stream
  */
	protected void outputCleanup(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)	{
		// Only the sequence case has work to finish. It loads the adapter from m_workIndex and
		// writes the byte that useMethod returns for INPUT_END.
		if(!m_sequenceType.isSingle())	{
			CodeGenerator.aLoad(byteCodeOutputStream,m_workIndex);
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_END,compilerCache));
		}
	}
/** Attach the value on the stack to the typed-value instance held in a local variable.
  */
	private void convertToTypedValue(short localVariable, CompilerCache compilerCache,ByteCodeOutputStream byteCodeOutputStream)	{
		ConstantPool constantPool=compilerCache.getConstantPool();
		MethodDescriptor methodDescriptor=new MethodDescriptor();
		// The attach parameter uses the same descriptor and dimension as getDescriptor and
		// getReturnDimension. For basic type 18, attach is called on CLASS_NAMES[18] with a Double
		// and returns void.
		methodDescriptor.add(getDescriptor(),getReturnDimension());
		short classId=constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[m_basicType]);
		short methodId=constantPool.addMethodRef(classId,ATTACH_NAME,methodDescriptor.returns('V'));
		CodeGenerator.aLoad(byteCodeOutputStream,localVariable);
		// Stack goes from value, inst to inst, value, inst (dup_x1) and then to inst, inst, value
		// (swap). attach consumes two entries, so the typed-value instance remains as the result.
		byteCodeOutputStream.write(90);
		byteCodeOutputStream.write(95);
		byteCodeOutputStream.invokeVirtual(methodId);
	}

/** Return the class descriptor for the "from object" runtime conversion.
	* @return a CharArray constant representing the class that does the conversion
	*/
	final public CharArrayReference getInputDispatch()	{
			// Slots the static block never sets give null. Most types map to their own CLASS_NAMES
			// entry or to the generic TYPED_VALUE class, while 20, 31 and 40 map to XSList.
			return REVERSE_CONVERSION_TABLE[m_basicType];
		}

	private static final CharArrayReference CONVERSION_HELPER=CodeGenerator.internalizeClassName(com.drabenix.xquery.java.ConversionHelper.class);

	private static final  CharArrayReference INPUT_SEQUENCE_ITERATOR=CodeGenerator.internalizeClassName(com.drabenix.xquery.java.InputSequenceIterator.class);
	/**
	 * Descriptor for IteratorInputSequence.bind, whose emitted call passes one Iterator.
	 */
	private static final CharArrayReference SEQUENCE_BIND_DESCRIPTOR;
	private static final CharArrayReference ITERATOR_INPUT_SEQUENCE=CodeGenerator.internalizeClassName(com.drabenix.xquery.java.IteratorInputSequence.class);
	/**
	 * Descriptor for InputSequenceIterator.bind, whose emitted call passes one InputSequence.
	 */
	private static final CharArrayReference ITERATOR_BIND_DESCRIPTOR;
	/**
	 * Descriptor for the IteratorInputSequence constructor, whose emitted call passes a typed
	 * value followed by false.
	 */
	private static final CharArrayReference IIS_CONSTRUCTOR;

	private static final CharArrayReference ITERATOR=CodeGenerator.internalizeClassName(java.util.Iterator.class);
	/**
	 * Indexed by basic type and sized from DataTypes.NAMES, so that array needs more than 58
	 * entries or the static block fails on its highest index.
	 */
	protected static final CharArrayReference[] CONVERSION_TABLE=new CharArrayReference[DataTypes.NAMES.length];
	protected static final CharArrayReference[] REVERSE_CONVERSION_TABLE=new CharArrayReference[DataTypes.NAMES.length];
	static	{
		// One builder is reused for all three descriptors, adding an Iterator, then an
		// InputSequence, then a typed value and a boolean. The emitted code pushes exactly these
		// arguments for the two bind calls and the constructor.
		MethodDescriptor methodDescriptor=new MethodDescriptor();
		methodDescriptor.add(CodeGenerator.internalizeClassName(java.util.Iterator.class));
		SEQUENCE_BIND_DESCRIPTOR=methodDescriptor.returns('V');
		methodDescriptor.add(CodeGenerator.internalizeClassName(com.drabenix.xquery.io.InputSequence.class));
		ITERATOR_BIND_DESCRIPTOR=methodDescriptor.returns('V');
		methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
		methodDescriptor.add('Z');
		IIS_CONSTRUCTOR=methodDescriptor.returns('V');
		// Forward table: the Java class each single basic type is converted to, with the string
		// class used for many textual types.
		CONVERSION_TABLE[1]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[2]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[3]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[4]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[10]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[11]=new CharString("B");
		CONVERSION_TABLE[12]=CodeGenerator.internalizeClassName(java.lang.Boolean.class);
		CONVERSION_TABLE[13]=CodeGenerator.internalizeClassName(java.lang.Byte.class);
		CONVERSION_TABLE[14]=CodeGenerator.internalizeClassName(java.util.Calendar.class);
		// Aliased slots copy an earlier entry, so each must stay after the slot it reads; moving
		// one above its source would copy null.
		CONVERSION_TABLE[15]=CONVERSION_TABLE[14];
		CONVERSION_TABLE[16]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[17]=CodeGenerator.internalizeClassName(java.math.BigDecimal.class);
		CONVERSION_TABLE[18]=CodeGenerator.internalizeClassName(java.lang.Double.class);
		CONVERSION_TABLE[19]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[20]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[21]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[22]=CodeGenerator.internalizeClassName(java.lang.Float.class);
		CONVERSION_TABLE[23]=CONVERSION_TABLE[15];
		CONVERSION_TABLE[24]=CONVERSION_TABLE[15];
		CONVERSION_TABLE[25]=CONVERSION_TABLE[15];
		CONVERSION_TABLE[26]=CONVERSION_TABLE[15];
		CONVERSION_TABLE[27]=CONVERSION_TABLE[15];
		// 28 shares the "B" entry of 11, which is why getReturnDimension treats both alike.
		CONVERSION_TABLE[28]=CONVERSION_TABLE[11];
		CONVERSION_TABLE[29]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[30]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		// 31 and 40 share the string entry of 20, matching the array-capable group in
		// getReturnDimension.
		CONVERSION_TABLE[31]=CONVERSION_TABLE[20];
		CONVERSION_TABLE[32]=CodeGenerator.internalizeClassName(java.lang.Integer.class);
		CONVERSION_TABLE[33]=CodeGenerator.internalizeClassName(java.math.BigInteger.class);
		CONVERSION_TABLE[35]=CodeGenerator.internalizeClassName(java.lang.Long.class);
		CONVERSION_TABLE[36]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[37]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[38]=CONVERSION_TABLE[33];
		CONVERSION_TABLE[39]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[40]=CONVERSION_TABLE[20];
		CONVERSION_TABLE[41]=CONVERSION_TABLE[33];
		CONVERSION_TABLE[42]=CONVERSION_TABLE[33];
		CONVERSION_TABLE[43]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[44]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[45]=CONVERSION_TABLE[33];
		CONVERSION_TABLE[46]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[47]=CodeGenerator.internalizeClassName(java.lang.Short.class);
		CONVERSION_TABLE[48]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[49]=CONVERSION_TABLE[15];
		CONVERSION_TABLE[50]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[51]=CodeGenerator.internalizeClassName(java.lang.Short.class);
		CONVERSION_TABLE[52]=CodeGenerator.internalizeClassName(java.lang.Long.class);
		CONVERSION_TABLE[53]=CodeGenerator.internalizeClassName(java.math.BigInteger.class);
		CONVERSION_TABLE[54]=CodeGenerator.internalizeClassName(java.lang.Integer.class);
		CONVERSION_TABLE[55]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[57]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];
		CONVERSION_TABLE[58]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING];

		// Reverse table: the typed-value class that convertObject accepts for each single type.
		// Types whose forward entry is the Java string class take the generic TYPED_VALUE class,
		// except 20, 31 and 40.
		REVERSE_CONVERSION_TABLE[1]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[2]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[3]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[4]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[10]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[11]=AbstractPhysicalStep.CLASS_NAMES[11];
		REVERSE_CONVERSION_TABLE[12]=AbstractPhysicalStep.CLASS_NAMES[12];
		REVERSE_CONVERSION_TABLE[13]=AbstractPhysicalStep.CLASS_NAMES[13];
		REVERSE_CONVERSION_TABLE[14]=AbstractPhysicalStep.CLASS_NAMES[14];
		REVERSE_CONVERSION_TABLE[15]=AbstractPhysicalStep.CLASS_NAMES[15];
		REVERSE_CONVERSION_TABLE[16]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[17]=AbstractPhysicalStep.CLASS_NAMES[17];
		REVERSE_CONVERSION_TABLE[18]=AbstractPhysicalStep.CLASS_NAMES[18];
		REVERSE_CONVERSION_TABLE[19]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		// 20, 31 and 40 accept XSList here, while their forward descriptor is the string class,
		// which getReturnDimension can turn into an array.
		REVERSE_CONVERSION_TABLE[20]=CodeGenerator.internalizeClassName(com.drabenix.xml.types.XSList.class);
		REVERSE_CONVERSION_TABLE[21]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[22]=AbstractPhysicalStep.CLASS_NAMES[22];
		REVERSE_CONVERSION_TABLE[23]=AbstractPhysicalStep.CLASS_NAMES[23];
		REVERSE_CONVERSION_TABLE[24]=AbstractPhysicalStep.CLASS_NAMES[24];
		REVERSE_CONVERSION_TABLE[25]=AbstractPhysicalStep.CLASS_NAMES[25];
		REVERSE_CONVERSION_TABLE[26]=AbstractPhysicalStep.CLASS_NAMES[26];
		REVERSE_CONVERSION_TABLE[27]=AbstractPhysicalStep.CLASS_NAMES[27];
		REVERSE_CONVERSION_TABLE[28]=AbstractPhysicalStep.CLASS_NAMES[28];
		REVERSE_CONVERSION_TABLE[29]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[30]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[31]=REVERSE_CONVERSION_TABLE[20];
		REVERSE_CONVERSION_TABLE[32]=AbstractPhysicalStep.CLASS_NAMES[32];
		REVERSE_CONVERSION_TABLE[33]=AbstractPhysicalStep.CLASS_NAMES[33];
		REVERSE_CONVERSION_TABLE[35]=AbstractPhysicalStep.CLASS_NAMES[35];
		REVERSE_CONVERSION_TABLE[36]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[37]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		// 38, 41, 42, 45 and 53 all accept CLASS_NAMES[33], mirroring their shared BigInteger
		// forward mapping.
		REVERSE_CONVERSION_TABLE[38]=AbstractPhysicalStep.CLASS_NAMES[33];
		REVERSE_CONVERSION_TABLE[39]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[40]=REVERSE_CONVERSION_TABLE[20];
		REVERSE_CONVERSION_TABLE[41]=AbstractPhysicalStep.CLASS_NAMES[33];
		REVERSE_CONVERSION_TABLE[42]=AbstractPhysicalStep.CLASS_NAMES[33];
		REVERSE_CONVERSION_TABLE[43]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[44]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[45]=AbstractPhysicalStep.CLASS_NAMES[33];
		REVERSE_CONVERSION_TABLE[46]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[47]=AbstractPhysicalStep.CLASS_NAMES[47];
		REVERSE_CONVERSION_TABLE[48]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[49]=AbstractPhysicalStep.CLASS_NAMES[49];
		REVERSE_CONVERSION_TABLE[50]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[51]=AbstractPhysicalStep.CLASS_NAMES[51];
		REVERSE_CONVERSION_TABLE[52]=AbstractPhysicalStep.CLASS_NAMES[52];
		REVERSE_CONVERSION_TABLE[53]=AbstractPhysicalStep.CLASS_NAMES[33];
		REVERSE_CONVERSION_TABLE[54]=AbstractPhysicalStep.CLASS_NAMES[54];
		REVERSE_CONVERSION_TABLE[55]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[57]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
		REVERSE_CONVERSION_TABLE[58]=AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE];
	}
}
