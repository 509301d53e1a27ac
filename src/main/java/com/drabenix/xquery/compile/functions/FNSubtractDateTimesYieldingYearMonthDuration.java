/*
 * Folds fn:subtract-dateTimes-yielding-yearMonthDuration into a literal yearMonthDuration when all
 * arguments are static. Otherwise it returns null so the call runs at run time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.functions.Simplifier;

/**
 * FNSubtractDateTimesYieldingYearMonthDuration
 * 
 */
public class FNSubtractDateTimesYieldingYearMonthDuration implements Simplifier {
	public final static QName NAME = new QName(Namespaces.FN_URI, new CharString(
			"subtract-dateTimes-yielding-yearMonthDuration"));

	private static final FNSubtractDateTimesYieldingYearMonthDuration INSTANCE = new FNSubtractDateTimesYieldingYearMonthDuration();

	public static FNSubtractDateTimesYieldingYearMonthDuration getInstance() {
		return INSTANCE;
	}

	private FNSubtractDateTimesYieldingYearMonthDuration() {
	}

	public Sequence simplify(ArgumentList arguments) {
		// The casts below rely on a static list. Arguments 0 and 1 are each read as a single
		// literal dateTime.
		if (arguments.isStatic()) {
			XSYearMonthDuration result = new XSYearMonthDuration();
			// Same call shape as the dayTimeDuration variant. Only the type of the result object
			// passed to Dates.subtract differs.
			Dates.subtract(result, (XSDateTime) ((LiteralExpression) arguments.argumentAt(0))
					.getValue(), (XSDateTime) ((LiteralExpression) arguments.argumentAt(1))
					.getValue());

			return new LiteralExpression(result);
		}

		return null;
	}
}
