/*
 * Folds the function named by NAME at compile time: a constant date argument becomes a literal
 * integer holding its month, the shared EMPTY argument returns EMPTY, and anything non-constant
 * returns null. getInstance hands out the one private instance, which holds no state.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetMonthFromDate implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-month-from-date"));
    private static final FNGetMonthFromDate INSTANCE = new FNGetMonthFromDate();

    public static FNGetMonthFromDate getInstance() {
        return INSTANCE;
    }

    private FNGetMonthFromDate() {
    }

    public Sequence simplify(ArgumentList args) {
    	assert args.getCount() == 1 : "FNGetMonthFromDate::simplify: arguments count != 1.";
        Sequence arg0 = args.argumentAt(0);
        if (arg0 == Expression.EMPTY) {
            return Expression.EMPTY;
        }
        assert arg0.getCount() == 1 : "FNGetMonthFromDate::simplify: argument count != 1.";
        if (arg0.isStatic()) {
            // A new XSInteger is passed to getMonth, and that same object is wrapped as the
            // literal.
            XSDate date = (XSDate) ((LiteralExpression) arg0).getValue();
            XSInteger month = new XSInteger();
            date.getMonth(month);
            return new LiteralExpression(month);
        }
        return null;
    }
}
