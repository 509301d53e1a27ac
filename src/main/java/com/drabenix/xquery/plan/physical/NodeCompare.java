/*
 * Compiles a node comparison between two CheckNodeSingle sequence operands into one static compare
 * call, which takes their unique identifiers and an operator code and returns a value of type code
 * 12. The constructor passes both operands and the operator to the parent comparison and asks the
 * right operand for reset support. The bytecode render drops the operand values already on the
 * stack, pushes both identifiers and the operator, calls compare, then emits reset code for both
 * operands. The class name and method signature constants are resolved once, during static
 * initialization.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.plan.physical.verify.CheckNodeSingle;

public class NodeCompare extends Compare {

	// -----------------------------------------------------------------------

	private final CheckNodeSingle m_left;

	private final CheckNodeSingle m_right;

	private static final CharArrayReference LOCAL_NAME = new CharString(
			"node-compare");

	private static final String TYPE = "type";

	private static final String OPERATOR = "operator";

	/** Internal name of the class that compares nodes. */

	private static final CharArrayReference NODES_CLASSNAME = CodeGenerator
			.internalizeClassName(NodeCompare.nodesClass == null ? NodeCompare.nodesClass = loadClass("com.drabenix.xquery.dynamic.Nodes")
					: NodeCompare.nodesClass);

	private static final String COMPARE_METHODNAME = "compare";

	/**
	 * Assigned in the static block below, which must stay after the UNIQUE_ID declaration because
	 * static initializers run in textual order and that block reads UNIQUE_ID.
	 */
	private static final CharArrayReference COMPARE_SIGNATURE;

	/** Internal name of the node identifier class. */

	private static final CharArrayReference UNIQUE_ID = CodeGenerator
			.internalizeClassName(NodeCompare.uniqueIdClass == null ? NodeCompare.uniqueIdClass = loadClass("com.drabenix.xml.types.UniqueId")
					: NodeCompare.uniqueIdClass);

	// -----------------------------------------------------------------------

	public NodeCompare(CharArrayReference lexical, CheckNodeSingle lhs,
			CheckNodeSingle rhs, int operator) {
		super(lexical, lhs, rhs, operator, 1);

		// Both operands must be non-singleton providers; this is checked only when assertions are
		// enabled.
		assert ! lhs.isSingleton() : "NodeCompare(): lhs is not a sequence.";
		assert ! rhs.isSingleton() : "NodeCompare(): rhs is not a sequence.";

		m_left = lhs;
		m_right = rhs;

		// Requests reset support from the right operand, whose reset code the bytecode render
		// emits after the comparison call.
		rhs.require(Provider.RESET);
	}

	public final char getDisposition() {
		return '!';
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xml.meta.Visitable#render(com.drabenix.util.xml.QNameTable,
	 *      com.drabenix.xml.io.OutputSequence, int)
	 */

	public void render(QNameTable nameTable, OutputSequence outputSequence,
			int depth) throws TLException {
		assert nameTable != null : "PhysicalCompare::render(): nameTable is null.";
		assert outputSequence != null : "PhysicalCompare::render(): outputSequence is null.";

		final QName compare = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		final QName type = nameTable.get(null, TYPE);
		final QName operator = nameTable.get(null, OPERATOR);

		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, compare, depth,
				null, true);
		// The type attribute is looked up by m_dataType, which the parent comparison holds. The
		// operator attribute is the null reference for any operator other than equal, less than
		// and greater than.
		outputSequence.storeAttribute(null, type,
				DataTypes.NAMES[m_dataType], depth + 1, null, null, true);
		outputSequence.storeAttribute(null, operator, getOperatorLiteral(),
				depth + 1, null, null, true);
	}

	/**
	 * Type code 12 is the same index whose class name is the return type in COMPARE_SIGNATURE.
	 */
	public int getType() {
		return 12;
	}

	/*
	 * NodeCompare(Sequence, Sequence) -> XSBoolean.
	 */

	protected ByteCodeOutputStream render(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		final ConstantPool constantPool = compilerCache.getConstantPool();

		final short nodes = constantPool.addClass(NODES_CLASSNAME);
		final short compare = constantPool.addMethodRef(nodes,
				COMPARE_METHODNAME, COMPARE_SIGNATURE);

		// Two pop2 instructions discard four stack words, the operand values left by the
		// providers. Since compare then pushes one result, the net change is -4 + 1 = -3, which
		// matches getStackNetUsage.
		byteCodeOutputStream.write(88); // pop2
		byteCodeOutputStream.write(88); // pop2

		// Arguments are pushed in the order COMPARE_SIGNATURE declares: left identifier, right
		// identifier, then the operator as an int.
		m_left.pushUniqueId(byteCodeOutputStream);
		m_right.pushUniqueId(byteCodeOutputStream);

		CodeGenerator.pushInteger(m_operator, byteCodeOutputStream, constantPool);

		byteCodeOutputStream.invokeStatic(compare);

		// Reset code for both operands is emitted only after the compare call has consumed their
		// identifiers.
		m_left.reset(compilerCache, byteCodeOutputStream);
		m_right.reset(compilerCache, byteCodeOutputStream);

		return byteCodeOutputStream;
	}

	/*
	 * (non-Javadoc)
	 * 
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
		return - 3;
	}

	public final boolean isGeneral() {
		return false;
	}

	// -----------------------------------------------------------------------

	protected CharArrayReference getOperatorLiteral() {
		CharArrayReference out;

		// EQUAL maps to is, LESS_THAN to before and GREATER_THAN to after. Any other operator code
		// yields CharArrayReference.NULL_REFERENCE.
		switch (m_operator) {
		case Operators.EQUAL:
			out = new CharString("is");
			break;

		case Operators.LESS_THAN:
			out = new CharString("before");
			break;

		case Operators.GREATER_THAN:
			out = new CharString("after");
			break;

		default:
			out = CharArrayReference.NULL_REFERENCE;
		}

		return out;
	}

	// Run-Time Resolution
	// -----------------------------------------------------------------------

	/** The class variable for this class. */

	static Class nodeCompareClass;

	/**
     * Load the class.
     */

	static Class loadClass(String name) {
		try {
			// A missing class is rethrown as NoClassDefFoundError, so a failed lookup during
			// static initialization surfaces as an Error rather than as a checked exception.
			return Class.forName(name);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}

	static {
		// Describes the static compare call: two UniqueId parameters and an int operator,
		// returning the class at index 12.
		final MethodDescriptor cmp = new MethodDescriptor();

		cmp.add(UNIQUE_ID);
		cmp.add(UNIQUE_ID);
		cmp.add('I');

		COMPARE_SIGNATURE = cmp.returns(AbstractPhysicalStep.CLASS_NAMES[12]);
	}

	/** The class that compares nodes. */

	static Class nodesClass;

	/** The class for generating unique identifications. */

	static Class uniqueIdClass;

}
