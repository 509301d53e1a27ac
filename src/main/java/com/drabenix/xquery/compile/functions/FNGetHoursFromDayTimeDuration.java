/*
 * Folds a call to the function named by NAME at compile time when its one argument is a constant
 * day-time duration, replacing the call with a literal integer holding the duration's hours. An
 * empty argument folds to the empty sequence, and any other non-constant argument yields null. The
 * class holds no instance state, so the one private instance reached through getInstance is shared
 * by all callers.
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

public class FNGetHoursFromDayTimeDuration implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-hours-from-dayTimeDuration"));
    private static final FNGetHoursFromDayTimeDuration INSTANCE = new FNGetHoursFromDayTimeDuration();

    public static FNGetHoursFromDayTimeDuration getInstance() {
        return INSTANCE;
    }

    private FNGetHoursFromDayTimeDuration() {
    }

    public Sequence simplify(ArgumentList args) {
        assert args.getCount() == 1 : "FNGetHoursFromDayTimeDuration::simplify: arguments count != 1";
        Sequence arg0 = args.argumentAt(0);

        // The identity test against the shared EMPTY constant comes first, so the single-item
        // assertion below never sees that empty argument.
        if (arg0 == Expression.EMPTY) {
            return Expression.EMPTY;
        }
        assert arg0.getCount() == 1 : "FNGetHoursFromDayTimeDuration::simplify: argument count != 1";

        if (!arg0.isStatic()) {
            return null;
        }

        XSDayTimeDuration value = (XSDayTimeDuration) ((LiteralExpression) arg0).getValue();
        XSInteger hours = new XSInteger();
		value.getHours(hours);
        return new LiteralExpression(hours);
    }
    
}
