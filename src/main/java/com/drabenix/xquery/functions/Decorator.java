package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;

/**
 * The decoration of a function call: the meta references of the nodes the call returns.
 */
public interface Decorator {

	/**
	 * Returns the meta references of the nodes a call with the given arguments returns.
	 *
	 * @param arguments The arguments of the call.
	 */
	MetaReferenceSet getBase(ArgumentList arguments) throws TLException;
}
