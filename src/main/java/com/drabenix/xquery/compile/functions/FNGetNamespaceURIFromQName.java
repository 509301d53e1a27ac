/*
 * Folds the function named by NAME for a constant QName argument into a literal string built from
 * the QName's namespace URI. A zero-item argument gives EMPTY, and a non-constant argument gives
 * null. simplify is final, so subclasses cannot replace it, and the private constructor leaves
 * getInstance as the only way to get an instance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetNamespaceURIFromQName implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-namespace-uri-from-QName"));
    private static final FNGetNamespaceURIFromQName INSTANCE =  new FNGetNamespaceURIFromQName();

    public static FNGetNamespaceURIFromQName getInstance() {
        return INSTANCE;
    }

    private FNGetNamespaceURIFromQName() {
    }

    public final Sequence simplify(ArgumentList args) {
		assert args.getCount() == 1 : "FNGetNamespaceURIFromQName::simplify: arguments count != 1.";
        Sequence argument = args.argumentAt(0);

        // Any zero-item sequence counts as empty here, not only the EMPTY constant.
        if (argument.getCount() == 0) {
            return Expression.EMPTY;
        }

        assert argument.getCount() == 1 : "FNGetNamespaceURIFromQName::simplify: argument count != 1.";

        if (argument.isStatic()) {
            XSQName qname = (XSQName) ((LiteralExpression) argument).getValue();
            XSString result = new XSString(qname.getNamespaceURI());
            return new LiteralExpression(result);
        }

		return null;
    }
}
