/*
 * Simplifies calls to fn:get-day-from-dateTime at compile time. An EMPTY argument stays EMPTY. A
 * static dateTime literal becomes a new integer literal holding its day, read through
 * XSDateTime.getDay. A non-static argument returns null, so no rewrite is made.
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
 * Implements the XQuery <code>fn:get-day-from-dateTime</code> function.
 */
public class FNGetDayFromDateTime implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-day-from-dateTime"));

    private static final FNGetDayFromDateTime INSTANCE = new FNGetDayFromDateTime();

    public static FNGetDayFromDateTime getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new  instance.
     */
    private FNGetDayFromDateTime() {
    }

    public Sequence simplify(ArgumentList args) {
        assert args.getCount() == 1 : "FNGetDayFromDateTime::simplify: arguments count != 1.";
        Sequence seq = args.argumentAt(0);
        // The EMPTY check must come first, because EMPTY holds no items and would fail the count
        // assertion below.
        if (seq == Expression.EMPTY) {
            return Expression.EMPTY;
        }
        assert seq.getCount() == 1 : "FNGetDayFromDateTime::simplify: argument count != 1";

        // A static argument is taken to be a LiteralExpression holding an XSDateTime; any other
        // value fails its cast.
        if (seq.isStatic()) {
            // Static Evaluation --
            XSDateTime origin = (XSDateTime) ((LiteralExpression) seq).getValue();
            // getDay writes into a fresh XSInteger, so a dateTime whose day field is 5 yields the
            // literal 5 and the source value is left untouched.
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

	static Class fnGetDayFromDateTimeClass = null;
}
