/*
 * Compile-time folding for the function named by NAME: a constant year-month duration argument
 * becomes a literal integer holding the duration's months component. The shared EMPTY argument
 * folds to EMPTY, and a non-constant argument yields null, so no literal is made. simplify
 * declares TLException.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetMonthsFromYearMonthDuration implements Simplifier {
    public static final QName NAME = new QName(
            Namespaces.FN_URI, new CharString("get-months-from-yearMonthDuration"));
    private static final FNGetMonthsFromYearMonthDuration INSTANCE = new FNGetMonthsFromYearMonthDuration();

	public static FNGetMonthsFromYearMonthDuration getInstance() {
		return INSTANCE;
	}

	private FNGetMonthsFromYearMonthDuration() {
	}

	public Sequence simplify(ArgumentList args) throws TLException {
		assert args.getCount() == 1 : "FNGetMonthsFromYearMonthDuration::simplify: arguments count != 1.";
        
        Sequence arg0 = args.argumentAt(0);

		if (arg0 == Expression.EMPTY) {
			return Expression.EMPTY;
		}

        assert arg0.getCount() == 1 : "FNGetMonthsFromYearMonthDuration::simplify: argument count != 1.";

		if (!arg0.isStatic()) {
			return null;
		}

		// The cast assumes the static argument is a LiteralExpression whose value is an
		// XSYearMonthDuration; otherwise ClassCastException is thrown. The new XSInteger given to
		// getMonths is the one wrapped as the literal.
		XSYearMonthDuration yearMonthDuration = 
            (XSYearMonthDuration) ((LiteralExpression) arg0).getValue();
		XSInteger result = new XSInteger();
		yearMonthDuration.getMonths(result);
		return new LiteralExpression(result);
	}
}
