/*
 * Folds the function named by NAME when its one argument is a constant dateTime, giving a literal
 * integer for the month. An argument identical to EMPTY folds to EMPTY, and a non-constant one
 * folds to null. simplify declares TLException, so callers must handle it.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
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

public class FNGetMonthFromDateTime implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-month-from-dateTime"));
    private static final FNGetMonthFromDateTime INSTANCE = new FNGetMonthFromDateTime();

    public static FNGetMonthFromDateTime getInstance() {
        return INSTANCE;
    }

    private FNGetMonthFromDateTime() {
    }

    public Sequence simplify(ArgumentList args) throws TLException {
        assert args.getCount() == 1 : "FNGetMinutesFromDateTime::simplify: arguments count is not 1.";
        Sequence arg0 = args.argumentAt(0);

        if (arg0 == Expression.EMPTY) {
            return Expression.EMPTY;
        }

        assert arg0.getCount() == 1 : "FNGetMonthFromDateTime::simplify: argument count is not 1.";

        if (arg0.isStatic()) {
            // Relies on a static argument being a LiteralExpression over an XSDateTime, and other
            // types throw ClassCastException. getMonth is passed the new XSInteger that becomes
            // the literal.
            XSDateTime dateTime = (XSDateTime) ((LiteralExpression) arg0).getValue();
            XSInteger result = new XSInteger();
			dateTime.getMonth(result);
            return new LiteralExpression(result);
        }

        return null;
    }
}
