package com.drabenix.xquery.plan.physical;

/**
 * The origin of the items a step provides: a queriable, or several of them.
 */
public interface Source extends Physical {

	/**
	 * The origin of steps whose items come from more than one source; compared by identity.
	 */
	public static final Source MULTI_SOURCED = new Source() {
		// Returns -1 like a step with no queriable, so only an identity check tells the two apart.
		public int getQueriableIndex() {
			return -1;
		}
	};

	/**
	 * Returns the index of the queriable the items come from, or -1 when there is none.
	 */
	int getQueriableIndex();
}
