/*
 * Run-time form of fn:matches built by FNMatches.simplify, always typed as one xs:boolean and
 * never static. It holds the argument list and the index of a regex registered in the
 * StaticContext, or a negative index when none was compiled. inline and setBase pass through to
 * each argument. translate emits a Matches plan element fed either by the input alone, when the
 * index is valid, or by input, pattern and flags.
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
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.regexp.Matches;

public class MatchesExpression extends Expression {

	public static final int CLASS_ID = Expression.getUniqueClassId();

	/**
	 * Index into the StaticContext's registered regexes; negative when the pattern or flags were
	 * not static.
	 */
	private final int m_regExpIndex;
	/**
	 * The same list object the caller passed in, so inline replaces entries in the caller's list
	 * too.
	 */
	private final ArgumentList m_arguments;

	public MatchesExpression(final CharArrayReference lexical, final int regExpIndex, final ArgumentList arguments) {
		super();
		assert lexical != null : "MatchesExpression(): lexical is null.";
		assert arguments != null : "MatchesExpression(): arguments is null.";
		setLexicalValue(lexical);
		setSequenceType(ImmutableSequenceType.ONE_BOOLEAN);
		m_regExpIndex = regExpIndex;
		m_arguments = arguments;
	}

	public final Sequence inline() throws TLException {
		final int argumentCount = m_arguments.getCount();
		// Each argument is replaced by its inlined form, and the expression itself is returned
		// unchanged.
		for(int i = 0; i < argumentCount; i++)
			m_arguments.setArgument(i, m_arguments.argumentAt(i).inline());
		return this;
	}

	public void setBase(final MetaReferenceSet baseReferences, final boolean invalidate, final SchemaDefinition schemaDefinition, final Stack baseReferencesStack) throws TLException {

		final int count = m_arguments.getCount();

		for(int i = 0; i < count; i++)
			m_arguments.argumentAt(i).setBase(baseReferences, invalidate, schemaDefinition, baseReferencesStack);
	}

	/**
	 * Always false, so this expression is not folded even when its arguments are literals; folding
	 * is done earlier, in FNMatches.simplify.
	 */
	public final boolean isStatic() {
		return false;
	}

	public final Sequence simplify() {
		return this;
	}

	public final Sequence copy() {
		return new MatchesExpression(getLexicalValue(), m_regExpIndex, m_arguments.copy(null, true));
	}

	public final Provider translate(final ExecutionPlan executionPlan, final Provider contextItem) throws TLException {

		assert executionPlan != null : "MatchesExpression::translate(): executionPlan is null.";

		// Create an Matches execution plan element with the appropriate number of arguments

		if(m_regExpIndex >= 0) {

			// A valid index means the regex is already compiled, so only the input is translated
			// and the pattern and flags arguments are left untranslated.
			final Provider[] arguments = {
				translateArgument(executionPlan, 0, BaseAtomicType.XS_STRING, -3, contextItem)
			};

			return (Provider)executionPlan.add(new Matches(getLexicalValue(), m_regExpIndex, arguments));

		}
		else {

			// Without a compiled regex all three arguments are translated; translateArgument
			// asserts each index is below the count, and FNMatches.simplify appends
			// Expression.EMPTY to a two-argument call so that index 2 exists.
			final Provider[] arguments = {
				translateArgument(executionPlan, 0, BaseAtomicType.XS_STRING, -3, contextItem),
				translateArgument(executionPlan, 1, BaseAtomicType.XS_STRING, -4, contextItem),
				translateArgument(executionPlan, 2, BaseAtomicType.XS_STRING, -4, contextItem)
			};

			return (Provider)executionPlan.add(new Matches(getLexicalValue(), arguments));

		}
	}

	public final int getClassId() {
		return CLASS_ID;
	}

	/**
	 * Translates one argument, wraps it in an Argument plan element tagged with the function's
	 * lexical value and the argument's own, the expected item type and the given occurrence code,
	 * then adds the Argument to the plan and returns it.
	 */
	protected final Provider translateArgument(final ExecutionPlan executionPlan, final int sequenceIndex, final ItemType itemType, final int occurrenceIndicator, final Provider contextItem) throws TLException {

		assert executionPlan != null : "MatchesExpression::translateArgument(): executionPlan is null.";
		assert itemType != null : "MatchesExpression::translateArgument(): executionPlan is null.";
		assert sequenceIndex >= 0 && sequenceIndex < m_arguments.getCount() : "MatchesExpression::translateArgument(): sequence index out of range.";

		final Sequence sequence = m_arguments.argumentAt(sequenceIndex);
		final Provider translated = sequence.translate(executionPlan, contextItem);

		final Provider argument = new Argument(getLexicalValue(), sequence.getLexicalValue(), translated, itemType, occurrenceIndicator, 8);
		executionPlan.add(argument);

		return argument;
	}
}
