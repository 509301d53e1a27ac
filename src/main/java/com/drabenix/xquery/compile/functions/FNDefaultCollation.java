/*
 * Folds fn:default-collation at compile time into a string literal that holds the codepoint
 * collation URI, whatever the arguments are.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Collation;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNDefaultCollation implements Simplifier {

    private static final FNDefaultCollation INSTANCE = new
            FNDefaultCollation();

    /**
     * The argument list is ignored, and a fresh literal is built on each call, so no expression
     * node is shared between call sites.
     */
    public final Sequence simplify(ArgumentList argumentList) throws TLException {
        return new LiteralExpression(new XSString(Collation.CODEPOINT));
    }

    public static final FNDefaultCollation getInstance() {
        return INSTANCE;
    }
}
