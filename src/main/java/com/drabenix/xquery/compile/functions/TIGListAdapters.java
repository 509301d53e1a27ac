/*
 * Compiles tig:list-adapters the same way as the other tig:list-* functions, reusing FNCollection
 * with Administrative.ADAPTERS_URI as the fixed source. getBase builds the MetaReferenceSet
 * through FNCollection.decorate, and simplify returns whatever FNCollection.proxy gives for the
 * arguments.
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
	define function tig:list-adapters() as element()
</pre>
 */
public class TIGListAdapters 
implements Decorator, Simplifier {
	
	/**
	 * The function's name, tig:list-adapters.
	 */
	public static final QName	NAME	=
		new QName( Namespaces.TIG_URI, new CharString("list-adapters"));
	
	private static final TIGListAdapters INSTANCE = new TIGListAdapters();
	
	public static TIGListAdapters getInstance() {
		return INSTANCE;
	}
	
	private TIGListAdapters() {}
	
	public final MetaReferenceSet getBase(	ArgumentList	argumentList ) throws TLException {
		// Only this URI constant sets getBase apart from the same method in the sibling list
		// functions.
		return FNCollection.decorate( Administrative.ADAPTERS_URI, argumentList );
	}

	public Sequence simplify(	ArgumentList	arguments ) throws TLException {
		return FNCollection.proxy( arguments );
	}
	
}
