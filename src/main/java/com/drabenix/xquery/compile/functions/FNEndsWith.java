/*
 * Folds fn:ends-with at compile time when the operands allow it, and returns null to keep the call
 * otherwise. A static third argument other than the codepoint collation URI is logged at level 2
 * rather than raised. A static empty suffix gives true. Two static strings are compared with
 * Strings.endsWithInternal.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Collation;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public class FNEndsWith implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI,
                                               new CharString("ends-with"));

    private static final FNEndsWith INSTANCE = new FNEndsWith();

    public static FNEndsWith getInstance() {
        return INSTANCE;
    }

    private FNEndsWith() {
    }

    public Sequence simplify(ArgumentList argList) throws TLException {

        assert argList != null : "FNContains::simplify(): arguments is null.";


        if (argList.getCount() == 3) {
            Sequence collationURI = argList.argumentAt(2);
            if (collationURI.isStatic()) {
                CharArrayReference uri = ((LiteralExpression) collationURI).getValue();
                if (!(uri.equals(Collation.CODEPOINT))) {
                    StaticContext context = StaticContext.getInstance();
                    context.log(2, StaticException.invalidCollationUri(uri.toString()));
                }
            }
        }


        assert argList.getCount() == 2: "FNEndsWith::simplify: arguments count != 2.";

        Sequence argument0 = argList.argumentAt(0);
        Sequence argument1 = argList.argumentAt(1);
        if (argument0.isStatic() ) {
            // Here "empty" is true when the suffix is the empty sequence or a zero-length static
            // string; both are treated as the empty string.
            boolean empty = argument1.getCount()==0 || (argument1.isStatic() && ((LiteralExpression)argument1).getValue().length()==0);
            // An empty first operand ends only with an empty suffix, so ends-with((), "") is true
            // and ends-with((), "a") is false.
            if (argument0.getCount() == 0) {
                return empty? FNTrue.TRUE: FNFalse.FALSE;
            }
            if (argument1.isStatic() ) {
                if (empty) {
                   return FNTrue.TRUE;
                }
                final XSString value = (XSString) ((LiteralExpression)argument0).getValue();
                final XSString suffix = (XSString) ((LiteralExpression)argument1).getValue();
                // Both operands are static strings, for example ends-with("query", "ery") folds to
                // true.
                return  Strings.endsWithInternal(value, suffix)? FNTrue.TRUE: FNFalse.FALSE;
            }
        }
        else {
            // Even with a dynamic first operand, a zero-length static suffix makes the result
            // true.
            if (argument1.isStatic() &&  ((LiteralExpression)argument1).getValue().getLength()==0) {
                return FNTrue.TRUE;
            }
        }

        return null;
    }
}
