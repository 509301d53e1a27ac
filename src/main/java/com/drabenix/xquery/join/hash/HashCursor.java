package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * A cursor over the matches of a hash join.
 */
public interface HashCursor {

	/**
	 * The class constant used by generated code.
	 */
	public static final ClassInfo CLASS = new ClassInfo(HashCursor.class);

	/**
	 * reset()
	 */
	public static final MethodInfo RESET = new MethodInfo(
		HashCursor.class, "reset",
		void.class);

	/**
	 * Resets the cursor before the next match.
	 */
	void reset() throws TLException;
}
