/*
 * Compiles tig:list-groups by handing both compiler hooks to FNCollection. getBase passes
 * Administrative.GROUPS_URI with the argument list to decorate, and simplify passes the arguments
 * to proxy.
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
	define function tig:list-groups() as element()
</pre>
 */
public class TIGListGroups   
implements Decorator, Simplifier {
	
	
	/**
	 * Declared before NAME, which does no harm since the empty constructor touches no static
	 * field.
	 */
	private static final TIGListGroups INSTANCE = new TIGListGroups();
	
	public static final QName NAME = new QName( Namespaces.TIG_URI, new CharString("list-groups" ) );
	
	public static TIGListGroups getInstance() {
		return INSTANCE;
	}
	
	private TIGListGroups() {}

	public MetaReferenceSet getBase(	ArgumentList	argumentList ) throws TLException {
		// Only the URI argument sets this apart from the same method in the other list functions.
		return FNCollection.decorate( Administrative.GROUPS_URI, argumentList );
	}

	public final Sequence simplify(	ArgumentList	arguments ) throws TLException {
		return FNCollection.proxy( arguments );
	}
	
}
