package com.drabenix.xquery.compile.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.List;

/**
 * FTOrExpression is used by the <tt>Full Text</tt> facility in order to
 * represent the <tt>ftor</tt> grammar construct.  Counts for the
 * specified operands to this expression, and recognizes them as
 * <tt>Full Text</tt> expressions as well.
 *
 */
public class FTOrExpression extends FTSelectionExpression
{
	public static final int CLASS_ID = Expression.getUniqueClassId();

	/**
	 * The positive and negative operands are passed to the base class. The encoded operator
	 * records how many operands it has.
	 */
	public FTOrExpression(CharArrayReference nodetestLexical, Sequence positive, Sequence negative)
	{
		super(nodetestLexical, positive, negative);
	}

	protected FTOrExpression(FTOrExpression cloneMe)
	{
		super(cloneMe);
	}

	public final int getClassId()
	{
		return CLASS_ID;
	}

	public Sequence simplify() throws TLException
	{
		// consolidate() is called before the base simplification, so the operand count encoded
		// later reflects the consolidated operands.
		consolidate();

		return super.simplify();
	}

	public final Sequence copy()
	{
		return new FTOrExpression(this);
	}

	public final void implTranslateOperands(UnsyncStringBuffer matchTopology, List extractionOperands, ComparatorSet comparatorSet, ExecutionPlan executionPlan, Provider contextProvider) throws TLException
	{
		FTOperandFactory.encodeFTOr(matchTopology, this.getOperandCount());
	}
}
