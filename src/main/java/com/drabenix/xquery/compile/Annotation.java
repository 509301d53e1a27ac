package com.drabenix.xquery.compile;

import com.drabenix.xquery.QueryRuntime;

/**
 * Extra information attached to an argument list, copied along with it.
 */
public interface Annotation {

	/**
	 * Returns a copy of this annotation for the given runtime.
	 */
	Annotation copy(QueryRuntime queryRuntime);
}
