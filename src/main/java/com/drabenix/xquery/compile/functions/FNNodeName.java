/*
 * Compile-time simplifier for fn:node-name. When the single argument is static and its kind test
 * names a node with both a concrete namespace and a concrete local name, the call folds to an
 * xs:QName literal. An empty argument or a nameless kind test folds to the empty sequence. Any
 * other case returns null and keeps the call.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.KindTest;
import com.drabenix.xquery.functions.Simplifier;

public class FNNodeName
implements Simplifier
{

    private FNNodeName()
    {
    }

    public static FNNodeName getInstance()
    {
        return INSTANCE;
    }

    public Sequence simplify(ArgumentList arguments)
        throws TLException
    {
        assert arguments.getCount() == 1 : "FNNodeName::simplify: arguments count != 1.";
        Sequence arg1 = arguments.argumentAt(0);
        // Unlike fn:namespace-uri, an empty argument yields the empty sequence rather than a
        // zero-length string.
        if(arg1.getCount() == 0)
            return Expression.EMPTY;
        if(arg1.isStatic())
        {
            KindTest nodeType = (KindTest)arg1.getSequenceType().getItemType();
            QName rname = nodeType.getNodeName();
            if(rname == null)
                return Expression.EMPTY;
            // A wildcard in either part means the name is not fixed at compile time, so no literal
            // is built.
            if(!rname.isAnyNamespace() && !rname.isAnyLocalName())
            {
                StaticContext staticContext = StaticContext.getInstance();
                // The lexical form is rendered with the shared StaticContext. Its characters are
                // passed as array, offset and length to the XSQName constructor.
                CharArrayReference qname = rname.getLexicalFormat(staticContext, false);
                return new LiteralExpression(new XSQName(qname.getArray(), qname.getOffset(), qname.getLength()));
            }
        }
        return null;
    }

    public static final QName NAME;
    private static final FNNodeName INSTANCE;

    static 
    {
        NAME = new QName(Namespaces.FN_URI, new CharString("node-name"));
        INSTANCE = new FNNodeName();
    }
}
