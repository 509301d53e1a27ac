/*
 * Compiles tig:list-active-sessions by delegating to FNCollection: getBase ties the call to
 * Administrative.SESSIONS_URI, and simplify passes its arguments to FNCollection.proxy. The one
 * shared instance holds no state.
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
	define function tig:list-active-sessions() as element() 
</pre>
 */
public class TIGListActiveSessions 
implements Decorator, Simplifier {

	/**
	 * Declared before NAME, unlike most of its siblings; the constructor reads no static field, so
	 * the order has no effect.
	 */
	private static final TIGListActiveSessions INSTANCE = new TIGListActiveSessions();
	
	public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("list-active-sessions"));
	
	public static TIGListActiveSessions getInstance() {
		return INSTANCE;
	}
	
	private TIGListActiveSessions() {}
	
	public MetaReferenceSet getBase(	ArgumentList	argumentList ) throws TLException {
		// Only guards against null, and only when assertions are enabled; the list's content is
		// not checked here.
		assert argumentList != null : 
			"TIGListActiveSessions::getBase(): argumentList is null.";
		return FNCollection.decorate( Administrative.SESSIONS_URI, argumentList );
	}

	public final Sequence simplify(	ArgumentList	arguments ) throws TLException {
		return FNCollection.proxy( arguments );
	}
	
}
