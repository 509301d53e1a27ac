/*
 * Compiles tig:list-collections with no logic of its own. getBase passes
 * Administrative.COLLECTIONS_URI and the argument list to FNCollection.decorate, and simplify
 * hands the arguments to FNCollection.proxy. Any TLException propagates.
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
	define function tig:list-collections() as element()
</pre>
 */
public class TIGListCollections 
implements Decorator, Simplifier {
	
	public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("list-collections"));
	
	/**
	 * A single stateless instance is shared by every caller of getInstance; the private
	 * constructor keeps other instances from being made.
	 */
	private static final TIGListCollections INSTANCE = new TIGListCollections();
	
	public static TIGListCollections getInstance() {
		return INSTANCE;
	}
	
	private TIGListCollections() {}
	
	public final MetaReferenceSet getBase(	ArgumentList	argumentList ) throws TLException {
		return FNCollection.decorate( Administrative.COLLECTIONS_URI, argumentList );
	}

	public Sequence simplify(	ArgumentList	arguments ) throws TLException {
		return FNCollection.proxy( arguments );
	}
	
}
