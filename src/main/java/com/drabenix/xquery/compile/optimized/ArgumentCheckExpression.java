package com.drabenix.xquery.compile.optimized;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.compile.CastExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.ArgumentCheck;

/**
 * Cast node that wraps a function argument in an ArgumentCheck, reporting errors with the calling
 * function's lexical value.
 */
public class ArgumentCheckExpression extends CastExpression {

	private final CharArrayReference m_functionLexical;
	private final SequenceType m_argumentType;

	public ArgumentCheckExpression(final SequenceType argumentType, final Sequence cast, final CharArrayReference functionLexical, final CharArrayReference lexical) {
		super(false, argumentType, cast, lexical);
		m_functionLexical = functionLexical;
		m_argumentType = argumentType;
	}

	protected ArgumentCheckExpression(final ArgumentCheckExpression argumentCheckExpression) {
		super(argumentCheckExpression);
		m_argumentType = argumentCheckExpression.m_argumentType;
		m_functionLexical = argumentCheckExpression.m_functionLexical;
	}

	public final Provider translate(final ExecutionPlan executionPlan, final Provider contextItem) throws TLException {

		final Provider cast = m_cast.translate(executionPlan, contextItem);
		Provider check = new ArgumentCheck(m_functionLexical, getLexicalValue(), cast, m_argumentType, m_cast.isFNDataApplied());
		executionPlan.add(check);
		// When the wrapped expression did not apply fn:data but this node did, the check is
		// consumed and its result is taken through an indirection; its cardinality follows whether
		// the argument type may be multiple.
		if(!m_cast.isFNDataApplied() && isFNDataApplied()) {
			executionPlan.add(new Consume(check, false));
			check = check.indirect(8, check.getType(), !m_argumentType.mayBeMultiple());
			executionPlan.add(check);
		}

		return check;
	}

	public final SequenceType getSequenceType() {

		SequenceType sequenceType = super.getSequenceType();

		// Errors from deriving the fn:data type are swallowed, leaving the plain cast type.
		if(m_cast.isFNDataApplied()) {
			try {
				sequenceType = sequenceType.fnDataSequenceType(StaticContext.getInstance(), m_cast.getLexicalValue());
			}
			catch(TLException exception) {
			}
		}

		return sequenceType;
	}

	public Sequence copy() {
		return new ArgumentCheckExpression(this);
	}

	protected void delegateFnData() throws TLException {
		// Node-typed arguments keep their nodes, so fn:data is not delegated for them.
		if(!m_argumentType.isNode())
			super.delegateFnData();
	}

	protected SequenceType getCastType() {
		return m_argumentType;
	}

	/**
	 * Left empty, so no treat error is raised here.
	 */
	protected void illegalTreat() {
	}
}
