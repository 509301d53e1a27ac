package com.drabenix.xquery.compile.update;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.PartialUpdate;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.update.Update;

/**
 * Wraps one atomic update expression and has its type, one integer or a transform's nodes; the
 * wrapped expression is the only state.
 */
public class PartialUpdateExpression extends Expression {
	/**
	 * class id
	 */
	public static final int CLASS_ID = Expression.getUniqueClassId();

	private static final SequenceType SEQUENCE_TYPE = ImmutableSequenceType.ONE_INTEGER;

	
	private AtomicUpdateExpression m_atomicUpdateExpression;

	/**
	 * Constructor.
	 * 
	 * @param atomicUpdateExpression
	 *            update expression to wrap
	 */
	public PartialUpdateExpression(
			AtomicUpdateExpression atomicUpdateExpression) {
		// Check arguments
		assert (null != atomicUpdateExpression) : "PartialUpdateExpression(AtomicUpdateExpression): "
				+ "atomicUpdateExpression is null.";
		// Only an assertion guards against null, so with assertions off a null child fails later
		// on first use.
		m_atomicUpdateExpression = atomicUpdateExpression;
	}

	/**
	 * Copy constructor.
	 * 
	 * @param oldPartialUpdateExpression
	 *            expression to copy
	 */
	public PartialUpdateExpression(
			PartialUpdateExpression oldPartialUpdateExpression) {
		// Deep-copies the wrapped update through its own copy(), so the new expression never
		// shares the child with the old one; the cast assumes copy() of an AtomicUpdateExpression
		// yields one again.
		this((AtomicUpdateExpression) oldPartialUpdateExpression.m_atomicUpdateExpression
				.copy());
		setLexicalValue(oldPartialUpdateExpression.getLexicalValue());
	}

	/**
	 * Inlines child expression.
	 * @return this
	 * @throws TLException
	 */
	public final Sequence inline() throws TLException {
		
		// The child is replaced by whatever inline() returns; the cast assumes it stays an
		// AtomicUpdateExpression.
		m_atomicUpdateExpression = (AtomicUpdateExpression) m_atomicUpdateExpression
				.inline();
		return this;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.drabenix.xquery.compile.Expression#isStatic()
	 */
	public final boolean isStatic() {
	
		// Never static, so an update is never folded or evaluated at compile time.
		return false;
	}

	/**
	 * Returns a copy of this expression.
	 * 
	 * @return copy of this expression
	 */
	public final Sequence copy() {
		return new PartialUpdateExpression(this);
	}

	/**
	 * Simplifies the expression.
	 * 
	 * @return simplified expression.
	 * @throws TLException
	 */
	public final Sequence simplify() throws TLException {
				
		// The result type is set before the child is simplified, so it is in place even when the
		// literal zero is returned instead of this.
		setSequenceType(SEQUENCE_TYPE);

		final Sequence sequence = m_atomicUpdateExpression.simplify();

		// A null result from simplifying the child means nothing is left to update; the field is
		// cleared and the whole expression collapses to the literal zero.
		m_atomicUpdateExpression = (null == sequence) ? null
				: (AtomicUpdateExpression) sequence;

		if (null == m_atomicUpdateExpression) {
			return LiteralExpression.ZERO;
		}

		// A transform gives nodes, as the wrapped update's type says.
		setSequenceType(m_atomicUpdateExpression.getSequenceType());
		return this;
	}

	/**
	 * Creates the execution plan.
	 * 
	 * @param executionPlan
	 *            execution plan which is extended by the translation
	 * @param contextStep
	 *            context step provider
	 * @return provider
	 * @throws TLException
	 */
	public final Provider translate(ExecutionPlan executionPlan,
			Provider contextStep) throws TLException {
		return translate(executionPlan, contextStep, null);
	}

	/**
	 * Creates the execution plan of an update that shares the processor of the parent update,
	 * or has its own if the parent is null.
	 */
	public final Provider translate(ExecutionPlan executionPlan,
			Provider contextStep, Update parent) throws TLException {
			
		// The PartialUpdate step is added ahead of the child's steps, and the child is translated
		// one scope deeper; the decrease must mirror the increase or later steps land in the wrong
		// scope.
		executionPlan.add(new PartialUpdate());				
		
		executionPlan.increaseScope();
		
		final Provider targetProvider = m_atomicUpdateExpression.translate(
				executionPlan, contextStep, parent);
		// Not reached if the child's translate throws, so the plan is left one scope deeper in
		// that case.
		executionPlan.decreaseScope();
		return targetProvider;
	}

	/**
	 * Sets the base.
	 * 
	 * @param baseReferences
	 *            reference set
	 * @param invalidate
	 *            whether the meta information should be invalidated
	 * @param schemaDefinition
	 *            schema definition
	 * @param scope
	 *            scope stack used during traversal
	 * @throws TLException
	 * 
	 * @see com.drabenix.xquery.compile.Expression#setBase(com.drabenix.xquery.compile.MetaReferenceSet,
	 *      boolean, com.drabenix.xquery.common.SchemaDefinition, Stack)
	 */
	public final void setBase(MetaReferenceSet baseReferences,
			boolean invalidate,
			SchemaDefinition schemaDefinition, Stack scope)
			throws TLException {
		
		m_atomicUpdateExpression.setBase(baseReferences,
				invalidate, schemaDefinition, scope);
	}

	/**
	 * Returns the specification class id of an expression. This is needed to
	 * uniquely identify expressions without costly access to the expression's
	 * class object.
	 * 
	 * @return class id
	 */
	public final int getClassId() {
		return CLASS_ID;
	}

	/**
	 * Passes the update messages (10 ignore result, 11 complex update, 12 transform) on to the
	 * wrapped update.
	 */
	public final void tell(int property) {
		m_atomicUpdateExpression.tell(property);
	}

	/**
	 * Composes the wrapped update, which stores its result unless that result is ignored.
	 */
	public final Provider compose(ExecutionPlan executionPlan,
			Provider contextStep) throws TLException {
		return m_atomicUpdateExpression.compose(executionPlan, contextStep);
	}

	/**
	 * Returns the generic meta information, which a path over the nodes of a transform starts
	 * from.
	 */
	public MetaReferenceSet getMetaInfo() {
		return verifyGenericallyDecorated();
	}

	public AtomicUpdateExpression getAtomicUpdateExpression() {
		return m_atomicUpdateExpression;
	}

	public void setAtomicUpdateExpression(
			AtomicUpdateExpression expression) {
		// Accepts null without a check, which makes translate and setBase fail with a
		// NullPointerException.
		m_atomicUpdateExpression = expression;
	}

	// ////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////
	// /////////////////// C L A S S L O A D I N G ///////////////////////////
	// ////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////

	static Class partialUpdateExpressionClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns the checked lookup failure into an error so it can be called from static
			// initializers.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
