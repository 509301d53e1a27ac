/*
 * Compile-time simplifier for fn:namespace-uri. It folds the call to a string literal when the
 * answer follows from the argument's static type, and otherwise returns null so the call stays for
 * run time; one shared instance is reached through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.KindTest;
import com.drabenix.xquery.functions.Simplifier;

public class FNNamespaceUri
implements Simplifier
{

    private FNNamespaceUri()
    {
    }

    public static FNNamespaceUri getInstance()
    {
        return INSTANCE;
    }

    public final Sequence simplify(ArgumentList argList)
    {
        assert argList.getCount() == 1 : "FNNamespaceUri::simplify: arguments count != 1.";
        Sequence arg1 = argList.argumentAt(0);
        // An empty argument gives the zero-length string, not the empty sequence.
        if(arg1.getCount() == 0)
            return LiteralExpression.ZERO_LENGTH_STRING;
        if(arg1.isStatic())
        {
            // A static argument is cast to KindTest, so it must carry a kind test. A test with no
            // name gives the empty string, and a concrete namespace becomes a literal of that URI.
            // A wildcard namespace falls through to null.
            KindTest nodeType = (KindTest)arg1.getSequenceType().getItemType();
            QName rname = nodeType.getNodeName();
            if(rname == null)
                return LiteralExpression.ZERO_LENGTH_STRING;
            if(!rname.isAnyNamespace())
                return new LiteralExpression(new XSString(rname.getNamespaceURI()));
        }
        return null;
    }

    public static final QName NAME;
    private static final FNNamespaceUri INSTANCE;

    static 
    {
        NAME = new QName(Namespaces.FN_URI, new CharString("namespace-uri"));
        INSTANCE = new FNNamespaceUri();
    }
}
