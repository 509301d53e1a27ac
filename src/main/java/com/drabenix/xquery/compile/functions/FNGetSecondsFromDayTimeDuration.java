/*
 * Folds calls to fn:get-seconds-from-dayTimeDuration at compile time. simplify returns the empty
 * sequence for an empty argument, a decimal literal with the seconds component of a static
 * duration argument, and null otherwise so the call stays as written. A single shared instance is
 * reached through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetSecondsFromDayTimeDuration implements Simplifier
{
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("get-seconds-from-dayTimeDuration"));

    public static FNGetSecondsFromDayTimeDuration getInstance()
    {
        return INSTANCE;
    }

    private static final FNGetSecondsFromDayTimeDuration INSTANCE =
        new FNGetSecondsFromDayTimeDuration();

    private FNGetSecondsFromDayTimeDuration()
    {
    }

    /**
     * Unlike the dateTime variant, this declares no TLException, so nothing it calls may throw
     * one.
     */
    public Sequence simplify(ArgumentList v)
    {
        assert v.getCount() == 1 : "FNGetSecondsFromDayTimeDuration::simplify: arguments count != 1";
        Sequence arg1 = v.argumentAt(0);
        // Identity comparison with Expression.EMPTY decides the empty case before the single-item
        // assert is checked.
        if (arg1 == Expression.EMPTY)
        {
            return Expression.EMPTY;
        }
        assert (arg1.getCount() == 1) : "FNGetSecondsFromDayTimeDuration::simplify: argument count != 1";
        if (arg1.isStatic())
        {
            // A static argument is assumed to be a LiteralExpression whose value is an
            // XSDayTimeDuration; other types throw ClassCastException.
            XSDayTimeDuration duration = (XSDayTimeDuration) ((LiteralExpression) arg1).getValue();
            // getSeconds writes into this decimal in place; the decimal type allows a fractional
            // part of a second to be kept.
            XSDecimal seconds = new XSDecimal();
            duration.getSeconds(seconds);
            return new LiteralExpression(seconds);
        }
        return null;
    }

    /**
     * Rethrows a missing class as NoClassDefFoundError, an unchecked Error.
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
