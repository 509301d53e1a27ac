package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * TIG extension function:
<pre>
	define function tig:delete-documents(	$uris	as	xs:string*	) as empty() {
</pre>
 */
public  class TIGDeleteDocuments 
implements Simplifier {
	
	/**
	 * Qualified name under the TIG namespace by which the compiler finds this handler.
	 */
	public static final QName	NAME		=	
		new QName( Namespaces.TIG_URI, new CharString("delete-documents") );
	
	private static final TIGDeleteDocuments	INSTANCE	=	new TIGDeleteDocuments();
	
	public static TIGDeleteDocuments getInstance() {
		return INSTANCE;
	}
	
	private TIGDeleteDocuments() {}
	
	/**
	 * Returns null when tig:delete-documents() is not yet ready to be 
	 * simplified. That could occur when the argument cannot be evaluated
	 * at compilation time.
	 */
	public final Sequence simplify(	ArgumentList	arguments ) {
		assert arguments.getCount() == 1 : 
			"TIGDeleteDocuments::simplify: arguments count != 1.";
		Sequence arg = arguments.argumentAt(0);
		// Only an empty $uris sequence folds to Expression.EMPTY. Any non-empty sequence, even one
		// known at compile time, returns null and is kept.
		return ( arg.getCount() == 0 ) ? Expression.EMPTY : null;
	}
	
}
