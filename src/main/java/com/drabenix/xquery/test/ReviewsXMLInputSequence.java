/*
 * Supplies a fixed document whose element names are reviews, entry, title, price and review as a
 * prebuilt static node table, passed with the runtime and schema definition to
 * UseCaseInputSequence. Review text keeps its leading newline and indentation exactly as written.
 * Handles, unique ids, the document URI and prefixes are resolved the same way as in
 * PricesXMLInputSequence, but with this document's own id.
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
 * ReviewsXMLInputSequence.
 */
public class ReviewsXMLInputSequence
	extends UseCaseInputSequence {

	/**
	 * The document's id, paired with each node's position.
	 */
	private static final UniqueId UNIQUE_ID =
		new UniqueId(new CharString("test://xmp/reviews.xml"));

	/**
	 * The one and only set of schema-augmented nodes.
	 */
	private static final Node[] NODES = new Node[] {
		new Node(1, 1, 0, CharArrayReference.NULL_REFERENCE),
		new Node(2, 1, 1, CharArrayReference.NULL_REFERENCE),
		new Node(3, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(3, 3, 3, new CharString("Data on the Web")),
		new Node(4, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(4, 3, 3, new CharString("34.95")),
		new Node(5, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(
			5,
			3,
			3,
			new CharString(
				"\n"
					+ "               A very good discussion of semi-structured database\n"
					+ "               systems and XML.\n"
					+ "               ")),
		new Node(2, 1, 1, CharArrayReference.NULL_REFERENCE),
		new Node(3, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(
			3,
			3,
			3,
			new CharString("Advanced Programming in the Unix environment")),
		new Node(4, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(4, 3, 3, new CharString("65.95")),
		new Node(5, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(
			5,
			3,
			3,
			new CharString(
				"\n               A clear and detailed discussion of UNIX programming.\n               ")),
		new Node(2, 1, 1, CharArrayReference.NULL_REFERENCE),
		new Node(3, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(3, 3, 3, new CharString("TCP/IP Illustrated")),
		new Node(4, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(4, 3, 3, new CharString("65.95")),
		new Node(5, 1, 2, CharArrayReference.NULL_REFERENCE),
		new Node(
			5,
			3,
			3,
			new CharString(
				"\n               One of the best books on TCP/IP.\n               "))};

	/**
	 * ReviewsXMLInputSequence.
	 * 
	 * @param runtime The runtime.
	 * @param sd The schemaDefinition.
	 */
	public ReviewsXMLInputSequence(
		QueryRuntime runtime,
		SchemaDefinition sd) {
		// Every instance shares the same static NODES array.
		super(runtime, sd, NODES);
	}

	public UniqueId getUniqueId() {
		// Pairs this document's id with the inherited m_physicalPosition, building a fresh
		// UniqueId on each call.
		return new UniqueId(UNIQUE_ID.getDocumentId(), m_physicalPosition);
	}

	protected QName getQName(int handle) {
		// Handle 4 resolves to price and 5 to review here, so the handle-to-name mapping differs
		// from the prices document.
		QNameTable nameTable = m_queryRuntime.getNameTable();
		switch (handle) {
			case 1 :
				return nameTable.get(null, new CharString("reviews"));
			case 2 :
				return nameTable.get(null, new CharString("entry"));
			case 3 :
				return nameTable.get(null, new CharString("title"));
			case 4 :
				return nameTable.get(null, new CharString("price"));
			case 5 :
				return nameTable.get(null, new CharString("review"));
			default :
				// Handles outside 1 to 5 throw an unchecked RuntimeException.
				throw new RuntimeException("unknown meta-node");
		}
	}

	public void getDocumentURI(XSString xsString) {
		// Writes the document id into the caller's XSString.
		xsString.attach(UNIQUE_ID.getDocumentId());
	}

	protected CharArrayReference getPrefix(int handle) {
		// No prefixes: null for every handle.
		return null;
	}

}
