/*
 * Evaluates the function named by NAME during compilation when its single argument is a constant
 * dateTime, replacing the call with a literal integer for the minute component. An argument
 * identical to EMPTY gives EMPTY back, and a non-constant argument gives null, so no literal is
 * built.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetMinutesFromDateTime implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-minutes-from-dateTime"));
    private static final FNGetMinutesFromDateTime INSTANCE = new FNGetMinutesFromDateTime();

    public static FNGetMinutesFromDateTime getInstance() {
        return INSTANCE;
    }

    private FNGetMinutesFromDateTime() {
    }

    public Sequence simplify(ArgumentList args) {
        assert (args.getCount() == 1) : "FNGetMinutesFromDateTime::simplify: arguments count is not 1.";
        Sequence arg0 = args.argumentAt(0);

        if (arg0 == Expression.EMPTY) {
            return Expression.EMPTY;
        }

        assert arg0.getCount() == 1 : "FNGetMinutesFromDateTime::simplify: argument count is not 1.";

        if (!arg0.isStatic()) {
            return null;
        }

        // Precondition: a static argument is a LiteralExpression wrapping an XSDateTime, and the
        // cast throws ClassCastException otherwise. getMinute receives a new XSInteger, which is
        // then wrapped as the literal.
        XSDateTime dateTime = (XSDateTime) ((LiteralExpression) arg0).getValue();
        XSInteger result = new XSInteger();
		dateTime.getMinute(result);
        return new LiteralExpression(result);
    }
}
