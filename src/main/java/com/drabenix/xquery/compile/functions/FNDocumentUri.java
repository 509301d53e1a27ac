/*
 * Handles fn:document-uri only during simplification. simplify switches the shared static context
 * to use a cache proxy and returns null, so the call itself stays unchanged for later phases.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.functions.Simplifier;

public class FNDocumentUri implements Simplifier {

    public static final QName NAME = new QName(Namespaces.FN_URI,
                                               new CharString("document-uri"));

    private static final FNDocumentUri INSTANCE = new FNDocumentUri();

    public static FNDocumentUri getInstance() {
        return INSTANCE;
    }

    private FNDocumentUri() {
    }

    /**
     * The argument list is not read; the side effect on the static context is the whole job, and
     * it happens at every call site.
     */
    public Sequence simplify(ArgumentList argumentList) throws TLException{
        StaticContext.getInstance().useCacheProxy();
        return null;
    }
}
