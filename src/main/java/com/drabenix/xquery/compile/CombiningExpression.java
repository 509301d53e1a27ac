package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.error.XqException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Expression representing any combining operator - union, intersect, or
 * difference.
 * <p>
 */
public class CombiningExpression extends BinaryExpression {

	/** Constant class id */
	public static final int CLASS_ID = Expression.getUniqueClassId();

	/** Set union type. */
	public static final short UNION = 1;

	/** Set intersection type. */
	public static final short INTERSECT = 2;

	/** Set difference type. */
	public static final short EXCEPT = 3;

	/**
	 * Create a new combining expression - a union, an intersection, or a
	 * difference operator expression.
	 * 
	 * 
	 * @param lhs
	 *            left-hand operand expression
	 * @param rhs
	 *            right-hand operand expression
	 * @param type
	 *            join type
	 */
	public CombiningExpression(Sequence lhs, Sequence rhs, short type) {
		super(lhs, rhs);

		assert m_lhs != null && m_rhs != null : "CombiningExpression::<init>: " + "lhs or rhs is null.";

		m_joinType = type;

		assert m_joinType == UNION || m_joinType == INTERSECT || m_joinType == EXCEPT
				: "CombiningExpression::<init>: " + "join type (" + m_joinType + ") is invalid.";
	}

	/**
	 * Copy constructor to perform deep copies.
	 * 
	 * 
	 * @param combiningExpression
	 *            expression to copy
	 */
	private CombiningExpression(CombiningExpression combiningExpression) {
		super(combiningExpression);

		m_joinType = combiningExpression.m_joinType;
	}

	/***************************************************************************
	 * Expression parital implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc} Static when both sides are static.
	 */
	public final boolean isStatic() {
		// Both sides are always non-null here, which the constructor asserts.
		return m_lhs.isStatic() && m_rhs.isStatic();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getClassId() {
		return CLASS_ID;
	}

	/***************************************************************************
	 * BinaryExpression override
	 **************************************************************************/

	/**
	 * {@inheritDoc} Both sides are set up (invalidating only for non-union
	 * joins), the stack is pruned back to its original level, and a
	 * not-supported error is logged for this combining expression.
	 */
	public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition definition, Stack stack)
			throws TLException {
		if (m_sequenceType != null) {
			m_sequenceType.resolve();
		}

		// Only intersect and except pass the caller's invalidate flag down; a union never
		// invalidates.
		boolean localInvalidate = (m_joinType != UNION) && invalidate;
		int originalLevel = stack.getSize();
		m_lhs.setBase(baseReferences, localInvalidate, definition, stack);
		m_rhs.setBase(baseReferences, localInvalidate, definition, stack);
		// Stack entries pushed while setting up the two sides are removed, so the caller's stack
		// is left at its original depth.
		MetaReferenceSet.prune(originalLevel, stack);

		// The join type 1 to 3 picks its name from JOIN_TYPE_STRINGS, so a value outside that
		// range throws ArrayIndexOutOfBoundsException.
		XqException e = StaticException.combiningExpressionNotSupported(JOIN_TYPE_STRINGS[m_joinType - 1]);
		e.setLexicalOffsets(m_lexicalValue.getOffset(), m_lexicalValue.getOffset() + m_lexicalValue.getLength());
		// The not-supported error is logged every time setBase runs, after both sides have been
		// set up.
		StaticContext.getInstance().log(2, e);

		m_metaReferenceSet = baseReferences;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Checks that both sides produce nodes.
	 */
	public final Sequence simplify() throws TLException {
		simplifySides();
		// The operator is not supported (setBase logged it), but the query still needs a type
		// until the logged error stops it.
		m_sequenceType = new SequenceType(SimpleNode.NODE, SequenceType.ZERO_OR_MORE);

		// Each side is tested for producing nodes; the exception objects created here are neither
		// thrown nor logged.
		if (!m_lhs.getSequenceType().isNode()) {
			TypeException
					.combiningExpressionNotNode(m_lhs.getLexicalValue().toString());
		}

		if (!m_rhs.getSequenceType().isNode()) {
			TypeException
					.combiningExpressionNotNode(m_rhs.getLexicalValue().toString());
		}

		return this;
	}

	/***************************************************************************
	 * Expression abstract implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc} Combining expressions are not translated.
	 */
	public final Provider translate(ExecutionPlan executionPlan, Provider contextStep)
			throws TLException {
		// Returns null, so no physical step is produced for a combining expression.
		return null;
	}

	/***************************************************************************
	 * Public methods
	 **************************************************************************/

	/**
	 * Predicate to test for type of join in operator.
	 */
	public final short getJoinType() {
		return m_joinType;
	}

	/***************************************************************************
	 * Object intreface implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	public Sequence copy() {
		return new CombiningExpression(this);
	}

	/***************************************************************************
	 * Data members
	 **************************************************************************/

	/** Type of join */
	protected short m_joinType;

	/***************************************************************************
	 * static data
	 **************************************************************************/

	/** Strings representing the join types */
	private static final String[] JOIN_TYPE_STRINGS = { "union", "intersect", "except" };

}
