/*
 * Decorator for tig:create-path-alias that supplies a call's compile-time base: a MetaReferenceSet
 * rooted at the system path aliases metafile. The metafile is fetched through the shared
 * StaticContext. If the lookup throws TLException, the failure is wrapped as a resolution failure
 * and reported through fatal rather than log.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.functions.Decorator;

/**
 * TIGCreatePathAlias is a Decorator singleton.
 *
 */
public class TIGCreatePathAlias implements Decorator {

    public static final QName NAME =
        new QName(Namespaces.TIG_URI, new CharString("create-path-alias"));

    private static final TIGCreatePathAlias INSTANCE = new TIGCreatePathAlias();

    public static TIGCreatePathAlias getInstance() {
        return INSTANCE;
    }

    private TIGCreatePathAlias() {
    }

    /**
     * Returns pseudo-root of path aliases metafile, a Queriable.
     */
    public final MetaReferenceSet getBase(ArgumentList argumentList) throws TLException {

        // Precondition: argumentList is non-null, checked only when assertions are enabled.
        assert argumentList != null:
                "TIGListActiveSessions::getBase(): argumentList is null.";

        StaticContext staticContext = StaticContext.getInstance();
        try {
            // allow access to path aliases metafile
            Queriable pathAliases = staticContext.getSystemQueriable(Administrative.PATH_ALIASES_URI);

            // The one-argument constructor is used and addRoot's result is returned directly, so
            // no schema definition is fetched for the path aliases metafile.
            return new MetaReferenceSet(pathAliases).addRoot();
        } catch (TLException chainableException) {
            // Reported as fatal with the path aliases URI; if fatal returns instead of throwing,
            // control reaches the null return below.
            staticContext.fatal(
                    StaticException.resolutionFailure(chainableException, Administrative.PATH_ALIASES_URI.toString()));
        }

        return null;
    }
}
