/*
 * Compile-time handler for fn:matches, reached through the single shared instance returned by
 * getInstance. When the pattern and any flags argument are static, simplify compiles the pattern
 * once, registers it in the StaticContext and passes the resulting index to a MatchesExpression.
 * If the input is static as well, the call is folded to a literal boolean instead. Otherwise a
 * two-argument call gets Expression.EMPTY as its third argument, so MatchesExpression can
 * translate input, pattern and flags when no regex was compiled.
 */
package com.drabenix.xquery.compile.functions.strings;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.regexp.MatchesExpression;
import com.drabenix.xquery.dynamic.RegExp;
import com.drabenix.xquery.functions.Simplifier;

public class FNMatches implements Simplifier {

	private static final FNMatches INSTANCE;

	static {
		INSTANCE = new FNMatches();
	}

	private FNMatches() {
	}

	public final Sequence simplify(final ArgumentList arguments) throws TLException {

		assert arguments != null : "FNMatches::simplify(): arguments is null.";

		final StaticContext staticContext = StaticContext.getInstance();

		final int argCount = arguments.getCount();

		// Determine whether all the arguments are static

		final boolean threeArgs = argCount > 2;
		// The count test comes first, so argumentAt is only called for an index below the count,
		// and a missing argument counts as not static.
		final boolean arg1Static = argCount > 0 && arguments.argumentAt(0).isStatic();
		final boolean arg2Static = argCount > 1 && arguments.argumentAt(1).isStatic();
		final boolean arg3Static = threeArgs && arguments.argumentAt(2).isStatic();

		// Determine whether the regular expression should be intialized at compile time

		RegularExpression regularExpression = null;

		// Stays -1 when the regex is left to run time; MatchesExpression reads a negative index as
		// that case.
		int regExpIndex = -1;

		if(arg2Static && (!threeArgs || arg3Static)) {
			// Static arguments are cast straight to LiteralExpression, and a two-argument call
			// passes CharArrayReference.NULL_REFERENCE as the flags; for example fn:matches($s,
			// 'a+') compiles 'a+' here, registers it, and ends up as a MatchesExpression carrying
			// that index.
			regularExpression = RegExp.compile(arguments.getOwner().getLexicalValue().toString(), staticContext, ((LiteralExpression)arguments.argumentAt(1)).getValue(), threeArgs ? ((LiteralExpression)arguments.argumentAt(2)).getValue() : CharArrayReference.NULL_REFERENCE);
			regExpIndex = staticContext.register(regularExpression);
		}

		// Simplify

		if(arg1Static && arg2Static && (!threeArgs || arg3Static)) {
			assert regularExpression != null : "FNMatches::simplify(): regularExpression should have been initialized.";
			// Folding needs the input to be static too; the regex compiled above is applied to the
			// literal input here.
			return new LiteralExpression(RegExp.matches((XSString)((LiteralExpression)arguments.argumentAt(0)).getValue(), regularExpression));
		}

		// Define default third argument

		if(!threeArgs)
			arguments.addArgument(Expression.EMPTY);

		// Return a Matches expression

		return new MatchesExpression(arguments.getOwner().getLexicalValue(), regExpIndex, arguments);
	}

	public static final FNMatches getInstance() {
		return INSTANCE;
	}
}
