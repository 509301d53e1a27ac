/*
 * Folds calls to fn:get-seconds-from-time at compile time. simplify returns the empty sequence for
 * an empty argument, a decimal literal with the seconds of a static time argument, and null
 * otherwise, leaving the call unchanged. A single shared instance is reached through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetSecondsFromTime implements Simplifier
{
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("get-seconds-from-time"));

    public static FNGetSecondsFromTime getInstance()
    {
        return INSTANCE;
    }

    private static final FNGetSecondsFromTime INSTANCE = new FNGetSecondsFromTime();

    private FNGetSecondsFromTime()
    {
    }

    public Sequence simplify(ArgumentList v)
    {
        assert v.getCount() == 1 : "FNGetMinutesFromTime::simplify: arguments count is not 1.";
        // The empty case is tested by identity against Expression.EMPTY and returned before the
        // single-item assert.
        Sequence arg1 = v.argumentAt(0);
        if (arg1 == Expression.EMPTY)
        {
            return Expression.EMPTY;
        }

        assert arg1.getCount() == 1 : "FNGetMinutesFromTime::simplify: argument count is not 1.";
        if (arg1.isStatic())
        {
            // A static argument is assumed to be a LiteralExpression holding an XSTime; other
            // types throw ClassCastException.
            XSTime time = (XSTime) ((LiteralExpression) arg1).getValue();
            // getSecond fills this decimal in place, and the decimal type keeps any fractional
            // part.
            XSDecimal second = new XSDecimal();
            time.getSecond(second);
            return new LiteralExpression(second);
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
