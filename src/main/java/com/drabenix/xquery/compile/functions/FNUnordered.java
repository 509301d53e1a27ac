package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;

/**
 * <code>FNUnordered</code> represents a shared instance of the
 * fn:unordered function.
 */

public class FNUnordered implements Decorator, Simplifier
{
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("unordered"));
	private static FNUnordered INSTANCE = new FNUnordered();

	public static FNUnordered getInstance()
	{
		return INSTANCE;
	}

	private FNUnordered() { }

	/**
	 * Computes the base for the <code>unordered</code> function's
	 * arguments.  This is directly based upon the base of the first
	 * argument.  This also calls <code>Sequence.setIsUnordered(true)</code>
	 * on all of the argumentList.
	 * 
	 * @param argumentList The list of arguments passed to the
	 *        <code>unordered</code> function.
	 * @return The base of the first argument.
	 */

	public final MetaReferenceSet getBase(ArgumentList argumentList) throws TLException
	{
		assert argumentList != null : "FNUnordered::setBase(): argumentList is null.";

		int length = argumentList.getCount();
		for (int i = 0; i < length; i++)
			argumentList.argumentAt(i).setIsUnordered(true);
		return argumentList.argumentAt(0).getMetaInfo();
	}

	/**
	 * The call is dropped and the first argument is returned in its place.
	 */
	public final Sequence simplify(ArgumentList arguments) throws TLException
	{
		assert(arguments != null) : "FNUnordered::simplify(): arguments is null.";
		assert(arguments.getCount() == 1 && arguments.argumentAt(0) != null) : "FNUnordered::simplify(): no first argument.";

		// We can ignore the unordered function, since it may be executed
		// in any order anyway.

		return arguments.argumentAt(0);
	}
}
