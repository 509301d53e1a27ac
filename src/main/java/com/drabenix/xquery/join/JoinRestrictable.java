package com.drabenix.xquery.join;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.pushdown.JoinRestriction;

/**
 * A sequence that accepts a join restriction pushed down to it.
 */
public interface JoinRestrictable {

	/**
	 * The class constant used by generated code.
	 */
	public static final ClassInfo CLASS = new ClassInfo(JoinRestrictable.class);

	/**
	 * joinRestrict(int, JoinRestriction)
	 */
	public static final MethodInfo JOIN_RESTRICT = new MethodInfo(
		JoinRestrictable.class, "joinRestrict",
		new Class[] { int.class, JoinRestriction.class },
		void.class);

	/**
	 * Adds a join restriction.
	 *
	 * @param orGroup The or-group of the restriction.
	 * @param restriction The restriction.
	 */
	void joinRestrict(int orGroup, JoinRestriction restriction) throws TLException;
}
