/*
 * Decorator for tig:create-data-source that supplies a call's compile-time base: a
 * MetaReferenceSet over the system data sources metafile whose only member is the pseudo-root
 * reference. The metafile comes from the shared StaticContext. A TLException from the lookup or
 * schema access is logged as a resolution failure rather than propagated, and the method then
 * returns null.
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
 * TIGCreateDataSource is a Decorator singleton.
 *
 */
public class TIGCreateDataSource implements Decorator {

	/**
	 * The function's name, tig:create-data-source.
	 */
	public static final QName NAME =
		new QName(Namespaces.TIG_URI, new CharString("create-data-source"));

	/**
	 * Single shared instance, created when the class is initialised; the private constructor below
	 * keeps it the only one.
	 */
	private static final TIGCreateDataSource INSTANCE = new TIGCreateDataSource();

	public static TIGCreateDataSource getInstance() {
		return INSTANCE;
	}

    private TIGCreateDataSource() {
    }

	/**
	 * Returns the pseudo-root of the data sources metafile.
	 */
	public final MetaReferenceSet getBase(ArgumentList argumentList) throws TLException {

		// Precondition: argumentList is non-null, checked only when assertions are enabled.
		assert argumentList != null:
				"TIGListActiveSessions::getBase(): argumentList is null.";

		StaticContext staticContext = StaticContext.getInstance();
        try {
            // allow access to data sources list metafile
            Queriable dataSources = staticContext.getSystemQueriable(Administrative.DATA_SOURCES_URI);

            SchemaDefinition schemaDefinition = dataSources.getSchemaDefinition();
            // The set is bound to both the metafile and its schema definition, then given the
            // pseudo-root reference as its sole entry.
            MetaReferenceSet metaReferenceSet = new MetaReferenceSet(dataSources, schemaDefinition);
            metaReferenceSet.add(new MetaReference(SchemaDefinition.PSEUDO_ROOT));
            return metaReferenceSet;
        } catch (TLException chainableException) {
            // The exception is wrapped with the data sources URI and passed to log at level 1; if
            // log returns, control falls through to return null.
            staticContext.log(
                    1,
                    StaticException.resolutionFailure(chainableException, Administrative.DATA_SOURCES_URI.toString()));
        }

        return null;
	}
}
