/*
 * Compile-time simplifier for fn:normalize-unicode with one or two arguments. When the input is a
 * static literal and the optional form argument is absent or static, the call is folded by running
 * Strings.normalizeUnicode at compile time. Otherwise null keeps the call for run time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public class FNNormalizeUnicode
implements Simplifier
{

    private FNNormalizeUnicode()
    {
    }

    public static FNNormalizeUnicode getInstance()
    {
        return INSTANCE;
    }

    public Sequence simplify(ArgumentList argList)
        throws TLException
    {
        Sequence seq2 = null;
        assert argList.getCount() == 1 || argList.getCount() == 2 : new StringBuffer().append("FNNormalizeUnicode::simplify: Bad argument count (").append(argList.getCount()).append(").").toString();
        Sequence seq1 = argList.argumentAt(0);
        // Only the shared Expression.EMPTY instance is caught here, by identity; another empty
        // sequence goes on to the checks below.
        if(seq1 == Expression.EMPTY)
            return new LiteralExpression(new XSString());
        if(seq1.isStatic() && seq1 instanceof LiteralExpression)
        {
            if(argList.getCount() == 2)
                seq2 = argList.argumentAt(1);
            // seq2 stays null in the one-argument form, so normalizeUnicode receives a null form.
            // With two arguments, a static form is read as a string literal.
            if(seq2 == null || seq2.isStatic())
            {
                XSString result = new XSString();
                XSString form = seq2 != null ? (XSString)((LiteralExpression)seq2).getValue() : null;
                Strings.normalizeUnicode(result, (XSString)((LiteralExpression)seq1).getValue(), form);
                return new LiteralExpression(result);
            }
        }
        return null;
    }

    public static final QName NAME;
    private static final FNNormalizeUnicode INSTANCE;

    static 
    {
        NAME = new QName(Namespaces.FN_URI, new CharString("normalize-unicode"));
        INSTANCE = new FNNormalizeUnicode();
    }
}
