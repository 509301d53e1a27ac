package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Expression for the context item, kept in lexical form as fs:dot; its static type comes from the
 * static context when simplify runs.
 */
public class ContextItemExpression extends Expression {

    public static final int CLASS_ID = Expression.getUniqueClassId();

	private final CharArrayReference LEXICAL = new CharString("fs:dot");

	public ContextItemExpression() {
		m_lexicalValue = LEXICAL;
	}

	private ContextItemExpression(ContextItemExpression src) {
		super(src);
		m_lexicalValue = src.m_lexicalValue;
	}

	/**
	 * Holds no subexpressions, so inlining has nothing to replace and the same instance is
	 * returned.
	 */
	public final Sequence inline() throws TLException {
		return this;
	}

	public final int getCount() {
		return 1;
	}

	
	public final int getClassId() {
		return CLASS_ID;
	}

	public final boolean isStatic() {
		return false;
	}

	/**
	 * Resolves the static type and takes over the given base references.
	 * 
	 * @throws TLException	if an error occurs.
	 */
	public void setBase(MetaReferenceSet references, boolean invalidate, SchemaDefinition schemaManager, Stack scope) throws TLException {
		if (m_sequenceType != null) {
			m_sequenceType.resolve();
		}
		if (references != null) {
			m_metaReferenceSet = references;
			m_metaReferenceSet.incrementRefs();
		}
	}

	/**
	 * Hands out the set taken over in setBase; the reference count raised there is left as it is,
	 * so callers may ask for the set more than once.
	 */
	public MetaReferenceSet getMetaInfo() {
		return m_metaReferenceSet;
	}

	/**
	 * Set the static type of the context item expression.
	 * 
	 * @return	this, or the empty expression if the context type is empty
	 */
	public final Sequence simplify() throws TLException {
		StaticContext staticContext = StaticContext.getInstance();
		m_sequenceType = staticContext.getContextType();
		// An empty context type makes the whole expression the empty expression, so no sequence
		// type is built for it.
		if (m_sequenceType != SequenceType.EMPTY) {
			m_sequenceType = new SequenceType(m_sequenceType, SequenceType.EXACTLY_ONE);
		} else {
			return Expression.EMPTY;
		}
		return this;
	}

	public final Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException {
		assert executionPlan != null: "VariableExpression::translate(): " + "executionPlan is null.";
		int inputMode = inputMode(false);
		// Input mode 4 defers to the context step, but only when that step's disposition is 's'
		// and it does not atomize (8), which would give no node; otherwise the expression's own
		// mode is kept.
		if ((inputMode == InputMode.NAVIGATE_CONTEXT)
				&& (contextStep.getDisposition() == Disposition.SEQUENCE) && contextStep.getInputMode() != InputMode.NAVIGATE_ATOMIZE) {
			inputMode = contextStep.getInputMode();
		}
		return (Provider) executionPlan.add(contextStep.indirect(inputMode, getBasicType(), true));
	}

	public final long getSource() {
		return 0;
	}

	public Sequence copy() {
		return new ContextItemExpression(this);
	}


}
