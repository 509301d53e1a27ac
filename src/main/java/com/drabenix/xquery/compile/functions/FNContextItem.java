/*
 * Resolves fn:context-item at compile time by replacing the call with its one argument, the actual
 * context item.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public
class FNContextItem implements Simplifier {

	public static final QName NAME = new QName(
		Namespaces.FN_URI, new CharString("context-item")
	);

	private static final FNContextItem INSTANCE = new FNContextItem();

	public static FNContextItem getInstance() {
		return INSTANCE;
	}

	private FNContextItem() {
	}

	/**
	 * The argument list must already hold exactly that item. The result is that argument
	 * expression itself, whether static or not.
	 */
	public final
	Sequence simplify(ArgumentList arguments) throws TLException {
		assert arguments != null : "FNContextItem::simplify(): arguments is null.";
		assert arguments.getCount() == 1 : "FNContextItem::simplify(): arguments does not contain the actual context item.";
		return arguments.argumentAt(0);
	}

//
//	EOF
//
}
