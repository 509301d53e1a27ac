/*
 * Cast expression that checks a value passed to a function against the declared argument type.
 * simplify may rebind the check inside a for that casts each value on its own. translate adds an
 * ArgumentCheck plan element over the translated cast and, when fn:data is applied here but not in
 * the cast, atomizes the check's output afterwards. fn:data is not pushed into the cast for a node
 * argument type, and the reported type follows fn:data only when the cast applied it.
 */
package com.drabenix.xquery.compile.optimized;

import java.util.Iterator;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.CastExpression;
import com.drabenix.xquery.compile.ForExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.VariableExpression;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.ArgumentCheck;

public class ArgumentCheckExpression extends CastExpression {

	/**
	 * Lexical value of the called function, handed to ArgumentCheck alongside this expression's
	 * own lexical value.
	 */
	private final CharArrayReference m_functionLexical;
	private final SequenceType m_argumentType;

	/** Set once the check has been wrapped in the cast of each of its untyped values. */
	private boolean m_isEachCast;

	/** Local name of the variable that takes each value of the check to cast it. */
	private static final CharArrayReference CAST_ITEM = new CharString("#argument-item");

	public ArgumentCheckExpression(final SequenceType argumentType, final Sequence cast, final CharArrayReference functionLexical, final CharArrayReference lexical) {
		super(false, argumentType, cast, lexical);
		m_functionLexical = functionLexical;
		m_argumentType = argumentType;
	}

	protected ArgumentCheckExpression(final ArgumentCheckExpression argumentCheckExpression) {
		super(argumentCheckExpression);
		m_argumentType = argumentCheckExpression.m_argumentType;
		m_functionLexical = argumentCheckExpression.m_functionLexical;
		m_isEachCast = argumentCheckExpression.m_isEachCast;
	}

	/**
	 * An atomic argument type given untyped values, or values of a type promotable to its item
	 * type, takes each of them cast to its item type, as an argument of a call that is not inlined
	 * does: the check is bound to a for whose return casts its variable.
	 */
	public Sequence simplify() throws TLException {

		final Sequence simplified = super.simplify();
		// Nothing is added when the inherited simplify rewrote the expression, when the wrap was
		// already done, or when the argument type is a node or untyped type.
		if(simplified != this || m_isEachCast || m_argumentType.isNode() || m_argumentType.isUntyped())
			return simplified;
		final SequenceType data = m_cast.getSequenceType().fnDataSequenceType(StaticContext.getInstance(), m_cast.getLexicalValue());
		// An untyped data type needs the cast outright and skips the loop; otherwise any item type
		// that does not match the target but is promotable to it sets isCast and ends the loop.
		boolean isCast = data.isUntyped();
		for(Iterator types = data.getItemTypes(); !isCast && types.hasNext();) {
			final ItemType item = (ItemType) types.next();
			isCast = !item.matches(m_argumentType.getItemType()) && item.isPromotableTo(m_argumentType.getItemType());
		}
		if(!isCast)
			return simplified;

		// The flag is set before simplify is called on the for, so any later simplify of this same
		// object returns at the guard above instead of wrapping it again; the copy constructor
		// carries the flag over.
		m_isEachCast = true;
		final QName name = StaticContext.getInstance().getNameTable().get(Namespaces.LOCAL_URI, CAST_ITEM);
		final ForExpression each = new ForExpression(name, EMPTY);
		// The for's return casts its variable to exactly one item of the argument's item type.
		each.setReturnExpression(new CastExpression(true, new SequenceType(m_argumentType.getItemType(), SequenceType.EXACTLY_ONE),
				new VariableExpression(name), getLexicalValue()));
		each.setBase(null, false, null, new Stack());
		each.setBoundExpression(this);
		each.setLexicalValue(getLexicalValue());
		return each.simplify();
	}

	public final Provider translate(final ExecutionPlan executionPlan, final Provider contextItem) throws TLException {

		final Provider cast = m_cast.translate(executionPlan, contextItem);
		Provider check = new ArgumentCheck(m_functionLexical, getLexicalValue(), cast, m_argumentType, m_cast.isFNDataApplied());
		executionPlan.add(check);
		// When atomization is applied to this check but not to the cast, the check's output is
		// consumed and then read through an indirect provider in atomizing navigation mode,
		// single-valued when the argument type cannot be multiple.
		if(!m_cast.isFNDataApplied() && isFNDataApplied()) {
			executionPlan.add(new Consume(check, false));
			check = check.indirect(InputMode.NAVIGATE_ATOMIZE, check.getType(), !m_argumentType.mayBeMultiple());
			executionPlan.add(check);
		}

		return check;
	}

	public final SequenceType getSequenceType() {

		SequenceType sequenceType = super.getSequenceType();

		if(m_cast.isFNDataApplied()) {
			// A TLException from the fn:data conversion is swallowed, leaving the inherited
			// sequence type.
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
		// For a node argument type, fn:data is not delegated to the cast.
		if(!m_argumentType.isNode())
			super.delegateFnData();
	}

	protected SequenceType getCastType() {
		return m_argumentType;
	}

	/**
	 * Empty override, so the inherited hook does nothing for an argument check.
	 */
	protected void illegalTreat() {
	}
}
