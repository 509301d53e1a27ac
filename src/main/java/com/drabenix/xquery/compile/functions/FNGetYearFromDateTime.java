/*
 * Folds calls to fn:get-year-from-dateTime at compile time. simplify returns the empty sequence
 * for an empty argument, an integer literal holding the year of a static dateTime argument, and
 * null otherwise so the call stays as written. getInstance returns one shared instance.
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

public class FNGetYearFromDateTime implements Simplifier
{
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("get-year-from-dateTime"));

    public static FNGetYearFromDateTime getInstance()
    {
        return INSTANCE;
    }

    private static final FNGetYearFromDateTime INSTANCE = new FNGetYearFromDateTime();

    private FNGetYearFromDateTime()
    {
    }

    /**
     * Empty is recognized by identity with Expression.EMPTY before the single-item assert; this
     * method declares no checked exceptions.
     */
    public Sequence simplify(ArgumentList v)
    {
        assert v.getCount() == 1 : "FNGetYearFromDateTime::simplify: arguments count is not 1.";
        Sequence arg1 = v.argumentAt(0);
        if (arg1 == Expression.EMPTY)
        {
            return Expression.EMPTY;
        }

        assert arg1.getCount() == 1 : "FNGetYearFromDateTime::simplify: argument count is not 1.";
        if (arg1.isStatic())
        {
            // A static argument is assumed to be a LiteralExpression holding an XSDateTime; other
            // types throw ClassCastException.
            XSDateTime dateTime = (XSDateTime) ((LiteralExpression) arg1).getValue();
            // getYear fills this XSInteger in place, and the filled object becomes the literal's
            // value.
            XSInteger year = new XSInteger();
            dateTime.getYear(year);
            return new LiteralExpression(year);
        }

        return null;
    }
    
    /**
     * Rethrows a missing class as the unchecked NoClassDefFoundError.
     */
    static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class ownClass;
}
