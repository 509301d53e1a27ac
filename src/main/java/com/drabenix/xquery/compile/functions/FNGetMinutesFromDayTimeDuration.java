/*
 * Folds the function named by NAME for a constant day-time duration argument into a literal
 * integer holding the duration's minutes component. The empty check runs before the static check:
 * an argument identical to EMPTY folds to EMPTY, and a non-constant one gives null. The stateless
 * singleton comes from getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetMinutesFromDayTimeDuration implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-minutes-from-dayTimeDuration"));
    private static final FNGetMinutesFromDayTimeDuration INSTANCE = new FNGetMinutesFromDayTimeDuration();

    public static FNGetMinutesFromDayTimeDuration getInstance() {
        return INSTANCE;
    }

    private FNGetMinutesFromDayTimeDuration() {
    }

    public Sequence simplify(ArgumentList args) {
        assert args.getCount() == 1 : "FNGetMinutesFromDayTimeDuration::simplify: arguments count != 1.";

        Sequence arg0 = args.argumentAt(0);

        if (arg0 == Expression.EMPTY) {
            return Expression.EMPTY;
        }

        // Assertions are checked only when they are enabled on the JVM; without them, a multi-item
        // argument goes on to the static test and the cast.
        assert arg0.getCount() == 1 : "FNGetMinutesFromDayTimeDuration::simplify: argument count != 1.";

        if (!arg0.isStatic()) {
            return null;
        }

        XSDayTimeDuration value = (XSDayTimeDuration) ((LiteralExpression) arg0).getValue();
        XSInteger minutes = new XSInteger();
		value.getMinutes(minutes);
        
        return new LiteralExpression(minutes);
    }
}
