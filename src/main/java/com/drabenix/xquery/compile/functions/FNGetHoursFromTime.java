/*
 * Compile-time folding for the function named by NAME: a constant time argument becomes a literal
 * integer with its hour, an argument identical to EMPTY becomes EMPTY, and a non-constant one
 * yields null. The class keeps no instance state, so the single private instance from getInstance
 * is shared.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetHoursFromTime implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-hours-from-time"));
    private static final FNGetHoursFromTime INSTANCE = new FNGetHoursFromTime();

    public static FNGetHoursFromTime getInstance() {
        return INSTANCE;
    }

    private FNGetHoursFromTime() {
    }

    public Sequence simplify(ArgumentList args) {
        assert (args.getCount() == 1) : "FNGetHoursFromTime::simplify: arguments count is not 1.";
        Sequence arg0 = args.argumentAt(0);

        if (arg0 == Expression.EMPTY) {
            return Expression.EMPTY;
        }

        assert arg0.getCount() == 1 : "FNGetHoursFromTime::simplify: argument count is not 1.";

        if (!arg0.isStatic()) {
            return null;
        }

        // A static argument is taken to be a LiteralExpression holding an XSTime, and anything
        // else fails here with ClassCastException. The new XSInteger is handed to getHour, and
        // that same object is wrapped as the literal.
        XSTime time = (XSTime) ((LiteralExpression) arg0).getValue();
        XSInteger result = new XSInteger();
        time.getHour(result);
        return new LiteralExpression(result);
    }
}
