/*
 * Compile-time evaluation for the function named by NAME: when the one argument is a constant
 * time, the call becomes a literal integer holding its minutes. An argument identical to EMPTY
 * returns EMPTY before the assertion. The static case is handled inside the if, and falling
 * through returns null for a non-constant argument.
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

public class FNGetMinutesFromTime implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-minutes-from-time"));
    private static final FNGetMinutesFromTime INSTANCE = new FNGetMinutesFromTime();

    public static FNGetMinutesFromTime getInstance() {
        return INSTANCE;
    }

    private FNGetMinutesFromTime() {
    }

    public Sequence simplify(ArgumentList args) {
    	assert args.getCount() == 1 : "FNGetMinutesFromTime::simplify: arguments count is not 1.";
        Sequence arg0 = args.argumentAt(0);

        if (arg0 == Expression.EMPTY) {
            return Expression.EMPTY;
        }
        assert arg0.getCount() == 1 : "FNGetMinutesFromTime::simplify: argument count is not 1.";
        
        if (arg0.isStatic()) {
            // The value is read from the literal, not evaluated again. A static argument of
            // another expression class or value type fails the casts.
            XSTime time = (XSTime) ((LiteralExpression) arg0).getValue();
            XSInteger minutes = new XSInteger();
			time.getMinute(minutes);
            return new LiteralExpression(minutes);
        }
        return null;
    }
}
