/*
 * Folds fn:subtract-dateTimes-yielding-dayTimeDuration when both dateTime arguments are literals,
 * returning the difference as a literal dayTimeDuration. In every other case it returns null, so
 * the call is evaluated at run time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.functions.Simplifier;

/**
 * FNSubtractDateTimesYieldingDayTimeDuration
 * 
 */
public class FNSubtractDateTimesYieldingDayTimeDuration implements Simplifier {
	public final static QName NAME = new QName(Namespaces.FN_URI, new CharString(
			"subtract-dateTimes-yielding-dayTimeDuration"));

	private static final FNSubtractDateTimesYieldingDayTimeDuration INSTANCE = new FNSubtractDateTimesYieldingDayTimeDuration();

	public static FNSubtractDateTimesYieldingDayTimeDuration getInstance() {
		return INSTANCE;
	}

	private FNSubtractDateTimesYieldingDayTimeDuration() {
	}

	public Sequence simplify(ArgumentList arguments) {
		assert (arguments.getCount() == 2) : "FNSubtractDateTimesYieldingDayTimeDuration::simiplify: arguments count != 2.";

		// isStatic applies to the whole argument list, and both casts to LiteralExpression below
		// rely on it. Each argument must then hold exactly one item.
		if (arguments.isStatic()) {
			assert (arguments.argumentAt(0).getCount() == 1) : "FNSubtractDateTimesYieldingDayTimeDuration::simiplify: argument1 count != 1.";
			assert (arguments.argumentAt(1).getCount() == 1) : "FNSubtractDateTimesYieldingDayTimeDuration::simiplify: argument2 count != 1.";

			XSDayTimeDuration result = new XSDayTimeDuration();
			// Dates.subtract fills the new result in place, given the first argument and then the
			// second.
			Dates.subtract(result, (XSDateTime) ((LiteralExpression) arguments.argumentAt(0))
					.getValue(), (XSDateTime) ((LiteralExpression) arguments.argumentAt(1))
					.getValue());

			return new LiteralExpression(result);
		}

		return null;
	}

	/** Load a class by name */
	/* synthetic */static Class class$(String s) {
		// Wraps ClassNotFoundException in NoClassDefFoundError with the same message.
		try {
			return Class.forName(s);
		}
		catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	/* synthetic */static Class fnSubtractDateTimesYieldingDayTimeDurationClass;

}
