package com.drabenix.xquery.compile.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.fulltext.FullTextOperand;
import com.drabenix.xquery.plan.physical.functions.Argument;

import java.util.List;

/**
 * FTProximityOperator is a base class for expressions that provide
 * proximity-related options in <tt>Full Text</tt>.
 *
 */
abstract class FTProximityOperator extends FTSelectionExpression implements FTModifier
{
	protected FTProximityOperator(CharArrayReference lexicalValue)
	{
		super(lexicalValue);
	}

	protected FTProximityOperator(FTProximityOperator cloneMe)
	{
		super(cloneMe);
	}

	/**
	 * Unlike match options, a proximity operator becomes the new parent. It adds the selection as
	 * its operand and returns itself in place of that selection.
	 */
	public final FTSelectionExpression modify(FTSelectionExpression selection)
	{
		add(selection);

		return this;
	}

	/**
	 * The result is a negative 1-based index into extractionOperands. For example, with three
	 * operands already present, this adds the fourth and returns -4.
	 */
	protected final int translateDynamicOperand(Sequence expression, List extractionOperands, ExecutionPlan executionPlan, Provider contextProvider) throws TLException
	{
		// Translate this SequenceExpression to a Provider.
		Provider operand = expression.translate(executionPlan, contextProvider);

		// Place the SequenceExpression within an Argument iterator, to
		// evaluate the expression during execution of the plan.
		Argument argument = new Argument(getLexicalValue(), expression.getLexicalValue(), operand, ImmutableSequenceType.ONE_INTEGER, InputMode.NAVIGATE_ATOMIZE);

		// Place the index of this Argument iterator into the extractionOperands
		// list, so this item can be tracked during execution.
		FullTextOperand fullTextOperand = new FullTextOperand(extractionOperands.size(), argument);

		// The argument is added to the plan before its FullTextOperand, since the operand reads
		// from it.
		executionPlan.add(argument);
		executionPlan.add(fullTextOperand);
		extractionOperands.add(fullTextOperand);

		// Return the current size of the list storing the dynamic operands
		// as a negative number, which marks the operand as dynamic.
		return -extractionOperands.size();
	}
}
