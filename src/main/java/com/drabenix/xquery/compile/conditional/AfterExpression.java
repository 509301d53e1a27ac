/*
 * Compile-time node for the node-order test that asks whether the left node comes after the right
 * one. It reuses NodeComparisonExpression with the greater-than operator, and copy() duplicates it
 * through the private copy constructor.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;

public class AfterExpression extends NodeComparisonExpression
{
	public static final int CLASS_ID = Expression.getUniqueClassId();

	public AfterExpression(Sequence lhs, Sequence rhs)
	{
		super(lhs, rhs);
		m_operator = Operators.GREATER_THAN;
	}

	private AfterExpression(AfterExpression src)
	{
		super(src);
	}

	public int getClassId()
	{
		return CLASS_ID;
	}

	public Sequence copy()
	{
   		return new AfterExpression(this);
	}
}
