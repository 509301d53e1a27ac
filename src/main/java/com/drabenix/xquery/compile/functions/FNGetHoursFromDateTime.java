/*
 * Simplifies calls to fn:get-hours-from-dateTime at compile time. An EMPTY argument stays EMPTY. A
 * static dateTime literal becomes a new integer literal holding its hour, read through
 * XSDateTime.getHour. A non-static argument returns null, so no rewrite is made.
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

// BUILT-IN FUNCTION ==============================================================
/**
 * Implements the XQuery <code>fn:get-hours-from-dateTime</code> function.
 */
public class FNGetHoursFromDateTime implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-hours-from-dateTime"));

    private static final FNGetHoursFromDateTime INSTANCE = new FNGetHoursFromDateTime();

    public static FNGetHoursFromDateTime getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new  instance.
     */
    private FNGetHoursFromDateTime() {
    }

    public Sequence simplify(ArgumentList args) {
        assert args.getCount() == 1 : "FNGetHoursFromDateTime::simplify: arguments count is not 1.";
        Sequence seq = args.argumentAt(0);

        // The EMPTY check comes before the count assertion, because EMPTY holds no items and would
        // fail it.
        if (seq == Expression.EMPTY) {
            return Expression.EMPTY;
        }
        assert seq.getCount() == 1 : "FNGetHoursFromDateTime::simplify: argument count is not 1.";

        // A static argument is taken to be a LiteralExpression holding an XSDateTime; any other
        // value fails its cast.
        if (seq.isStatic()) {
            // Static Evaluation --
            XSDateTime origin = (XSDateTime) ((LiteralExpression) seq).getValue();
            // getHour fills a fresh XSInteger, so a dateTime whose hour field is 14 becomes the
            // literal 14 and the source value is unchanged.
            XSInteger result = new XSInteger();
            origin.getHour(result);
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

	static Class fnGetHoursFromDateTimeClass = null;
}
