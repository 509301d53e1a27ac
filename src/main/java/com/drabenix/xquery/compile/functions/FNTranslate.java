/*
 * Evaluates fn:translate at compile time when all three arguments are static, passing their string
 * values to Strings.translate and wrapping the output in a new literal; otherwise it returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Computes a character mapping of a string.
 */

public class FNTranslate implements Simplifier
{
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("translate"));
	private static final FNTranslate INSTANCE = new FNTranslate();

	public static FNTranslate getInstance()
	{
		return INSTANCE;
	}

	private FNTranslate() { }

	public final Sequence simplify(ArgumentList arguments)
	{
		assert arguments.getCount() == 3 : "FNTranslate::simplify(): arguments count != 3.";

		// Static Case
		if (arguments.isStatic())
		{
			Sequence argument1 = arguments.argumentAt(0);
			Sequence argument2 = arguments.argumentAt(1);
			Sequence argument3 = arguments.argumentAt(2);
			// An empty sequence in any of the three positions makes the whole call empty; this
			// check comes before the casts below so they never receive the empty expression.
			if (argument1 == Expression.EMPTY || argument2 == Expression.EMPTY || argument3 == Expression.EMPTY)
				return Expression.EMPTY;

			assert argument1.getCount() == 1 : "FNTranslate::simplify(): argument1 count != 1.";
			assert argument2.getCount() == 1 : "FNTranslate::simplify(): argument2 count != 1.";
			assert argument3.getCount() == 1 : "FNTranslate::simplify(): argument3 count != 1.";

			// Each static argument must be a single LiteralExpression holding an XSString, or
			// these casts fail; Strings.translate writes into this fresh result.
			XSString result = new XSString();
			Strings.translate(
				result,
				(XSString)((LiteralExpression)argument1).getValue(),
				(XSString)((LiteralExpression)argument2).getValue(),
				(XSString)((LiteralExpression)argument3).getValue()
			);

			return new LiteralExpression(result);
		}
		// Non-Static Case: Cannot do much here as this is a string operation.
		else return null;
	}
}
