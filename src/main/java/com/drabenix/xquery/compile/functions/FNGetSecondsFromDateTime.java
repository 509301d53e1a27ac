/*
 * Folds calls to fn:get-seconds-from-dateTime at compile time. simplify returns the empty sequence
 * for an empty argument, a decimal literal holding the seconds of a static dateTime argument, and
 * null for anything else, which leaves the call unchanged. A single shared instance is reached
 * through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetSecondsFromDateTime implements Simplifier
{
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("get-seconds-from-dateTime"));

    public static FNGetSecondsFromDateTime getInstance()
    {
        return INSTANCE;
    }

    private static final FNGetSecondsFromDateTime INSTANCE = new FNGetSecondsFromDateTime();

    private FNGetSecondsFromDateTime()
    {
    }

    /**
     * Empty is recognized by identity with the shared Expression.EMPTY, and that test comes before
     * the single-item assert so an empty argument never reaches it.
     */
    public Sequence simplify(ArgumentList v) throws TLException
    {
        assert v.getCount() == 1 : "FNGetSecondsFromDateTime::simplify: arguments count != 1.";
        Sequence arg1 = v.argumentAt(0);
        if (arg1 == Expression.EMPTY)
        {
            return Expression.EMPTY;
        }
        
        assert arg1.getCount() == 1 : "FNGetSecondsFromDateTime::simplify: argument count != 1.";
        if (arg1.isStatic())
        {
            // A static argument is assumed to be a LiteralExpression holding an XSDateTime;
            // another value type throws ClassCastException.
            XSDateTime dateTime = (XSDateTime) ((LiteralExpression)arg1).getValue();
            // getSecond fills this decimal in place rather than returning a value, and the decimal
            // type can carry a fractional part of a second.
            XSDecimal second = new XSDecimal();
            dateTime.getSecond(second);
            return new LiteralExpression(second);
        }
        
        return null;
    }
    
    /**
     * Rethrows a missing class as the unchecked NoClassDefFoundError, so callers need no
     * checked-exception handling.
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
