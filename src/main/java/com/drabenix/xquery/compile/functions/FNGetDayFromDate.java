/*
 * Simplifies calls to fn:get-day-from-date at compile time. An EMPTY argument stays EMPTY. A
 * static date literal is replaced by a new integer literal holding its day, taken from
 * XSDate.getDay. A non-static argument returns null, so no rewrite is made.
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

// BUILT-IN FUNCTION ==============================================================
/**
 * Implements the XQuery <code>fn:get-day-from-date</code> function.
 */
public class FNGetDayFromDate implements Simplifier {
    // Constants ===================================================================
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-day-from-date"));

    private static final FNGetDayFromDate INSTANCE = new FNGetDayFromDate();

    public static FNGetDayFromDate getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new  instance.
     */
    private FNGetDayFromDate() {
    }

    public Sequence simplify(ArgumentList args) {
        assert args.getCount() == 1 : "FNGetDayFromDate::simplify: arguments count != 1.";
        Sequence seq = args.argumentAt(0);
        // This check comes before the count assertion, because EMPTY holds no items and would fail
        // that assertion.
        if (seq == Expression.EMPTY) {
            return Expression.EMPTY;
        }
        assert seq.getCount() == 1 : "FNGetDayFromDate:simplify: argument count != 1";

        // A static argument is taken to be a LiteralExpression holding an XSDate; any other value
        // fails its cast.
        if (seq.isStatic()) {
            // Static Evaluation --
            XSDate origin = (XSDate) ((LiteralExpression) seq).getValue();
            // A fresh XSInteger is filled by getDay, so a date whose day field is 12 becomes the
            // integer literal 12 and the origin value is left untouched.
            XSInteger result = new XSInteger();
            origin.getDay(result);
            return new LiteralExpression(result);
        } else {
            // Dynamic Optimizations --
            return null;
        }
    }

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError so callers need not handle a checked
	 * exception.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	static Class fnGetDayFromDateClass = null;
}
