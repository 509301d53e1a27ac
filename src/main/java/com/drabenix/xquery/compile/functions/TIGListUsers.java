/*
 * Singleton compile-time handler for the list-users call over the users administrative data.
 * getBase builds the metareference base by passing Administrative.USERS_URI and the arguments to
 * FNCollection.decorate. simplify passes the arguments to FNCollection.proxy.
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

public class TIGListUsers implements Decorator, Simplifier {
	/**
	 * Private constructor; callers get the shared INSTANCE through getInstance.
	 */
	private TIGListUsers() { }
	
	public static TIGListUsers getInstance() {
		return INSTANCE;
	}

	/**
	 * Constructs the base with the users base.
	 */
	public MetaReferenceSet getBase(ArgumentList arguments)
				throws TLException {
		return FNCollection.decorate(Administrative.USERS_URI, arguments);
	}

	/**
	 * Adjust the metareferences to the resulting base data.
	 */
	public final Sequence simplify(ArgumentList arguments)
				throws TLException {
		return FNCollection.proxy(arguments);
	}
	
	/**
	 * Qualified name, list-users in the TIG_URI namespace, that identifies this function.
	 */
	public final static QName NAME =
			new QName(Namespaces.TIG_URI, new CharString("list-users"));
	
	private static final TIGListUsers INSTANCE = new TIGListUsers();
}
