package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * The compile-time simplification of a function call.
 */
public interface Simplifier {

	/**
	 * Simplifies a call with the given arguments.
	 *
	 * @param arguments The arguments of the call.
	 * @return The expression that replaces the call, or the call's own expression.
	 */
	Sequence simplify(ArgumentList arguments) throws TLException;
}
