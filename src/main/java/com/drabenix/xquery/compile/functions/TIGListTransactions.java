/*
 * Singleton compile-time handler for the list-transactions call. getBase builds the metareference
 * base by passing Administrative.TRANSACTIONS_URI and the arguments to FNCollection.decorate.
 * simplify passes the arguments to FNCollection.proxy, the same pair of steps that TIGListUsers
 * and TIGListPathAliases use.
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

public class TIGListTransactions implements Decorator, Simplifier {
	private TIGListTransactions() { }
	
	public static TIGListTransactions getInstance() {
		return INSTANCE;
	}

	/**
	 * Constructs the base with the administrative transactions data.
	 */
	public MetaReferenceSet getBase(ArgumentList arguments)
				throws TLException {
		return FNCollection.decorate(Administrative.TRANSACTIONS_URI, arguments);
	}

	/**
	 * Adjust the metareferences to the resulting base data.
	 */
	public final Sequence simplify(ArgumentList arguments)
				throws TLException {
		return FNCollection.proxy(arguments);
	}

	/**
	 * Qualified name, list-transactions in the TIG_URI namespace, that identifies this function.
	 */
	public final static QName NAME =
			new QName(Namespaces.TIG_URI, new CharString("list-transactions"));
	
	/**
	 * Created once when the class loads; getInstance always returns it.
	 */
	private static final TIGListTransactions INSTANCE = new TIGListTransactions();
}
