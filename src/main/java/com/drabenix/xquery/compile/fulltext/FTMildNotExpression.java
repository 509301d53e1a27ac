/*
 * Represents a mild-not selection built from a positive and a negative operand, both passed to the
 * base constructor. Its translation writes only the mild-not operator into the match topology.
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

public class FTMildNotExpression extends FTSelectionExpression
{
	public static final int CLASS_ID = Expression.getUniqueClassId();

	public FTMildNotExpression(CharArrayReference nodetestLexical, Sequence positive, Sequence negative)
	{
		super(nodetestLexical, positive, negative);
	}

	protected FTMildNotExpression(FTMildNotExpression cloneMe)
	{
		super(cloneMe);
	}

	public final int getClassId()
	{
		return CLASS_ID;
	}

	public Sequence simplify() throws TLException
	{
		return super.simplify();
	}

	public final Sequence copy()
	{
		return new FTMildNotExpression(this);
	}

	public final void implTranslateOperands(UnsyncStringBuffer matchTopology, List extractionOperands, ComparatorSet comparatorSet, ExecutionPlan executionPlan, Provider contextProvider) throws TLException
	{
		// No extraction operand or plan step is added here, and the comparator set, execution plan
		// and context provider go unused.
		FTOperandFactory.encodeFTMildNot(matchTopology);
	}
}
