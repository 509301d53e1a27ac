/*
 * Compile-time handler for fn:tokenize, shared through getInstance. simplify compiles and
 * registers the pattern when it and any flags argument are static. It always returns a
 * TokenizeExpression carrying the registered index or -1, and never folds to a literal, even for a
 * static input. A two-argument call gets Expression.EMPTY as its third argument before the
 * expression is built.
 */
package com.drabenix.xquery.compile.functions.strings;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.regexp.TokenizeExpression;
import com.drabenix.xquery.dynamic.RegExp;
import com.drabenix.xquery.functions.Simplifier;

public final class FNTokenize implements Simplifier {

	private static final FNTokenize INSTANCE;

	static {
		INSTANCE = new FNTokenize();
	}

	private FNTokenize() {
	}

	public final Sequence simplify(final ArgumentList arguments) throws TLException {

		assert arguments != null : "FNTokenize::simplify(): arguments is null.";

		final StaticContext staticContext = StaticContext.getInstance();

		final int argCount = arguments.getCount();

		// Determine whether all the arguments are static

		final boolean threeArgs = argCount > 2;
		// The input argument is not checked, since nothing here depends on whether it is static.
		final boolean arg2Static = argCount > 1 && arguments.argumentAt(1).isStatic();
		final boolean arg3Static = threeArgs && arguments.argumentAt(2).isStatic();

		// Determine whether the regular expression should be intialized at compile time

		RegularExpression regularExpression = null;

		// -1 tells TokenizeExpression to translate the pattern and flags as arguments as well as
		// the input.
		int regExpIndex = -1;

		if(arg2Static && (!threeArgs || arg3Static)) {
			// For example, fn:tokenize($s, ',', 'i') with both literals compiles here with the 'i'
			// flags and gets a registered index; if the flags argument is a variable, the index
			// stays -1.
			regularExpression = RegExp.compile(arguments.getOwner().getLexicalValue().toString(), staticContext, ((LiteralExpression)arguments.argumentAt(1)).getValue(), threeArgs ? ((LiteralExpression)arguments.argumentAt(2)).getValue() : CharArrayReference.NULL_REFERENCE);
			regExpIndex = staticContext.register(regularExpression);
		}

		// Define default third argument

		if(!threeArgs)
			arguments.addArgument(Expression.EMPTY);

		// Return a Tokenize expression

		return new TokenizeExpression(arguments.getOwner().getLexicalValue(), regExpIndex, arguments);
	}

	public static final FNTokenize getInstance() {
		return INSTANCE;
	}
}
