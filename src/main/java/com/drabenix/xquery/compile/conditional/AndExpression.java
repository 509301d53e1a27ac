/*
 * Compile-time node for logical "and". simplifyImpl() folds the node to false when either side is
 * empty, and folds static sides by their effective boolean values. Otherwise it distributes the
 * node over an "or" side, rewriting (a or b) and c as an "or" of two "and" nodes. translate()
 * wraps any side that is not already a singleton boolean in an EBV step, then adds an And step
 * over both. restrict() pushes both sides onto the context step, while distribute() and
 * copyPropositions() build new trees.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.compile.Distributable;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.SequenceProperties;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.And;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;

public class AndExpression extends LogicExpression
{
	public static final int CLASS_ID = Expression.getUniqueClassId();

	public AndExpression(Sequence lhs, Sequence rhs)
	{
		super(lhs, rhs);
	}

	private AndExpression(AndExpression src)
	{ 
		super(src);
	}

	public final int getClassId()
	{
		return CLASS_ID;
	}

	public final Sequence simplifyImpl() throws TLException
	{
		boolean lhsStatic;
		boolean rhsStatic;
		int lhsCount;
		int rhsCount;

		lhsStatic = m_lhs.isStatic();
		rhsStatic = m_rhs.isStatic();
		lhsCount = m_lhs.getCount();
		rhsCount = m_rhs.getCount();

		// An empty side makes the whole test false; for example, () and $x folds to FNFalse.FALSE.
		if (lhsCount != 0 && rhsCount != 0)
		{
			if (lhsStatic && rhsStatic)
			{
				LiteralExpression lhs = (LiteralExpression) m_lhs;
				LiteralExpression rhs = (LiteralExpression) m_rhs;
				
				// With both sides static, the result is TRUE only when both effective boolean
				// values are the FNTrue.TRUE instance.
				return
					lhs.effectiveBooleanValue() == FNTrue.TRUE && rhs.effectiveBooleanValue() == FNTrue.TRUE
					? (Sequence) FNTrue.TRUE
					: (Sequence) FNFalse.FALSE;
			}
			else if (lhsStatic)
			{
				LiteralExpression lhs = (LiteralExpression) m_lhs;
				boolean bv = lhs.effectiveBooleanValue() == FNTrue.TRUE;
				
				// A true static left side reduces the node to its right side, and a false one
				// reduces it to FALSE; the rhsStatic branch below mirrors this.
				return bv ? m_rhs : (Sequence) FNFalse.FALSE;
			}
			else if (rhsStatic)
			{
				LiteralExpression rhs = (LiteralExpression) m_rhs;
				boolean bv = rhs.effectiveBooleanValue() == FNTrue.TRUE;
				
				return bv ? m_lhs : (Sequence) FNFalse.FALSE;
			}
			else
			{
				// The left side is tried first as the "or" to distribute over; if it is not an
				// "or", the right side is tried instead.
				OrExpression e = createOrGroups(m_lhs, m_rhs);
				
				if (e == null)
				{
					e = createOrGroups(m_rhs, m_lhs);
				}

				if (e != null)
				{
					return e;
				}
			}
		}
		else // result is false
		{
			return FNFalse.FALSE;
		}

		return this;
	}

	public Provider restrict(ExecutionPlan executionPlan, Provider ctxStep, boolean isPathPredicate)
	throws TLException
	{
		m_lhs.restrict(executionPlan, ctxStep, isPathPredicate);

		// The right side's lexical value is recorded as a restriction one scope level out, between
		// the restrictions of the two sides, and the scope is restored before the right side is
		// restricted.
		executionPlan.decreaseScope();
		executionPlan.addRestriction(ctxStep, isPathPredicate, m_rhs.getLexicalValue());
		executionPlan.increaseScope();

		return m_rhs.restrict(executionPlan, ctxStep, isPathPredicate);
	}

	public boolean isAnd()
	{
		return true;
	}

	public final Provider translate(ExecutionPlan executionPlan, Provider ctxStep) throws TLException
	{
		Provider lhs = m_lhs.translate(executionPlan, ctxStep);
		
		// if left hand side is not boolean
		if(!lhs.isSingleton() || lhs.getType() != 12)
			lhs = (Provider)executionPlan.add(new EBV(m_lhs.getLexicalValue(),lhs,true));

		Provider rhs = m_rhs.translate(executionPlan, ctxStep);

		// if right hand side is not boolean
		if(!rhs.isSingleton() || rhs.getType() != 12)
			rhs = (Provider)executionPlan.add(new EBV(m_rhs.getLexicalValue(),rhs,true));
		
		// Both sides are translated and wrapped before And is added, so the And step's inputs come
		// before it in the plan.
		return (Provider)executionPlan.add(new And(getLexicalValue(), lhs, rhs));
	}

	public Sequence copy()
	{
   		return new AndExpression(this);
	}
	
	/**
	 * Returns null unless lSide is an "or"; in that case the "or" node itself is reused and
	 * returned. For (a or b) and c, its sides become (b and c1) on the left and (a and c) on the
	 * right, where c1 is c.distribute(). Each new "and" is distributed again in the same way
	 * whenever one of its parts is itself an "or".
	 */
	private OrExpression createOrGroups(Sequence lSide, Sequence rSide)
	{
		OrExpression e = null;

		if (lSide.is(SequenceProperties.IS_LOGICAL_OPERATOR) && ((LogicExpression) lSide).isOr())
		{
			e = (OrExpression) lSide;
			
			Distributable c0 = (Distributable) rSide;
			Sequence c1 = c0.distribute();

			Distributable a = (Distributable) e.getLeftHandSide();
			Distributable b = (Distributable) e.getRightHandSide();

			LogicExpression left = new AndExpression(a, c0);
			left.setLexicalValue(m_lexicalValue);

			LogicExpression right = new AndExpression(b, c1);
			right.setLexicalValue(m_lexicalValue);

			OrExpression rightE = ((AndExpression) right).createOrGroups(c1, b);
			if (rightE == null)
			{
				rightE = ((AndExpression) right).createOrGroups(b, c1);
			}
			if (rightE != null) right = rightE;

			OrExpression leftE = ((AndExpression) left).createOrGroups(a, c0);
			if (leftE == null)
			{
				leftE = ((AndExpression) left).createOrGroups(c0, a);
			}
			if (leftE != null) left = leftE;

			// The sides are stored swapped: the branch built from b goes on the left and the
			// branch built from a goes on the right.
			e.setLeftHandSide(right);
			e.setRightHandSide(left);
			
			e.setLexicalValue(m_lexicalValue);
		}

		return e;
	}
	
	/**
	 * Builds a new "and" node from the distributed forms of both sides, leaving this node
	 * unchanged.
	 */
	public Distributable distribute()
	{
		return
			new AndExpression(
				((Distributable) m_lhs).distribute(), 
				((Distributable) m_rhs).distribute());
	}

	public LogicExpression copyPropositions(Stack varMapping)
	{
		// Both sides are copied through copySide with the given variable mapping. The unordered
		// flag, sequence type and lexical value are carried over below, with the sequence type
		// shared rather than rebuilt.
		Sequence lhs = copySide(m_lhs, varMapping);

		Sequence rhs = copySide(m_rhs, varMapping);
		
		AndExpression copy = new AndExpression(lhs, rhs);
		
		copy.m_isUnordered = m_isUnordered;
		copy.m_sequenceType = m_sequenceType;
		copy.m_lexicalValue = m_lexicalValue;
		
		return copy;
	}
}
