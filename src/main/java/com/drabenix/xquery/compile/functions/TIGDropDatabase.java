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
	define function tig:drop-database(	$name	as	xs:string	) as empty-sequence
</pre>
 */
public  class TIGDropDatabase 
implements Simplifier {
	
	/**
	 * Qualified name under the TIG namespace, also returned by getName().
	 */
	public static final QName NAME	   = 
		new QName(Namespaces.TIG_URI, new CharString("drop-database"));
	
	private static final TIGDropDatabase INSTANCE = new TIGDropDatabase();
	
	public static TIGDropDatabase getInstance(){
		return INSTANCE;
	}
	
	private TIGDropDatabase() {}
	
	public final QName getName() { return NAME; }
	
	/**
	 * Returns null when tig:drop-database() is not yet ready to be 
	 * simplified. That could occur when the argument cannot be evaluated
	 * at compilation time.
	 */
	public final Sequence simplify(	ArgumentList	arguments ) {
		assert arguments.getCount() == 1 : 
			"TIGDropDatabase::simplify: arguments count != 1.";
		Sequence arg = arguments.argumentAt(0);
		// With no database name there is nothing to drop, so the call reduces to the empty
		// sequence. Any other argument is left for run time.
		if (arg.getCount()==0) return Expression.EMPTY;
		return null;
	}
	
}
