package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;

/**
 * Provides the context against which node references are tested:
 * whether a node is within, before or after the context.
 */
interface Context {
	
	// Context that contains every node.
	Context ALL = new Context() {
		// ALL puts every node inside the context whatever the flags, so no node is ever before or
		// after it.
		public final boolean contains(int nodeId, boolean includeSelf, boolean checkOnlyContainer) {
			return true;
		}

		public final boolean before(int nodeId) {
			return false;
		}

		public final boolean after(int nodeId) {
			return false;
		}
	};

	/**
	 * Returns <code>true</code> if the node with the specified node
	 * reference is within the context and <code>false</code> otherwise.
	 * @param reference The node reference.
	 * @param includeSelf The includeSelf flag.
	 * @param checkOnlyContainer The checkOnlyContainer flag.
	 * @return <code>true</code> if the node is within the context.
	 * @throws TLException
	 */
	boolean contains(int reference, boolean includeSelf, boolean checkOnlyContainer) throws TLException;

	/**
	 * Returns <code>true</code> if the node with the specified node
	 * reference is before the context and <code>false</code> otherwise.
	 * @param reference The node reference.
	 * @return <code>true</code> if the node is before the context.
	 * @throws TLException
	 */
	boolean before(int reference) throws TLException;

	/**
	 * Returns <code>true</code> if the node with the specified node
	 * reference is after the context and <code>false</code> otherwise.
	 * @param reference The node reference.
	 * @return <code>true</code> if the node is after the context.
	 * @throws TLException
	 */
	boolean after(int reference) throws TLException;

}
