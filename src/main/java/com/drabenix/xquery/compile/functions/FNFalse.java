/*
 * Compiles the XQuery fn:false function, which takes no input, by always replacing the call with
 * one shared literal holding XSBoolean.FALSE.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

// BUILT-IN FUNCTION ==============================================================
public class FNFalse implements Simplifier {
    // Constants ===================================================================
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("false"));

    // Constants ===================================================================
    public static final LiteralExpression FALSE = new LiteralExpression(XSBoolean.FALSE);

    private static FNFalse INSTANCE = new FNFalse();

    public static FNFalse getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new  instance.
     */
    private FNFalse() {
    }

    // Simplifier Interface ----------------------------------------------------------
    public final Sequence simplify(ArgumentList arguments) throws TLException {
        // Arguments are ignored, so every call simplifies to the same literal.
        return FALSE;
    }

}
