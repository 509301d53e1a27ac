/*
 * Generates bytecode that builds a JoinRestriction describing one join comparison and hands it,
 * through an interface call, to the slave sequence. render(CompilerCache, ...) writes nothing and
 * only registers the step as an initializer on the compiler cache. preambleImpl emits the call
 * itself: reference loads the slave sequence cast to JoinRestrictable, the slave condition set is
 * pushed, buildPushObject builds and fills the JoinRestriction, and doPush invokes the restrict
 * method. The restriction receives the comparison's kind, data type and operator, both operand
 * axes, the master sequence, all three condition sets, and then each included meta node of the
 * left and right operands. render(QNameTable, ...) writes the comparison settings as an XML
 * element for plan output.
 */
package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.join.JoinRestrictable;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Refinable;

import java.util.Iterator;

/**
 * 'Push' operator - Restrict a sequence for a join
 */
public class JoinRestrict
	extends AbstractPushable
{

// Implementation

	/**
	 *  C'tor
	 */
	public JoinRestrict(
		CharArrayReference lexical,
      int globalConditionSet,
      int masterConditionSet,
      int slaveConditionSet,
		Refinable masterSequence,
		Refinable slaveSequence,
		Refinable left,
		Refinable right,
		Compare compare)
	{
		// Nothing is checked here; each argument is first used in render, reference or
		// buildPushObject, so a null argument surfaces only there.
		super(lexical);
		m_slaveSequence = slaveSequence;
		m_masterSequence = masterSequence;
      m_globalConditionSet = globalConditionSet;
      m_masterConditionSet = masterConditionSet;
      m_slaveConditionSet = slaveConditionSet;
		m_left = left;
		m_right = right;
		m_compare = compare;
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
		// The post-increment gives the element the incoming depth. Its attributes then use
		// the next value.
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
			m_compare.isGeneral() ? XSBoolean.TRUE : XSBoolean.FALSE,
			depth,
			null, null,
			true);
		// The data type and operator codes index the NAMES tables directly, so they must lie
		// within those tables or an ArrayIndexOutOfBoundsException is thrown.
		sequence.storeAttribute(
			null,
			nameTable.get(null, DATA_TYPE),
			DataTypes.NAMES[m_compare.getDataType()],
			depth,
			null, null,
			true);
		sequence.storeAttribute(
			null,
			nameTable.get(null, OPERATOR),
			Operators.NAMES[m_compare.getOperator()],
			depth,
			null, null,
			true);
	}
	
  	/**
  	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackUsage
  	 */
  	public final short getStackUsage()
  	{
  		// Zero, consistent with render(CompilerCache, ...) writing no instructions into the
  		// current stream.
  		return 0;
  	}
  	
  	/**
   	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackNetUsage
   	 */
  	public final short getStackNetUsage() {
  		return 0;
  	}

	/**
	 * Operand stack after the three steps, bottom to top: the cast slave sequence, the slave
	 * condition set, the new JoinRestriction. These are the receiver and the two arguments of the
	 * interface call emitted by doPush, so the order of these calls must not change.
	 */
	public final ByteCodeOutputStream preambleImpl(
		CompilerCache compilerCache,
		ByteCodeOutputStream outputStream)
		{
			assert compilerCache != null :
				"JoinRestrict::preamble(): compilerCache is null.";
			assert outputStream != null :
				"JoinRestrict::preamble(): byteCodeOutputStream is null.";
			ConstantPool constantPool =
				compilerCache.getConstantPool();
			assert constantPool != null :
				"JoinRestrict::preamble(): constantPool is null.";
			// The same constant-pool class index is the checkcast target in reference and the
			// owner of the interface method in doPush, so the cast type and the called interface
			// always agree.
			short restrictable = getCastShort(constantPool);
			reference(outputStream, compilerCache, restrictable);
			CodeGenerator.pushInteger(
            m_slaveConditionSet,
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
		short restrict =
				constantPool.addInterfaceMethodRef(
				restrictable,
				JoinRestrictable.JOIN_RESTRICT);
		outputStream.invokeInterface(
			restrict,
			2);
	}

	protected void buildPushObject(
		CompilerCache compilerCache, ByteCodeOutputStream outputStream) 
	{
		ConstantPool constantPool =
				compilerCache.getConstantPool();
		// The class entry and the constructor and include method entries are all created before
		// any instruction is written, so their indices are ready for the code below.
		short joinRestriction =
			constantPool.addClass(
			JoinRestriction.CLASS);
		short constructor =
			constantPool.addMethodRef(
			joinRestriction,
			JoinRestriction.CONSTRUCTOR);
		short includeMetaNodeLeft =
			constantPool.addMethodRef(
			joinRestriction,
			INCLUDE_META_NODE_LEFT_NAME,
			INCLUDE_META_NODE_LEFT_DESCRIPTOR);
		short includeMetaNodeRight =
			constantPool.addMethodRef(
			joinRestriction,
			INCLUDE_META_NODE_RIGHT_NAME,
			INCLUDE_META_NODE_RIGHT_DESCRIPTOR);
		// new
		outputStream.write(-69);
		// Together with the dup below, one copy of the uninitialized reference is consumed by the
		// constructor call and the other stays on the stack for the include calls and for
		// restrict.
		outputStream.appendShort(joinRestriction);
		// dup
		outputStream.write(89);
		// Constructor arguments are pushed in order: lexical form, the general flag as int 1 or 0,
		// data type, operator, left axis, right axis, master sequence, then the global, master and
		// slave condition sets.
		CodeGenerator.pushConstant(
			constantPool.addString(getLexicalForm()),
			outputStream);
		// iconst_1 / iconst_0
		outputStream.write(
			m_compare.isGeneral()
				? 4
				: 3);
		CodeGenerator.pushInteger(
			m_compare.getDataType(),
			outputStream,
			constantPool);
		CodeGenerator.pushInteger(
			m_compare.getOperator(),
			outputStream,
			constantPool);
		CodeGenerator.pushInteger(
			m_left.getAxis(),
			outputStream,
			constantPool);
		CodeGenerator.pushInteger(
			m_right.getAxis(),
			outputStream,
			constantPool);
		// The only object argument besides the string; the master sequence emits its own load
		// instruction.
		m_masterSequence.reference(outputStream, compilerCache);
      CodeGenerator.pushInteger(
         m_globalConditionSet,
         outputStream,
         constantPool);
      CodeGenerator.pushInteger(
         m_masterConditionSet,
         outputStream,
         constantPool);
      CodeGenerator.pushInteger(
         m_slaveConditionSet,
         outputStream,
         constantPool);
		// Pops the arguments and one copy of the new reference, leaving the initialized
		// JoinRestriction on the stack.
		outputStream.invokeSpecial(constructor);
		
		//----------add the included meta nodes of the left and right operands

		Iterator leftIncluded = m_left.getIncluded().orderedIterator();
		while(leftIncluded.hasNext())
		{
			// dup
			outputStream.write(89);
			CodeGenerator.pushInteger(
				((MetaReference)leftIncluded.next()).getHandle(),
				outputStream,
				constantPool);
			outputStream.invokeVirtual(includeMetaNodeLeft);
		}

		// Right operand handles use the same pattern and are emitted after all left ones.
		Iterator rightIncluded = m_right.getIncluded().orderedIterator();
		while(rightIncluded.hasNext())
		{
			// dup
			outputStream.write(89);
			CodeGenerator.pushInteger(
				((MetaReference)rightIncluded.next()).getHandle(),
				outputStream,
				constantPool);
			outputStream.invokeVirtual(includeMetaNodeRight);
		}

	}

	/**
	 * Class entry for JoinRestrictable, used by preambleImpl for both the cast and the interface
	 * call.
	 */
	protected short getCastShort(
		ConstantPool constantPool)
	{
		return constantPool.addClass(JoinRestrictable.CLASS);
	}

	/**
	 * Loads the slave sequence and casts it to the class at index restrictable, so the verifier
	 * accepts the later interface call on it.
	 */
	public void reference(
		ByteCodeOutputStream outputStream,
		CompilerCache compilerCache,
		short restrictable)
	{
		m_slaveSequence.reference(outputStream, compilerCache);
		outputStream.checkCast(restrictable);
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

	/**
	 * No bytecode is written at the step's own position; the stream is returned unchanged.
	 */
	public final ByteCodeOutputStream render(
		CompilerCache compilerCache,
		ByteCodeOutputStream outputStream)
	{
		compilerCache.addInitializer(this);
		return outputStream;
	}

// Attributes

	private final Refinable m_masterSequence;
	/**
	 * Receiver of the restrict call; the master sequence is only passed as a constructor argument.
	 */
	private final Refinable m_slaveSequence;
   /**
    * The slave set is pushed twice, as the restrict argument and as the last constructor argument,
    * while the global and master sets go only to the constructor.
    */
   private final int m_globalConditionSet;
	private final int m_masterConditionSet;
   private final int m_slaveConditionSet;
   private final Refinable m_left;
	private final Refinable m_right;
	private final Compare m_compare;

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
				 * One MethodDescriptor builder is shared by every descriptor here, so the order of
				 * these statements decides each descriptor's content; RESTRICT_DESCRIPTOR is built
				 * from an int and a BinaryRestriction parameter returning void.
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

					// Both include descriptors return void, which is why buildPushObject dups the
					// restriction before each include call.
					INCLUDE_META_NODE_LEFT_NAME = "includeMetaNodeLeft";
					descriptor.add('I');
					INCLUDE_META_NODE_LEFT_DESCRIPTOR = descriptor.returns('V');
                
					INCLUDE_META_NODE_RIGHT_NAME = "includeMetaNodeRight";
					descriptor.add('I');
					INCLUDE_META_NODE_RIGHT_DESCRIPTOR = descriptor.returns('V');
				}
	
			}
