/*
 * Run-time form of fn:tokenize built by FNTokenize.simplify, typed as one or more xs:string and
 * never static. It keeps the argument list plus the index of a regex registered in the
 * StaticContext, negative when none was compiled. translate feeds a Tokenize plan element either
 * the input alone or the input, pattern and flags.
 */
package com.drabenix.xquery.compile.regexp;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.regexp.Tokenize;

public class TokenizeExpression extends Expression {

	public static final int CLASS_ID = Expression.getUniqueClassId();

	private static final SequenceType RETURN_TYPE;

	static {
		// One instance shared by every TokenizeExpression and set as its sequence type in the
		// constructor.
		RETURN_TYPE = new SequenceType(BaseAtomicType.XS_STRING, SequenceType.ONE_OR_MORE);
	}

	/**
	 * Negative when FNTokenize found the pattern or flags not static and so registered no regex.
	 */
	private final int m_regExpIndex;
	/**
	 * The list FNTokenize built, with a third entry appended for a two-argument call; inline
	 * rewrites its entries in place.
	 */
	private final ArgumentList m_arguments;

	public TokenizeExpression(final CharArrayReference lexical, final int regExpIndex, final ArgumentList arguments) {
		super();
		assert lexical != null : "TokenizeExpression(): lexical is null.";
		assert arguments != null : "TokenizeExpression(): arguments is null.";
		setLexicalValue(lexical);
		setSequenceType(RETURN_TYPE);
		m_regExpIndex = regExpIndex;
		m_arguments = arguments;
	}

	public final Sequence inline() throws TLException {
		final int argumentCount = m_arguments.getCount();
		for(int i = 0; i < argumentCount; i++) {
			final Sequence argument = m_arguments.argumentAt(i);
			// Each argument is replaced by its inlined form, while this expression stays the same
			// object.
			m_arguments.setArgument(i, argument.inline());
		}
		return this;
	}

	public void setBase(final MetaReferenceSet baseReferences, final boolean invalidate, final SchemaDefinition schemaDefinition, final Stack baseReferencesStack) throws TLException {

		final int count = m_arguments.getCount();
		for(int i = 0; i < count; i++)
			m_arguments.argumentAt(i).setBase(baseReferences, invalidate, schemaDefinition, baseReferencesStack);
	}

	/**
	 * Always false, so this node stays in the tree even for literal arguments; FNTokenize.simplify
	 * never folds the call either.
	 */
	public final boolean isStatic() {
		return false;
	}

	public final Sequence simplify() {
		return this;
	}

	public final Sequence copy() {
		// The regex index is kept, so the copy refers to the same registered regex as this
		// expression.
		return new TokenizeExpression(getLexicalValue(), m_regExpIndex, m_arguments.copy(null, true));
	}

	public final Provider translate(final ExecutionPlan executionPlan, final Provider contextItem) throws TLException {

		assert executionPlan != null : "MatchesExpression::translate(): executionPlan is null.";

		// Create an Tokenize execution plan element with the appropriate number of arguments

		if(m_regExpIndex >= 0) {

			// For example, fn:tokenize($s, ',') registered ',' at compile time, so only $s is
			// translated and Tokenize receives the index and one argument.
			final Provider[] arguments = {
				translateArgument(executionPlan, 0, BaseAtomicType.XS_STRING, -3, contextItem)
			};

			return (Provider)executionPlan.add(new Tokenize(getLexicalValue(), m_regExpIndex, arguments));

		}
		else {

			// With index -1 the input, pattern and flags are all translated, in that order; the
			// flags entry exists because FNTokenize appends Expression.EMPTY to a two-argument
			// call.
			final Provider[] arguments = {
				translateArgument(executionPlan, 0, BaseAtomicType.XS_STRING, -3, contextItem),
				translateArgument(executionPlan, 1, BaseAtomicType.XS_STRING, -4, contextItem),
				translateArgument(executionPlan, 2, BaseAtomicType.XS_STRING, -4, contextItem)
			};

			return (Provider)executionPlan.add(new Tokenize(getLexicalValue(), arguments));

		}
	}

	public final int getClassId() {
		return CLASS_ID;
	}

	/**
	 * Translates the argument at sequenceIndex, wraps it in an Argument plan element with the
	 * function's and the argument's lexical values, the expected item type and the occurrence
	 * code, adds it to the plan and returns it.
	 */
	protected final Provider translateArgument(final ExecutionPlan executionPlan, final int sequenceIndex, final ItemType itemType, final int occurrenceIndicator, final Provider contextItem) throws TLException {

		assert executionPlan != null : "MatchesExpression::translateArgument(): executionPlan is null.";
		assert itemType != null : "MatchesExpression::translateArgument(): executionPlan is null.";
		assert sequenceIndex >= 0 && sequenceIndex < m_arguments.getCount() : "MatchesExpression::translateArgument(): sequence index out of range.";

		final Sequence sequence = m_arguments.argumentAt(sequenceIndex);
		final Provider translated = sequence.translate(executionPlan, contextItem);

		// translate passes one occurrence code for the input and another for the pattern and
		// flags, so the code carried here depends on which argument is being wrapped.
		final Provider argument = new Argument(getLexicalValue(), sequence.getLexicalValue(), translated, itemType, occurrenceIndicator, 8);
		executionPlan.add(argument);

		return argument;
	}
}
