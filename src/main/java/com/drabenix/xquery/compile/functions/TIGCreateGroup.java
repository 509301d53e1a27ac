/*
 * Decorator for tig:create-group that supplies a call's compile-time base: a MetaReferenceSet
 * rooted at the system groups metafile. The metafile is fetched through the shared StaticContext.
 * If the lookup throws TLException, the failure is wrapped as a resolution failure and reported
 * through fatal rather than log.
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
 * TIGCreateGroup is a Decorator singleton.
 *
 */
public class TIGCreateGroup implements Decorator {

    public static final QName NAME =
        new QName(Namespaces.TIG_URI, new CharString("create-group"));

    private static final TIGCreateGroup INSTANCE = new TIGCreateGroup();

    public static TIGCreateGroup getInstance() {
        return INSTANCE;
    }

    private TIGCreateGroup() {
    }

    /**
     * Returns pseudo-root of groups metafile, a Queriable.
     */
    public final MetaReferenceSet getBase(ArgumentList argumentList) throws TLException {

        // Precondition: argumentList is non-null, checked only when assertions are enabled.
        assert argumentList != null:
                "TIGListActiveSessions::getBase(): argumentList is null.";

        StaticContext staticContext = StaticContext.getInstance();
        try {
            // allow access to groups metafile
            Queriable groups = staticContext.getSystemQueriable(Administrative.GROUPS_URI);

            // The one-argument constructor is used and addRoot's result is returned directly, so
            // no schema definition is fetched here.
            return new MetaReferenceSet(groups).addRoot();
        } catch (TLException chainableException) {
            // Reported as fatal with the groups URI; if fatal returns instead of throwing, control
            // reaches the null return below.
            staticContext.fatal(
                    StaticException.resolutionFailure(chainableException, Administrative.GROUPS_URI.toString()));
        }

        return null;
    }
}
