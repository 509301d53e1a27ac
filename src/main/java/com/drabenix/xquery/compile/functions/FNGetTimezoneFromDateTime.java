/*
 * Supplies the name and a simplify step for fn:get-timezone-from-dateTime that folds only the
 * empty case. An empty argument simplifies to the empty sequence; any other argument, static or
 * not, yields null, so the call is never replaced by a literal here.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetTimezoneFromDateTime implements Simplifier
{
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("get-timezone-from-dateTime"));

    public static FNGetTimezoneFromDateTime getInstance()
    {
        return INSTANCE;
    }

    private static final FNGetTimezoneFromDateTime INSTANCE = new FNGetTimezoneFromDateTime();

    private FNGetTimezoneFromDateTime()
    {
    }

    /**
     * Only an argument identical to Expression.EMPTY gets a result; the single-item assert runs
     * only with assertions enabled.
     */
    public Sequence simplify(ArgumentList v)
    {
        assert v.getCount() == 1 :
            "FNGetTimezoneFromDateTime::simplify: arguments count != 1.";
        Sequence arg1 = v.argumentAt(0);
        if (arg1 == Expression.EMPTY)
        {
            return Expression.EMPTY;
        }

        assert arg1.getCount() == 1 :
            "FNGetTimezoneFromDateTime::simplify: argument count != 1.";

        // Null is returned even for a static argument, so no timezone value is computed at this
        // stage.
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
