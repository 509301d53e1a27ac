package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.flow.AtomicSequence;
import com.drabenix.xquery.plan.physical.flow.CheckIteration;

import java.util.ArrayList;

/**
 * PrimaryStep
 */
public class PrimaryStep extends Step {

	/** Class identifier.*/
	public static final int STEP_ID = Expression.getUniqueClassId();

	/** The primary expression of this step. */
	protected Sequence m_sequence;


	/**
	 * Default constructor. No predicates are present for this step.
	 * @param axis The axis that this step selects nodes from.
	 * @param sequence The primary expression.
	 */
	public PrimaryStep(
		int axis,
		Sequence sequence
	) {
		// A null predicate list is passed on to Step in this case.
		this(axis, sequence, null);
	}


	/**
	 * Default constructor.
	 * @param axis The axis that this step selects nodes from.
	 * @param sequence The primary expression.
	 * @param predicates The predicates for this primary expression.
	 */
	public PrimaryStep(
		int axis,
		Sequence sequence,
		ArrayList predicates
	) {
		super(axis, predicates);

		//TODO: are we requiring too much?
		assert sequence != null : "PrimaryStep(): sequence is null.";

		m_sequence = sequence;
	}
	/**
	 * Copy constructor.
	 * @param primaryStep The primary step that is being copied.
	 */
	public PrimaryStep(PrimaryStep primaryStep) {
		super(primaryStep);

		// The primary expression is deep-copied, so the two steps can be simplified and inlined
		// without affecting each other.
		m_sequence = primaryStep.m_sequence.copy();
	}
	/*
	 ********************************************************************
	 * Begin methods implementing Step.
	 ********************************************************************
	 */
	/**
	 * Resolves this step. Nothing needs to be resolved for a primary step.
	 * @param staticContext The static context information.
	 * @return A reference to the step.
	 * @exception TLException
	 */
	public final Step resolve(StaticContext staticContext)
		throws TLException {

		return this;
	}
	/**
	 * Returns the sequence type of this step.
	 * @param includeStarOccurrence True if the star occurrence should be
	 * included in the sequence type.
	 * @return The sequence type of this step.
	 */
	public final SequenceType getSequenceType(
		final boolean includeStarOccurrence) {

		// The occurrence is always -1, whatever includeStarOccurrence says.
		return new SequenceType(
			m_sequence.getSequenceType(), SequenceType.ZERO_OR_MORE
		);
	}
	/**
	 * For the path expression E1/E2, a MetaReferenceSet can be extracted from
	 * the E1 portion. This method can simplify the functionality of the
	 * setBase method of the PathExpression class.
	 * @return A sequence that should be used to set the static type of the
	 * next step sequence.
	 */
	public final Sequence extractBase() {
		return m_sequence;
	}
	/**
	 * Not supported for a primary step.
	 * @param schemaIterator The schema iterator.
	 * @param baseNode The base meta node.
	 * @param invalidate The invalidate flag.
	 * @param definition The schema definition.
	 * @param stack The stack that can be used to prune meta references.
	 * @exception UnsupportedOperationException Always.
	 */
	public final void setBase(
		final SchemaIterator schemaIterator,
		final MetaNode baseNode,
		final boolean invalidate,
		final SchemaDefinition definition,
		final Stack stack
	) throws TLException {
		throw new UnsupportedOperationException();
	}
	/**
	 * Simplifies the primary expression of this step.
	 * @exception TLException
	 */
	public final void simplify() throws TLException {
		m_sequence = m_sequence.simplify();
	}
	/**
	 * Verify that this prediate list is compatable with the node type.
	 */
	public final void verify() throws TLException {
		// All predicates are compatible with this type.
	}
	/**
	 * Creates the correct sequence type for the provider.
	 * @param lexicalValue The lexical value of the step.
	 * @param executionPlan The execution plan for the query.
	 * @param contextInputMode The input mode.
	 * @param inputSequence The input to this step.
	 * @exception TLException
	 * @return The first provider of a provider chain.
	 */
	public final Provider translate(
		final CharArrayReference lexicalValue,
		final ExecutionPlan executionPlan,
		final int contextInputMode,
		final Refinable inputSequence
	) throws TLException {

		Provider sequence = inputSequence;

		// a context item inside a path is a special case
		if (m_sequence.getCount() != 1
		 || m_sequence.itemAt(0).getClassId() !=
			ContextItemExpression.CLASS_ID) {

			NOP composition = new NOP();

			// The same NOP is given to both the CheckIteration step and the AtomicSequence, so the
			// iteration and the composed result share one joining point.
			PlanStep iteration = executionPlan.add(new CheckIteration(inputSequence, composition));

			sequence = m_sequence.translate(executionPlan, inputSequence);

			// The predicates filter the primary expression's items for each input item: they
			// restrict its provider before the AtomicSequence, as in a parenthesised step.
			if (m_predicates != null)
				sequence = new PredicatedExpression(lexicalValue, m_sequence, m_predicates, false).filter(executionPlan, iteration, sequence);

			sequence = new AtomicSequence(
				inputSequence, sequence, composition
			);

			executionPlan.add(sequence);
		}

		return sequence;
	}
	/**
	 * Returns the type test for this node. Used to determine duplicate
	 * elimination.
	 * @return The type test for this node.
	 */
	public final int getNodeTest() {
		// The fixed node test 8 is what duplicate elimination sees for every primary step.
		return 8;
	}
	/*
	 ********************************************************************
	 * Begin methods implementing Expression
	 ********************************************************************
	 */
	/**
	 * Copies this expression.
	 * @return A copy of this expression.
	 */
	public Step copy() {
		return new PrimaryStep(this);
	}
	/**
	 * Returns the step type.
	 * @return The step type.
	 */
	public int getStepKind() {
		return STEP_ID;
	}
	/**
	 * Returns the primary expression for this step.
	 * @return The primary expression for this step.
	 */
	public final Sequence getPrimaryExpression() {
		return m_sequence;
	}
	/**
	 * Inlines constants and external variables. This only inlines non-static
	 * sequences that are passed into the function.
	 * @exception TLException   Any exception thrown during inline().
	 */
	public final void inline() throws TLException {
		m_sequence = m_sequence.inline();
		// The primary expression is inlined before the inherited inlining in Step.
		super.inline();
	}

}
