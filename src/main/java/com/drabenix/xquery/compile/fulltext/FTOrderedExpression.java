/*
 * Represents the ordered proximity option as a selection that starts with only a lexical value.
 * Through the inherited modify it adds the selection it wraps as an operand and returns itself,
 * and its translation writes only the ordered operator into the match topology.
 */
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
 * FTOrderedExpression is used by the <tt>Full Text</tt> facility in order to
 * represent the <tt>ordered</tt> grammar construct.
 *
 */
public class FTOrderedExpression extends FTProximityOperator
{
	public static final int CLASS_ID = Expression.getUniqueClassId();

	public FTOrderedExpression(CharArrayReference nodetestLexical)
	{
		super(nodetestLexical);
	}

	protected FTOrderedExpression(FTOrderedExpression cloneMe)
	{
		super(cloneMe);
	}

	public final int getClassId()
	{
		return CLASS_ID;
	}

	public final Sequence copy()
	{
		return new FTOrderedExpression(this);
	}

	public final void implTranslateOperands(UnsyncStringBuffer matchTopology, List extractionOperands, ComparatorSet comparatorSet, ExecutionPlan executionPlan, Provider contextProvider) throws TLException
	{
		// Unlike translateDynamicOperand in the base class, nothing is added to the execution plan
		// or the extraction operands here.
		FTOperandFactory.encodeFTOrdered(matchTopology);
	}
}
