/*
 * Compile-time node for the node-order test that asks whether the left node comes before the right
 * one. It reuses NodeComparisonExpression with the less-than operator, and copy() duplicates it
 * through the private copy constructor.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;

public class BeforeExpression extends NodeComparisonExpression
{
	public static final int CLASS_ID = Expression.getUniqueClassId();

	public BeforeExpression(Sequence lhs, Sequence rhs)
	{
		super(lhs, rhs);
		m_operator = Operators.LESS_THAN;
	}

	private BeforeExpression(BeforeExpression src)
	{
		super(src);
	}

	public int getClassId()
	{
		return CLASS_ID;
	}

	public Sequence copy()
	{
   		return new BeforeExpression(this);
	}
}
