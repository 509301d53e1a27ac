/*
 * Compiles tig:list-data-sources by delegation. getBase ties the argument list to
 * Administrative.DATA_SOURCES_URI through FNCollection.decorate, and simplify defers to
 * FNCollection.proxy.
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
	define function tig:list-data-sources() as element()
</pre>
 */
public class TIGListDataSources 
implements Decorator, Simplifier {
	
	public static final QName NAME	=
		new QName( Namespaces.TIG_URI, new CharString("list-data-sources") );
	
	/**
	 * Created once at class load; getInstance always hands back this object, and the private
	 * constructor blocks other copies.
	 */
	private static final TIGListDataSources INSTANCE = new TIGListDataSources();
	
	public static TIGListDataSources getInstance() {
		return INSTANCE;
	}
	
	private TIGListDataSources() {}
	
	public final MetaReferenceSet getBase(	ArgumentList	argumentList ) throws TLException {
		return FNCollection.decorate( Administrative.DATA_SOURCES_URI, argumentList );
	}

	public Sequence simplify(	ArgumentList	arguments ) throws TLException {
		// Any folding decision belongs to FNCollection.proxy; this class adds nothing on the way
		// back.
		return FNCollection.proxy( arguments );
	}
	
}
