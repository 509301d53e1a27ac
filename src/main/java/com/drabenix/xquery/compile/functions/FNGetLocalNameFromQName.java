/*
 * Folds a call to the function named by NAME when its argument is a constant QName, producing a
 * literal string of the QName's local name. An argument with no items folds to the empty sequence,
 * and a non-constant one yields null.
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

public class FNGetLocalNameFromQName implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-local-name-from-QName"));
    private static final FNGetLocalNameFromQName INSTANCE = new FNGetLocalNameFromQName();

    public static FNGetLocalNameFromQName getInstance() {
        return INSTANCE;
    }

    private FNGetLocalNameFromQName() {
    }

    public Sequence simplify(ArgumentList args) {
    	assert args.getCount() == 1 : "FNGetLocalNameFromQName::simplify: arguments count != 1.";
        Sequence argument = args.argumentAt(0);
        
        // Emptiness is tested by item count rather than by identity with EMPTY, so any zero-item
        // sequence folds, not just the shared constant.
        if (argument.getCount() == 0) {
            return Expression.EMPTY;
        }
        assert argument.getCount() == 1 : "FNGetLocalNameFromQName::simplify: argument count != 1.";

        if (argument.isStatic()) {
            XSQName qname = (XSQName) ((LiteralExpression) argument).getValue();
            XSString result = new XSString(qname.getLocalName());
            return new LiteralExpression(result);
        }

        return null;
    }
}
