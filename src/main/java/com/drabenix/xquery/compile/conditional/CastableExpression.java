/*
 * Compile-time node for the "castable as" test on a single operand. simplify() resolves the target
 * type, simplifies the operand and compares its atomized type with the target. It folds to TRUE or
 * FALSE when the answer is known at compile time: an empty operand, a cast that is certain for
 * most occurrence indicators, or a static literal that is trial-cast. Otherwise a CastableAs step
 * decides at runtime. m_isNegated inverts every answer, both the folded ones and the runtime
 * step's.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Cast;
import com.drabenix.xquery.plan.physical.CastableAs;
import com.drabenix.xquery.plan.physical.Provider;

public class CastableExpression extends ConditionalExpression
{
	public final static int CLASS_ID = Expression.getUniqueClassId();
	
	public SequenceType m_castableType;
	/**
	 * Inverts the test's result; it starts false and is carried over by the copy constructor.
	 */
	public boolean m_isNegated;

	static Class castableExpressionClass;

	public CastableExpression(Sequence lhs, SequenceType castableType)
	{
		super(lhs, null);
		m_castableType = castableType;
		m_isNegated = false;

		assert m_lhs != null;
		assert m_castableType != null;
	}

	private CastableExpression(CastableExpression src)
	{
		super(src);
		m_castableType = src.m_castableType;
		m_isNegated = src.m_isNegated;
	}

	public final int getClassId()
	{
		return CLASS_ID;
	}

	public final Sequence simplify() throws TLException
	{
		SequenceType fromType;
		m_castableType = m_castableType.resolve();

		m_lhs = m_lhs.simplify();

		// The operand is cast by its atomized values, as fn:data gives them.
		fromType = m_lhs.getSequenceType().fnDataSequenceType(StaticContext.getInstance(),
			m_lhs.getLexicalValue());

		// An empty operand is castable to an optional type only. It folds here, as it counts as static.
		if (fromType.isEmpty())
		{
			// For example, target xs:integer? with m_isNegated false folds to TRUE, while target
			// xs:integer folds to FALSE.
			return m_castableType.isOptional() != m_isNegated
				? (Sequence) FNTrue.TRUE
				: (Sequence) FNFalse.FALSE;
		}

		int occurs = m_castableType.getOccurrenceIndicator();
		boolean castable = m_castableType.isCastableFrom(fromType);
		// A certain cast folds to TRUE at once unless the target's occurrence indicator is -4 or
		// -2; those cases fall through to the checks below.
		if (castable
			&& occurs != -4
			&& occurs != -2
		)
		{
			return m_isNegated 
				? (Sequence) FNFalse.FALSE
				: (Sequence) FNTrue.TRUE;
		}

		boolean maybeCastable = m_castableType.maybeCastableFrom(fromType);
		if (castable || maybeCastable)
		{
			// A possible cast on a static operand is settled by a trial cast, so it never reaches
			// runtime.
			if (m_lhs.isStatic())
			{
				return staticCastable(
					m_castableType.getItemType(),
					((LiteralExpression) m_lhs).getValue()
				);
			}
		}

		// Before the node is kept for runtime, the operand gets callFnData, which matches the
		// fn:data-based type used for the checks above.
		m_lhs.callFnData();

		return this;
	}

	public final Provider translate(ExecutionPlan executionPlan, Provider ctxStep) throws TLException
	{
		Provider lhs = m_lhs.translate(executionPlan, ctxStep);
		
		Provider castable = (Provider) executionPlan.add(
			new CastableAs(getLexicalValue(),
			lhs,
			m_castableType, m_isNegated));

		return castable;
	}

	private final LiteralExpression staticCastable(ItemType target, TypedValue tv)
	{
		TypedValue result = TypedValueFactory.typedValueFor(target.getBasicType());

		// User-defined targets get Cast.augment applied to the fresh value before the trial cast.
		if (target.isUserDefined())
		{
			Cast.augment(result, target);
		}

		try
		{
			// Any TLException from the cast means the value is not castable; for example, the
			// string "abc" cast to xs:integer throws, giving FALSE, or TRUE when negated.
			result.castFrom(tv);
		}
		catch (TLException x)
		{
			return m_isNegated
				? FNTrue.TRUE
				: FNFalse.FALSE;
		}

		return m_isNegated
			? FNFalse.FALSE
			: FNTrue.TRUE;
	}

	public Sequence copy()
	{
   		return new CastableExpression(this);
	}

	static Class loadClass(String s)
	{
		try
		{
			// A missing class becomes an unchecked NoClassDefFoundError.
			return Class.forName(s);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
