/*
 * Registers fn:node-kind as a simplifier that never folds a call. simplify only asserts the single
 * argument and returns null, leaving the call for run time. The static block also prebuilds one
 * string literal per node kind in NAMES, each stored at the index paired with it there.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNNodeKind
implements Simplifier
{

    private FNNodeKind()
    {
    }

    public static FNNodeKind getInstance()
    {
        return INSTANCE;
    }

    public final Sequence simplify(ArgumentList arguments)
    {
        assert arguments.getCount() == 1 : "FNNodeKind::simplify: arguments count != 1.";
        // Returning null tells the caller that no simplification was made.
        return null;
    }

    public static final QName NAME;
    /**
     * Sized to NodeTypes.NAMES.length, so the indices set below (up to 13) must fall inside it.
     * Slots the static block does not set remain null.
     */
    private static final LiteralExpression NAMES[] = new LiteralExpression[NodeTypes.NAMES.length];
    private static final FNNodeKind INSTANCE;

    static 
    {
        NAME = new QName(Namespaces.FN_URI, new CharString("node-kind"));
        // Each kind name goes at the index written beside it, e.g. "element" at 1 and "document"
        // at 9.
        NAMES[9] = new LiteralExpression(new XSString("document"));
        NAMES[1] = new LiteralExpression(new XSString("element"));
        NAMES[2] = new LiteralExpression(new XSString("attribute"));
        NAMES[3] = new LiteralExpression(new XSString("text"));
        NAMES[13] = new LiteralExpression(new XSString("namespace"));
        NAMES[7] = new LiteralExpression(new XSString("processing-instruction"));
        NAMES[8] = new LiteralExpression(new XSString("comment"));
        INSTANCE = new FNNodeKind();
    }
}
