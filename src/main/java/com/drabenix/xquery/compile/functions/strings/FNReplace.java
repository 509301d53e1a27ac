package com.drabenix.xquery.compile.functions.strings;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.regexp.RegularMatchState;
import com.drabenix.util.regexp.ReplacementPattern;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.RegExp;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Call;

/**
 * Simplifier and transformer for fn:replace. It folds the call to a literal only when all four
 * arguments are static; every other case is translated to a call of RegExp.replace.
 */
public final class FNReplace implements Simplifier, Transformer {

	private static final FNReplace INSTANCE;

	static {
		INSTANCE = new FNReplace();
	}

	private FNReplace() {
	}

	public final Sequence simplify(final ArgumentList arguments) throws TLException {

		assert arguments != null : "FNReplace::simplify(): arguments is null.";

		final StaticContext staticContext = StaticContext.getInstance();

		final int argCount = arguments.getCount();

		// Determine whether all the arguments are static

		final boolean fourArgs = argCount > 3;
		final boolean arg1Static = argCount > 0 && arguments.argumentAt(0).isStatic();
		final boolean arg2Static = argCount > 1 && arguments.argumentAt(1).isStatic();
		final boolean arg3Static = argCount > 2 && arguments.argumentAt(2).isStatic();
		final boolean arg4Static = fourArgs && arguments.argumentAt(3).isStatic();

		// Determine whether the regular expression should be intialized at compile time

		RegularExpression regularExpression = null;

		// Compiled only when the pattern and any flags are literals; unlike matches and tokenize,
		// the result is not registered in the static context.
		if(arg2Static && (!fourArgs || arg4Static)) {
			regularExpression = RegExp.compile(arguments.getOwner().getLexicalValue().toString(), staticContext, ((LiteralExpression)arguments.argumentAt(1)).getValue(), fourArgs ? ((LiteralExpression)arguments.argumentAt(3)).getValue() : CharArrayReference.NULL_REFERENCE);
			RegExp.checkMatchEmpty(arguments.getOwner().getLexicalValue().toString(), staticContext, regularExpression);
		}

		// Determine whether the replacement pattern should be intialized at compile time

		ReplacementPattern replacementPattern = null;

		if(arg3Static)
			replacementPattern = RegExp.createReplacementPattern(arguments.getOwner().getLexicalValue().toString(), staticContext, ((LiteralExpression)arguments.argumentAt(2)).getValue());

		// Simplify

		if(arg1Static && arg2Static && arg3Static && (!fourArgs || arg4Static)) {
			assert regularExpression != null : "FNReplace::simplify(): regularExpression should have been initialized.";
			// The output string and match state are fresh objects, so a folded call shares no
			// state with other calls.
			return new LiteralExpression(RegExp.replace(new XSString(), (XSString)((LiteralExpression)arguments.argumentAt(0)).getValue(), new RegularMatchState(), regularExpression, replacementPattern));
		}

		// Null is returned whenever folding does not apply.
		return null;
	}

	/**
	 * Returns null, so the arguments are translated the default way.
	 */
	public final Provider[] translateArgs(final ExecutionPlan executionPlan, final ArgumentList argumentList, final SequenceType[] expectedSignature, final SequenceType expectedReturnType, final Provider contextStep) throws TLException {
		return null;
	}

	/**
	 * Calls RegExp.replace with the translated arguments when the call is not folded.
	 */
	public final Provider translate(final ExecutionPlan executionPlan, final ArgumentList argumentList, final Provider[] translatedArguments, final SequenceType expectedReturnType, final Provider contextStep) throws TLException {
		return (Provider)executionPlan.add(new Call(argumentList.getOwner().getLexicalValue(), RegExp.class, "replace", translatedArguments, expectedReturnType));
	}

	public static final FNReplace getInstance() {
		return INSTANCE;
	}
}
