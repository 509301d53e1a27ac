/*
 * Compiles tig:list-databases as a thin wrapper around FNCollection. Administrative.DATABASES_URI
 * is the source given to decorate in getBase, and the arguments pass unchanged to proxy in
 * simplify.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;

/**
 * TIG extension function:
<pre>
	define function tig:list-databases() as element()
</pre>
 */
public class TIGListDatabases 
implements Decorator, Simplifier {

	public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("list-databases"));
	
	/**
	 * Shared, stateless instance returned by getInstance.
	 */
	private static final TIGListDatabases INSTANCE = new TIGListDatabases();
	
	public static TIGListDatabases getInstance() {
		return INSTANCE;
	}
	
	private TIGListDatabases() {}
	
	public final MetaReferenceSet getBase(	ArgumentList	argumentList ) throws TLException {
		// Any TLException from decorate passes through to the caller unchanged.
		return FNCollection.decorate( Administrative.DATABASES_URI, argumentList );
	}

	public Sequence simplify(	ArgumentList	arguments ) throws TLException {
		// Shares no state with getBase; each method delegates on its own, so they can be called in
		// either order.
		return FNCollection.proxy( arguments );
	}
	
}
