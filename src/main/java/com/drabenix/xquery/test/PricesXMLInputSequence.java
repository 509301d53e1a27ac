/*
 * Supplies a fixed document whose element names are prices, book, title, source and price as a
 * prebuilt static node table, which the constructor passes with the runtime and schema definition
 * to UseCaseInputSequence. Text is held as CharString values kept exactly as written, trailing
 * spaces included, and CharArrayReference.NULL_REFERENCE where a node has no text. getQName turns
 * the integer handles 1 to 5 into qualified names through the runtime's name table, getUniqueId
 * pairs the document id with the inherited m_physicalPosition, and getDocumentURI exposes that
 * same document id.
 */
package com.drabenix.xquery.test;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.SchemaDefinition;

/**
 * PricesXMLInputSequence.
 */
public class PricesXMLInputSequence
	extends UseCaseInputSequence {

	/**
	 * The document's id, paired with each node's position.
	 */
	private static final UniqueId UNIQUE_ID =
		new UniqueId(new CharString("test://xmp/prices.xml"));

	/**
	 * The one and only set of schema-augmented nodes.
	 */
	private static final Node[] NODES = new Node[] {
		new Node(1, 1, 0, CharArrayReference.NULL_REFERENCE),
		new Node(2, 1, 1, CharArrayReference.NULL_REFERENCE),
		new Node(3, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(
			3,
			3,
			3,
			new CharString("Advanced Programming in the Unix environment")),
		new Node(4, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(4, 3, 3, new CharString("www.amazon.com")),
		new Node(5, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(5, 3, 3, new CharString("65.95")),
		new Node(2, 1, 1, CharArrayReference.NULL_REFERENCE),
		new Node(3, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(
			3,
			3,
			3,
			new CharString("Advanced Programming in the Unix environment ")),
		new Node(4, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(4, 3, 3, new CharString("www.bn.com")),
		new Node(5, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(5, 3, 3, new CharString("65.95")),
		new Node(2, 1, 1, CharArrayReference.NULL_REFERENCE),
		new Node(3, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(3, 3, 3, new CharString("TCP/IP Illustrated ")),
		new Node(4, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(4, 3, 3, new CharString("www.amazon.com")),
		new Node(5, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(5, 3, 3, new CharString("65.95")),
		new Node(2, 1, 1, CharArrayReference.NULL_REFERENCE),
		new Node(3, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(3, 3, 3, new CharString("TCP/IP Illustrated ")),
		new Node(4, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(4, 3, 3, new CharString("www.bn.com")),
		new Node(5, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(5, 3, 3, new CharString("65.95")),
		new Node(2, 1, 1, CharArrayReference.NULL_REFERENCE),
		new Node(3, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(3, 3, 3, new CharString("Data on the Web")),
		new Node(4, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(4, 3, 3, new CharString("www.amazon.com")),
		new Node(5, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(5, 3, 3, new CharString("34.95")),
		new Node(2, 1, 1, CharArrayReference.NULL_REFERENCE),
		new Node(3, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(3, 3, 3, new CharString("Data on the Web")),
		new Node(4, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(4, 3, 3, new CharString("www.bn.com")),
		new Node(5, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(5, 3, 3, new CharString("39.95"))};

	/**
	 * PricesXMLInputSequence.
	 * 
	 * @param runtime The runtime.
	 * @param sd The schemaDefinition.
	 */
	public PricesXMLInputSequence(
		QueryRuntime runtime,
		SchemaDefinition sd) {
		// Every instance shares the same static NODES array.
		super(runtime, sd, NODES);
	}

	public UniqueId getUniqueId() {
		// Builds a new UniqueId on each call from the fixed document id and the current
		// m_physicalPosition, so two positions in this document give distinct ids.
		return new UniqueId(UNIQUE_ID.getDocumentId(), m_physicalPosition);
	}

	protected QName getQName(int handle) {
		// Each call looks names up with a null namespace through the runtime's shared table;
		// nothing is cached here.
		QNameTable nameTable = m_queryRuntime.getNameTable();
		switch (handle) {
			case 1 :
				return nameTable.get(null, new CharString("prices"));
			case 2 :
				return nameTable.get(null, new CharString("book"));
			case 3 :
				return nameTable.get(null, new CharString("title"));
			case 4 :
				return nameTable.get(null, new CharString("source"));
			case 5 :
				return nameTable.get(null, new CharString("price"));
			default :
				// Any handle outside 1 to 5 fails with an unchecked RuntimeException.
				throw new RuntimeException("unknown meta-node");
		}
	}

	public void getDocumentURI(XSString xsString) {
		// Attaches the document id to the caller's XSString instead of returning a value.
		xsString.attach(UNIQUE_ID.getDocumentId());
	}

	protected CharArrayReference getPrefix(int handle) {
		// Null for every handle: no name in this document carries a prefix.
		return null;
	}

}
