/*
 * Compile-time simplifier for fn:number. An empty argument folds to the NaN double literal, and a
 * static non-node argument is cast to xs:double at compile time. Anything else is marked for
 * atomization and left for run time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.CastExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.functions.Simplifier;

public class FNNumber
implements Simplifier
{

    private FNNumber()
    {
    }

    public static FNNumber getInstance()
    {
        return INSTANCE;
    }

    public Sequence simplify(ArgumentList argList)
        throws TLException
    {
        assert argList.getCount() == 1 : "FNNumber::simplify(): arguments count != 1.";
        Sequence arg1 = argList.argumentAt(0);
        if(arg1.getCount() == 0)
            return LiteralExpression.DOUBLE_NAN;
        assert arg1.getCount() == 1 : "FNNumber::simplify(): argument count != 1.";
        if(arg1.isStatic() && !arg1.getSequenceType().getItemType().isNode())
            try
            {
                // A static non-node argument is assumed to be a LiteralExpression. A failing cast,
                // e.g. a static string such as "abc", yields NaN rather than an error.
                return CastExpression.performStaticCast(BaseAtomicType.XS_DOUBLE, ((LiteralExpression)arg1).getValue());
            }
            catch(TLException e)
            {
                return LiteralExpression.DOUBLE_NAN;
            }
        // Nodes and dynamic arguments reach this point. callFnData asks for the argument to be
        // atomized before the run-time conversion.
        arg1.callFnData();
        return null;
    }

    public static final QName NAME;
    private static final FNNumber INSTANCE;

    static 
    {
        NAME = new QName(Namespaces.FN_URI, new CharString("number"));
        INSTANCE = new FNNumber();
    }
}
