package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * A sequence that can be switched into node-iterator mode and hands out
 * <code>NodeIterator</code>s over its nodes.
 */
public interface Iterable {

	/**
	 * The class constant used by generated code.
	 */
	public static final ClassInfo CLASS = new ClassInfo(Iterable.class);

	/**
	 * getIterator()
	 */
	public static final MethodInfo GET_ITERATOR = new MethodInfo(
		Iterable.class, "getIterator",
		NodeIterator.class);

	/**
	 * useIteration()
	 */
	public static final MethodInfo USE_ITERATION = new MethodInfo(
		Iterable.class, "useIteration",
		void.class);

	/**
	 * Switches the sequence into node-iterator mode; must be called before it is started.
	 */
	void useIteration() throws TLException;

	/**
	 * Returns an iterator over the nodes of the sequence.
	 */
	NodeIterator getIterator();
}
