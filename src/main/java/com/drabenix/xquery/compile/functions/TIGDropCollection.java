/*
 * Registers the tig:drop-collection extension as one shared instance and lets the compiler fold a
 * call away when its single argument is known to be empty.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class TIGDropCollection
implements Simplifier {
	
	public static final QName	NAME	=	new QName(Namespaces.TIG_URI, new CharString("drop-collection"));
	
	private static final TIGDropCollection	INSTANCE	=	new TIGDropCollection();
	
	public static TIGDropCollection getInstance(){
		return INSTANCE;
	}
	
	private TIGDropCollection() {
	}
	
	public final Sequence simplify(
		ArgumentList	arguments
	) {
		assert arguments.getCount() == 1 :
			"TIGDropCollection::simplify: arguments count != 1.";
		
		Sequence arg = arguments.argumentAt(0);
		// An argument with zero items folds the call to Expression.EMPTY; any other count returns
		// null, so the call stays for later evaluation.
		return (arg.getCount()==0)?Expression.EMPTY:null;
	}
	
}
