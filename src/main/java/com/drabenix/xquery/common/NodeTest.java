package com.drabenix.xquery.common;

import com.drabenix.util.CharString;

/**
 * The names of the node tests, indexed by their codes, for messages.
 */
public final class NodeTest {

	/**
	 * The node-test names: 2 name test, 3 comment(), 4 node(), 5 processing-instruction(),
	 * 6 text(), 8 context item, 9 document-node(), 10 element(), 11 attribute(). Slots 12 to
	 * 18 hold the names of the item-type node kinds that <code>KindTestStep</code> passes
	 * (13 namespace-node(), 15 item(), 17 node(), 18 binary()); slots 1 and 7 hold the
	 * item-type names element() and processing-instruction().
	 */
	public static final CharString[] NAMES = new CharString[] {
		new CharString("unknown"),
		new CharString("element()"),
		new CharString("name test"),
		new CharString("comment()"),
		new CharString("node()"),
		new CharString("processing-instruction()"),
		new CharString("text()"),
		new CharString("processing-instruction()"),
		new CharString("context item"),
		new CharString("document-node()"),
		new CharString("element()"),
		new CharString("attribute()"),
		new CharString("unknown"),
		new CharString("namespace-node()"),
		new CharString("unknown"),
		new CharString("item()"),
		new CharString("unknown"),
		new CharString("node()"),
		new CharString("binary()")
	};

	/**
	 * Only constants live here, so the class is never instantiated.
	 */
	private NodeTest() {
	}
}
