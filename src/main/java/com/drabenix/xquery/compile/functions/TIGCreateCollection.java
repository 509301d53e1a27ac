/*
 * Decorator for tig:create-collection that supplies a call's compile-time base: a MetaReferenceSet
 * over the system collections metafile whose only member is the pseudo-root reference. The
 * metafile is looked up through the shared StaticContext. If the lookup or schema access throws
 * TLException, the failure is logged as a resolution failure rather than propagated.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.functions.Decorator;

/**
 * TIGCreateCollection is a Decorator singleton.
 *
 */
public class TIGCreateCollection implements Decorator {

	public static final QName NAME =
		new QName(Namespaces.TIG_URI, new CharString("create-collection"));

	private static final TIGCreateCollection INSTANCE = new TIGCreateCollection();

	public static TIGCreateCollection getInstance() {
		return INSTANCE;
	}

	private TIGCreateCollection() {
	}

	/**
	 * Returns the pseudo-root of the collections metafile.
	 */
	public final MetaReferenceSet getBase(ArgumentList argumentList) throws TLException {

		// Precondition: argumentList is non-null, checked only when assertions are enabled.
		assert argumentList != null:
			"TIGListActiveSessions::getBase(): argumentList is null.";

        StaticContext staticContext = StaticContext.getInstance();
        try {
            // allow access to collections metafile
            Queriable collections = staticContext.getSystemQueriable(Administrative.COLLECTIONS_URI);

            SchemaDefinition schemaDefinition = collections.getSchemaDefinition();
            // The set is bound to both the metafile and its schema definition before the
            // pseudo-root reference is added as its sole entry.
            MetaReferenceSet metaReferenceSet = new MetaReferenceSet(collections, schemaDefinition);
            metaReferenceSet.add(new MetaReference(SchemaDefinition.PSEUDO_ROOT));
            return metaReferenceSet;
        } catch (TLException chainableException) {
            // The exception is wrapped with the collections URI and passed to log at level 1; if
            // log returns, control reaches the null return below.
            staticContext.log(
                    1,
                    StaticException.resolutionFailure(chainableException, Administrative.COLLECTIONS_URI.toString()));
        }

        return null;
	}
}
