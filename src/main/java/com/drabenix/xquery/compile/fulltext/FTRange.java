/*
 * Holds the bounds of a full-text range, each an optional sequence, and passes the setBase,
 * inline, simplify and copy steps on to them. When one sequence object is given as both bounds the
 * range is exact, and each step then keeps the upper bound aliased to the lower one instead of
 * processing it separately. After simplify has checked the bound types, the static getters read
 * the bounds as integer literals, with defaults for a missing bound.
 */
package com.drabenix.xquery.compile.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.error.TypeException;

public final class FTRange
{
	private final CharArrayReference m_lexical;
	private Sequence m_lowerBound;
	private Sequence m_upperBound;
	/**
	 * True only when both bounds are the very same object, compared by reference.
	 */
	private final boolean m_isExact;

	public FTRange(CharArrayReference lexicalValue, Sequence lowerBound, Sequence upperBound)
	{
		assert lexicalValue != null : "FTRange(): lexical is null.";
		m_lexical = lexicalValue;

		assert lowerBound != null || upperBound != null : "FTRange(): must have at least one bound.";
		m_lowerBound = lowerBound;
		m_upperBound = upperBound;

		m_isExact = lowerBound == upperBound;
	}

	public final void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schemaDefinition, Stack scope) throws TLException
	{
		if (m_lowerBound != null)
		{
			m_lowerBound.setBase(baseReferences, invalidate, schemaDefinition, scope);
		}

		// Skipped for an exact range, because the upper bound is the lower one already handled
		// above.
		if (m_upperBound != null && ! m_isExact)
		{
			m_upperBound.setBase(baseReferences, invalidate, schemaDefinition, scope);
		}
	}

	public final void inline() throws TLException
	{
		m_lowerBound = m_lowerBound != null ? m_lowerBound.inline() : null;
		// The lower bound is inlined first so an exact range can reuse its result as the upper
		// bound.
		m_upperBound = m_upperBound != null ? m_isExact ? m_lowerBound : m_upperBound.inline() : null;
	}

	public final void simplify() throws TLException
	{
		m_lowerBound = m_lowerBound != null ? m_lowerBound.simplify() : null;
		m_upperBound = m_upperBound != null ? m_isExact ? m_lowerBound : m_upperBound.simplify() : null;

		// Each bound must be non-empty and either an xs:integer or untyped.

		if (m_lowerBound != null && (m_lowerBound.getCount() == 0 || ! m_lowerBound.getSequenceType().matchesItemType(BaseAtomicType.XS_INTEGER) && ! m_lowerBound.getSequenceType().isUntyped()))
		{
			// Reached when a bound is empty, or typed as neither xs:integer nor untyped; an
			// xs:string literal bound, for example, is reported here.
			StaticContext.getInstance().error(TypeException.ftRangeOperandInvalid(m_lowerBound.getLexicalValue().toString(), m_lexical.toString()));
		}
		if (m_upperBound != null && ! m_isExact && (m_upperBound.getCount() == 0 || ! m_upperBound.getSequenceType().matchesItemType(BaseAtomicType.XS_INTEGER) && ! m_upperBound.getSequenceType().isUntyped()))
		{
			StaticContext.getInstance().error(TypeException.ftRangeOperandInvalid(m_upperBound.getLexicalValue().toString(), m_lexical.toString()));
		}

		if (m_lowerBound != null)
		{
			m_lowerBound.callFnData();
		}

		if (m_upperBound != null)
		{
			m_upperBound.callFnData();
		}
	}

	public final FTRange copy()
	{
		Sequence lowerBound = m_lowerBound != null ? m_lowerBound.copy() : null;
		// Copying the lower bound once and reusing it keeps the copy exact, since the new FTRange
		// compares the two bounds by reference.
		Sequence upperBound = m_upperBound != null ? m_isExact ? lowerBound : m_upperBound.copy() : null;

		return new FTRange(m_lexical, lowerBound, upperBound);
	}

	public final boolean isStatic()
	{
		return (m_lowerBound == null || m_lowerBound.isStatic()) && (m_upperBound == null || m_upperBound.isStatic());
	}

	public final boolean isLowerBoundStatic()
	{
		return m_lowerBound == null || m_lowerBound.isStatic();
	}

	public final boolean isUpperBoundStatic()
	{
		return m_upperBound == null || m_upperBound.isStatic();
	}

	public final int getLowerBoundStatic()
	{
		assert isLowerBoundStatic() : "FTRange::getLowerBoundStatic(): lower bound is not static.";

		// A missing lower bound reads as 0; a present one must by now be an xs:integer literal, or
		// the casts fail.
		return m_lowerBound != null ? ((XSInteger)((LiteralExpression)m_lowerBound).getValue()).getIntegerValue() : 0;
	}

	public final int getUpperBoundStatic()
	{
		assert isUpperBoundStatic() : "FTRange::getUpperBoundStatic(): upper bound is not static.";

		// A missing upper bound reads as Integer.MAX_VALUE, so a range with only a lower bound of
		// 3 covers 3 to Integer.MAX_VALUE.
		return m_upperBound != null ? ((XSInteger)((LiteralExpression)m_upperBound).getValue()).getIntegerValue() : Integer.MAX_VALUE;
	}

	public final Sequence getLowerBound()
	{
		return m_lowerBound;
	}

	public final Sequence getUpperBound()
	{
		return m_upperBound;
	}
}
