/*
 * Singleton compile-time handler for the path-aliases administrative data. getBase builds the
 * metareference base by passing Administrative.PATH_ALIASES_URI and the call's arguments to
 * FNCollection.decorate. simplify hands the same arguments to FNCollection.proxy, so both steps
 * reuse the collection function's handling for that one URI.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;

public class TIGListPathAliases implements Decorator, Simplifier {
	/**
	 * Private, so INSTANCE is the only instance.
	 */
	private TIGListPathAliases() { }
	
	public static TIGListPathAliases getInstance() {
		return INSTANCE;
	}

	/**
	 * Constructs the base with the administrative data.
	 */
	public MetaReferenceSet getBase(ArgumentList arguments)
				throws TLException {
		return FNCollection.decorate(Administrative.PATH_ALIASES_URI, arguments);
	}

	/**
	 * Adjust the metareferences to the resulting base data.
	 */
	public final Sequence simplify(ArgumentList arguments)
				throws TLException {
		return FNCollection.proxy(arguments);
	}
	
	private static final TIGListPathAliases INSTANCE = new TIGListPathAliases();
}
