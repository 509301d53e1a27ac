/*
 * Compiles tig:get-server-configuration by reusing FNCollection's helpers. getBase ties the call's
 * argument list to Administrative.SERVER_CONFIG_URI through FNCollection.decorate, and simplify
 * passes the arguments to FNCollection.proxy. This is the same pattern the tig:list-* functions
 * follow, with a different URI.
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
	define function get-server-configuration() as element()
</pre>
 */
public class TIGGetServerConfiguration 
implements Decorator, Simplifier {
	
	public static final QName	NAME	=
		new QName( Namespaces.TIG_URI, new CharString("get-server-configuration"));
	
	private static final TIGGetServerConfiguration INSTANCE = new TIGGetServerConfiguration();
	
	public static TIGGetServerConfiguration getInstance() {
		return INSTANCE;
	}
	
	private TIGGetServerConfiguration() {}

	public final MetaReferenceSet getBase(	ArgumentList	argumentList ) throws TLException {
		return FNCollection.decorate( Administrative.SERVER_CONFIG_URI, argumentList );
	}

	public Sequence simplify(	ArgumentList	arguments ) throws TLException {
		// Whatever FNCollection.proxy returns, including any TLException it throws, goes straight
		// back to the compiler without further handling.
		return FNCollection.proxy( arguments );
	}
		
}
