package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;

/**
 * This is the abstract base class for "binary" operator expressions - those
 * with two operands (actually, or functionally). It provides coordination of
 * operand expressions like checking and simplification.
 * <p>
 */
public abstract class BinaryExpression extends Expression {

	/**
	 * Default constructor.
	 * 
	 */
	public BinaryExpression() {
		super();
	}

	/**
	 * Takes two sides as arguments.
	 * 
	 * 
	 * @param lhs
	 *            left-hand side of the operator expression
	 * @param rhs
	 *            right-hand side of the operator expression
	 */
	public BinaryExpression(Sequence lhs, Sequence rhs) {
		super();
		m_lhs = lhs;
		m_rhs = rhs;
	}

	/**
	 * Protected copy constructor.
	 * 
	 * 
	 * @param binaryExpression
	 *            expression to copy
	 */
	protected BinaryExpression(BinaryExpression binaryExpression) {
		super(binaryExpression);
		// A deep copy: each side is copied, so changes to one tree never reach the other.
		m_lhs = binaryExpression.m_lhs != null ? binaryExpression.m_lhs.copy() : null;
		m_rhs = binaryExpression.m_rhs != null ? binaryExpression.m_rhs.copy() : null;
	}

	/**
	 * Returns the left-hand operand expression
	 * 
	 */
	public Sequence getLeftHandSide() {
		return m_lhs;
	}

	/**
	 * Returns the right-hand operand expression
	 * 
	 */
	public Sequence getRightHandSide() {
		return m_rhs;
	}

	/**
	 * Sets the value of the left side
	 * 
	 * 
	 * @param expression
	 *            new value
	 */
	public void setLeftHandSide(Sequence expression) {
        m_lhs = expression;
    }

	/**
	 * Sets the value of the right side
	 * 
	 * 
	 * @param expression
	 *            new value
	 */
	public void setRightHandSide(Sequence expression) {
        m_rhs = expression;
    }

	/**
	 * Override that signals both sides.
	 * 
	 */
	public void setIsUnordered(boolean isUnordered) {
		super.setIsUnordered(isUnordered);

		if (m_lhs != null) {
			m_lhs.setIsUnordered(isUnordered);
		}

		if (m_rhs != null) {
			m_rhs.setIsUnordered(isUnordered);
		}
	}

	/**
	 * Returns true iff both sides are static.
	 * 
	 */
	public boolean isStatic() {
		// The left side must not be null, which setBase also asserts; the right side may be null,
		// as for unary forms.
		return m_lhs.isStatic() && (m_rhs == null || m_rhs.isStatic());
	}

	/**
	 * Manages setBase for both sides.
	 * 
	 */
	public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition definition, Stack stack)
			throws TLException {
		assert m_lhs != null : "Binary Expression contains a null left side.";

		// The declared type is resolved before the operands are set up.
		if (m_sequenceType != null) {
			m_sequenceType.resolve();
		}

		m_lhs.setBase(baseReferences, invalidate, definition, stack);

		if (m_rhs != null) {
			m_rhs.setBase(baseReferences, invalidate, definition, stack);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Sequence inline() throws TLException {
		// The inlined sides replace the old ones, because inline may return a different
		// expression.
		m_lhs = m_lhs.inline();

		if (m_rhs != null) {
			m_rhs = m_rhs.inline();
		}

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean containsPositionTest() {
		return (m_lhs != null && m_lhs.containsPositionTest())
				|| (m_rhs != null && m_rhs.containsPositionTest());
	}

	/**
	 * Sides-specific simplification activities common to derived expressions.
	 * 
	 */
	protected final void simplifySides() throws TLException {
		// Both sides are simplified before fn:data is signalled, so the signal reaches the
		// simplified expressions and not the old ones.
		m_lhs = m_lhs.simplify();
		m_rhs = m_rhs != null
				? m_rhs.simplify()
				: m_rhs;

		// Subclasses can override notifyFnData to control which sides are atomized.
		notifyFnData();
	}

	/**
	 * {@inheritDoc}
	 */
	protected void notifyFnData() throws TLException {
		m_lhs.callFnData();

		if (m_rhs != null) {
			m_rhs.callFnData();
		}
	}

	/**
	 * Shared left-hand operator expression
	 */
	protected Sequence m_lhs;

	/**
	 * Shared right-hand operator expression
	 */
	protected Sequence m_rhs;
}
