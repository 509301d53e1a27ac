/*
 * Compile-time simplifier for fn:normalize-space. An empty argument folds to the zero-length
 * string, and a static argument is normalized at once through Strings.normalizeSpace. Otherwise
 * the argument may be rewritten in place: a context-item argument is marked for atomization, and a
 * path argument is replaced by a simplified fn:string call over it. null is then returned so the
 * call itself remains.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.ContextItemExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.PathExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

import java.util.ArrayList;

public class FNNormalizeSpace
implements Simplifier
{

    private FNNormalizeSpace()
    {
    }

    public static FNNormalizeSpace getInstance()
    {
        return INSTANCE;
    }

    public Sequence simplify(ArgumentList argList) throws TLException
    {
        // There is no count assertion; argument 0 is read directly, so the list must hold at least
        // one entry.
        Sequence arg1 = argList.argumentAt(0);
        if(arg1.getCount() == 0)
            return LiteralExpression.ZERO_LENGTH_STRING;
        if(arg1.isStatic())
        {
            // A static argument is taken to be a LiteralExpression holding an XSString; any other
            // static form fails these casts.
            XSString str1 = (XSString)((LiteralExpression)arg1).getValue();
            XSString result = new XSString();
            Strings.normalizeSpace(result, str1);
            return new LiteralExpression(result);
        }
        // The implicit context item is atomized, as matching the signature did for an argument.
        if(((Expression)arg1).getClassId() == ContextItemExpression.CLASS_ID)
            arg1.callFnData();
        // A path is wrapped in fn:string, which reuses the path's lexical value, and the
        // simplified wrapper replaces argument 0 in the list.
        if(((Expression)arg1).getClassId() == PathExpression.CLASS_ID)
        {
            ArrayList args = new ArrayList(1);
            args.add(arg1);
            try
            {
                FunctionCallExpression stringCall = new FunctionCallExpression(FNString.NAME, args, arg1.getLexicalValue());
                argList.setArgument(0, stringCall.simplify());
            }
            catch(TLException e)
            {
                // The wrapper is not expected to throw here. With assertions off, a thrown error
                // is swallowed and argument 0 keeps the bare path.
                assert false : "FNNormalizeSpace::simplify: impossible static exception.";
            }
        }
        return null;
    }

    public static final QName NAME;
    private static final FNNormalizeSpace INSTANCE;

    static 
    {
        NAME = new QName(Namespaces.FN_URI, new CharString("normalize-space"));
        INSTANCE = new FNNormalizeSpace();
    }
}
