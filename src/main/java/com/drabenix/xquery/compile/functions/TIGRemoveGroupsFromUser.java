/*
 * Compile-time simplifier for remove-groups-from-user. When the first argument is statically known
 * to be empty, the whole call folds to the empty sequence. Otherwise simplify returns null and
 * offers no replacement.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class TIGRemoveGroupsFromUser implements Simplifier {
	private TIGRemoveGroupsFromUser() {
	}
	
	public static TIGRemoveGroupsFromUser getInstance() {
		return INSTANCE;
	}
	
	public final Sequence simplify(ArgumentList arguments) {
		// Exactly two arguments are expected; the check runs only when assertions are enabled.
		assert arguments.getCount() == 2 : "TIGRemoveGroupsFromUser::simplify: " +
											"arguments count != 2.";
		
		if (arguments.argumentAt(0).getCount() == 0) {
			return Expression.EMPTY;
		}
		
		return null;
	}

	public final static QName NAME =
		new QName(Namespaces.TIG_URI, new CharString("remove-groups-from-user"));
	
	private static final TIGRemoveGroupsFromUser INSTANCE =
									new TIGRemoveGroupsFromUser();
}
