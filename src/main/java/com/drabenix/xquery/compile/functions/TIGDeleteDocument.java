package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Compile-time handler for tig:delete-document, held as a single shared instance reached through
 * getInstance().
 */
public  class TIGDeleteDocument 
implements Simplifier {
	
	public static final QName		NAME		=	
		new QName(Namespaces.TIG_URI, new CharString("delete-document"));
	
	private static final TIGDeleteDocument	INSTANCE	=	new TIGDeleteDocument();
	
	public static TIGDeleteDocument getInstance() {
		return INSTANCE;
	}
	
	private TIGDeleteDocument() {}
	
	/**
	 * Returns null when tig:delete-document() is not yet ready to be 
	 * simplified. That could occur when the argument cannot be evaluated
	 * at compilation time.
	 */
	public final Sequence simplify(	ArgumentList	arguments ) {
		assert arguments.getCount() == 1 : 
			"TIGDeleteDocument::simplify: arguments count != 1.";
		Sequence arg = arguments.argumentAt(0);
		// An empty argument folds the call to the empty sequence; any other argument returns null,
		// so the call stays for run time.
		return ( arg.getCount() == 0 ) ? Expression.EMPTY : null;
	}
	
}
