/*
 * Generates bytecode that builds a BinaryRestriction for one comparison and passes it, with a
 * condition set, to the restrict method of a sequence. render(CompilerCache, ...) only registers
 * the step as an initializer; preambleImpl emits the code by loading and casting the sequence in
 * reference, pushing the condition set, building the restriction in buildPushObject and calling it
 * in doPush. The restriction gets the lexical form, the general flag, data type, operator and both
 * axes through its constructor, then each handle from the left and right included bit vectors. The
 * restrict method, its descriptor and the cast class come from overridable hooks, so subclasses
 * can redirect the call.
 */
package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Refinable;

/**
 * Restrict a sequence for a binary predicate with a scalar
 */
public class RestrictBinary
	extends AbstractPushable
{

// Implementation

	/**
	 *  C'tor
	 */
	public RestrictBinary(
		CharArrayReference lexical,
		int conditionSet,
		Refinable refinable,
		int axisLeft,
		BitVector includedLeft,
		int axisRight,
		BitVector includedRight,
		boolean isGeneral,
		int dataType,
		int operator)
	{
		// Asserts reject a null lexical form, refinable or included set; the condition set, axes,
		// data type and operator are stored unchecked.
		super(lexical);
		assert lexical != null :
			"RestrictBinary(): lexical is null.";
		assert refinable != null :
			"RestrictBinary(): refinable is null.";
		assert includedLeft != null :
			"RestrictBinary(): includedLeft is null.";
		assert includedRight != null :
			"RestrictBinary(): includedRight is null.";
		m_conditionSet = conditionSet;
		m_refinable = refinable;
		m_axisLeft = axisLeft;
		m_includedLeft = includedLeft;
		m_axisRight = axisRight;
		m_includedRight = includedRight;
		m_isGeneral = isGeneral;
		m_dataType = dataType;
		m_operator = operator;
	}
	
	public final char getDisposition()
	{
		return Disposition.PUSHDOWN;
	}
	
	public final void render(
		QNameTable nameTable,
		OutputSequence sequence,
		int depth)
		throws
			TLException
	{
		assert nameTable != null :
			"RestrictBinary::render(): nameTable is null.";
		assert sequence != null :
			"RestrictBinary::render(): outputSequence is null.";
		// The element takes the incoming depth, and its attributes share the incremented
		// value.
		sequence.storeElement(
			Physical.NAMESPACE_PREFIX,
			nameTable.get(
				Physical.NAMESPACE_URI,
				LOCAL_NAME),
			depth++,
			null,
			true);
		sequence.storeAttribute(
			null,
			nameTable.get(null, IS_GENERAL),
			m_isGeneral ? XSBoolean.TRUE : XSBoolean.FALSE,
			depth,
			null, null,
			true);
		// m_dataType and m_operator are used as array indices, so they must be valid positions in
		// DataTypes.NAMES and Operators.NAMES.
		sequence.storeAttribute(
			null,
			nameTable.get(null, DATA_TYPE),
			DataTypes.NAMES[m_dataType],
			depth,
			null, null,
			true);
		sequence.storeAttribute(
			null,
			nameTable.get(null, OPERATOR),
			Operators.NAMES[m_operator],
			depth,
			null, null,
			true);
	}
	
  	/**
  	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackUsage
  	 */
  	public final short getStackUsage()
  	{
  		// Zero because render(CompilerCache, ...) writes no instructions into the current stream.
  		return 0;
  	}
  	
  	/**
   	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackNetUsage
   	 */
  	public final short getStackNetUsage() {
  		return 0;
  	}

	/**
	 * Goes through getRestrictable, so a subclass overriding it changes both the checkcast type
	 * and the owner of the interface method.
	 */
	protected short getCastShort(ConstantPool pool) {
      return pool.addClass(getRestrictable());
  }

	/**
	 * Stack before doPush, bottom to top: the cast sequence, the condition set, the new
	 * BinaryRestriction, which are the receiver and two arguments of restrict.
	 */
	public final ByteCodeOutputStream preambleImpl(
		CompilerCache compilerCache,
		ByteCodeOutputStream outputStream)
		{
			assert compilerCache != null :
				"RestrictBinary::preamble(): compilerCache is null.";
			assert outputStream != null :
				"RestrictBinary::preamble(): byteCodeOutputStream is null.";
			ConstantPool constantPool =
				compilerCache.getConstantPool();
			assert constantPool != null :
				"RestrictBinary::preamble(): constantPool is null.";
			short restrictable = getCastShort(constantPool);
			reference(outputStream, compilerCache, restrictable);
			CodeGenerator.pushInteger(
				m_conditionSet,
				outputStream,
				constantPool);
			buildPushObject(compilerCache, outputStream);
			doPush(constantPool, restrictable, outputStream);
			return outputStream;
		}

	protected void doPush(
		ConstantPool constantPool, 
		short restrictable, 
		ByteCodeOutputStream outputStream) 
	{
		// Name and descriptor come from the overridable hooks; by default restrict takes an int
		// and a BinaryRestriction and returns void.
		short restrict =
				constantPool.addInterfaceMethodRef(
				restrictable,
            getRestrictName(),
            getRestrictDescriptor());
		// invokeinterface
		outputStream.write(-71);
		// The count written next is 3 because the receiver, the int condition set and the
		// BinaryRestriction each take one stack slot; 3 in the high byte gives 768, so a change to
		// the restrict descriptor needs this value changed too.
		outputStream.appendShort(restrict);
		// argument count 3, followed by the mandatory zero byte
		outputStream.appendShort(768);
	}

	protected void buildPushObject(
		CompilerCache compilerCache, ByteCodeOutputStream outputStream) 
	{
		ConstantPool constantPool =
				compilerCache.getConstantPool();
		short binaryRestriction =
			constantPool.addClass(
			BINARY_RESTRICTION);
		// The constructor descriptor is String, boolean and four ints returning void, matching the
		// six values pushed below in that order.
		short constructor =
			constantPool.addMethodRef(
			binaryRestriction,
			ByteCode.INIT,
			BINARY_CONSTRUCTOR_DESCRIPTOR);

		short includeMetaNodeLeft =
			constantPool.addMethodRef(
			binaryRestriction,
			INCLUDE_META_NODE_LEFT_NAME,
			INCLUDE_META_NODE_LEFT_DESCRIPTOR);
		short includeMetaNodeRight =
			constantPool.addMethodRef(
			binaryRestriction,
			INCLUDE_META_NODE_RIGHT_NAME,
			INCLUDE_META_NODE_RIGHT_DESCRIPTOR);
		// new
		outputStream.write(-69);
		// With the dup below, one copy is consumed by invokespecial and the other remains for the
		// include calls and the restrict call.
		outputStream.appendShort(binaryRestriction);
		// dup
		outputStream.write(89);
		CodeGenerator.pushConstant(
			constantPool.addString(getLexicalForm()),
			outputStream);
		// iconst_1 / iconst_0
		outputStream.write(
			m_isGeneral
				? 4
				: 3);
		CodeGenerator.pushInteger(
			m_dataType,
			outputStream,
			constantPool);
		CodeGenerator.pushInteger(
			m_operator,
			outputStream,
			constantPool);
		CodeGenerator.pushInteger(
			m_axisLeft,
			outputStream,
			constantPool);
		CodeGenerator.pushInteger(
			m_axisRight,
			outputStream,
			constantPool);
		// invokespecial
		outputStream.write(-73);
		// Leaves the initialized BinaryRestriction; unlike JoinRestrict, no sequence or condition
		// set goes to the constructor.
		outputStream.appendShort(constructor);
		
		//----------add the included meta nodes of the left and right operands

		BitVector.Iterator iterator = m_includedLeft.iterator();
		// The loop takes any negative value from the iterator as the end. Example: handles 2 and 5
		// emit dup, push 2, invokevirtual, then dup, push 5, invokevirtual; an empty vector gives
		// a negative value at once and emits nothing.
		int handle = iterator.next();
		while(handle >= 0)
		{
			// dup
			outputStream.write(89);
			CodeGenerator.pushInteger(
            handle,
				outputStream,
				constantPool);
			// invokevirtual
			outputStream.write(-74);
			outputStream.appendShort(includeMetaNodeLeft);
			handle = iterator.next();
		}

		// Reuses the iterator and handle for the right set, so all left includes come before all
		// right ones.
		iterator = m_includedRight.iterator();
		handle = iterator.next();
		while(handle >= 0)
		{
			// dup
			outputStream.write(89);
			CodeGenerator.pushInteger(
            handle,
				outputStream,
				constantPool);
			// invokevirtual
			outputStream.write(-74);
			outputStream.appendShort(includeMetaNodeRight);
			handle = iterator.next();
		}

	}

	public void reference(
		ByteCodeOutputStream outputStream,
		CompilerCache compilerCache,
		short restrictable)
	{
		// The refinable emits its own load; checkcast then narrows it so the later invokeinterface
		// passes verification.
		m_refinable.reference(outputStream, compilerCache);
		// checkcast
		outputStream.write(-64);
		outputStream.appendShort(restrictable);
	}

  protected CharSequence getRestrictDescriptor() {
      return RESTRICT_DESCRIPTOR;
  }

  protected CharSequence getRestrictName() {
      return RESTRICT_NAME;
  }

  protected CharSequence getRestrictable() {
      return RESTRICTABLE;
  }

	public final ByteCodeOutputStream render(
		CompilerCache compilerCache,
		ByteCodeOutputStream outputStream)
	{
		// The step emits no code here; the stream is returned unchanged.
		compilerCache.addInitializer(this);
		return outputStream;
	}

// Attributes

	protected final Refinable m_refinable;
	/**
	 * Pushed as the restrict call's int argument; it is not passed to BinaryRestriction.
	 */
	protected final int m_conditionSet;
	/**
	 * Protected, like the refinable and the condition set, so subclasses can read them when
	 * overriding the code-generation hooks.
	 */
	protected final BitVector m_includedLeft;
	protected final BitVector m_includedRight;
	private final boolean m_isGeneral;
	private final int m_dataType;
	private final int m_operator;
	private final int m_axisLeft;
	private final int m_axisRight;

// Implementation

              protected static final CharArrayReference LOCAL_NAME =
                  new CharString("restrict-binary");
              protected static final String IS_GENERAL =
                  "is-general";
              protected static final String DATA_TYPE =
                  "data-type";
              protected static final String OPERATOR =
                  "operator";

              protected static final String CONSTANT = "constant";

				protected static final CharArrayReference RESTRICTABLE = 
				  CodeGenerator.internalizeClassName(
					  Restrictable.class);
				protected static final String RESTRICT_NAME;
				protected static final CharArrayReference RESTRICT_DESCRIPTOR;

				protected static final CharArrayReference BINARY_RESTRICTION = 
				  CodeGenerator.internalizeClassName(
					 BinaryRestriction.class);

				protected static final CharArrayReference BINARY_CONSTRUCTOR_DESCRIPTOR;

              protected static final String INCLUDE_META_NODE_LEFT_NAME;
              protected static final CharArrayReference INCLUDE_META_NODE_LEFT_DESCRIPTOR;

              protected static final String INCLUDE_META_NODE_RIGHT_NAME;
              protected static final CharArrayReference INCLUDE_META_NODE_RIGHT_DESCRIPTOR;

				/**
				 * The shared MethodDescriptor builder makes the order of these statements
				 * significant; each include descriptor returns void, which is why every include
				 * call above is preceded by dup.
				 */
				static 
				{
					MethodDescriptor descriptor = new MethodDescriptor();
					RESTRICT_NAME = "restrict";
					descriptor.add('I');
					descriptor.add(BINARY_RESTRICTION);
					RESTRICT_DESCRIPTOR = descriptor.returns('V');

					descriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
					descriptor.add('Z');
					descriptor.add('I');
					descriptor.add('I');
					descriptor.add('I');
					descriptor.add('I');
					BINARY_CONSTRUCTOR_DESCRIPTOR = descriptor.returns('V');

					INCLUDE_META_NODE_LEFT_NAME = "includeMetaNodeLeft";
					descriptor.add('I');
					INCLUDE_META_NODE_LEFT_DESCRIPTOR = descriptor.returns('V');
                
					INCLUDE_META_NODE_RIGHT_NAME = "includeMetaNodeRight";
					descriptor.add('I');
					INCLUDE_META_NODE_RIGHT_DESCRIPTOR = descriptor.returns('V');
				}
	
			}
