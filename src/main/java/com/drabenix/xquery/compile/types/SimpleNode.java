package com.drabenix.xquery.compile.types;

import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

/**
 * SimpleNode.java It represents the simplest possible node types:&nbsp;
 * trivial node types with no child info, unlike elements or documents. The
 * simple nodes include&nbsp;comment, processing-instruction, 
 * namespace, text and cdata.
 */
public abstract class SimpleNode extends KindTest
{

	private String m_toString;

	/**
	 * The constructor is private, so the six constants below are the only instances; identity
	 * comparisons such as otherItemType == COMMENT depend on that.
	 */
	private SimpleNode(String toString) 
	{
		m_toString = toString;
	}

	/**
	 * Returns the common kind test of this node type and another one,
	 * which for a simple node is always this node type.
	 * @param otherItemType The other item type
	 */
	protected KindTest determineCommonality(KindTest otherItemType)
	{
		// Any common type of a simple node with another kind test is answered with this node
		// itself, whatever the other type is.
		return this;
	}

	/**
	 * @see com.drabenix.xquery.compile.types.ItemType#fnDataItemType (QueryRuntime, CharSequence)
	 */
	public final ItemType fnDataItemType(QueryRuntime context, CharSequence lexicalValue ) {
		// fn:data over any simple node yields untyped atomic; the lexical value is not consulted.
		return BaseAtomicType.XDT_UNTYPED_ATOMIC;
	}

	/**
	 * @see com.drabenix.xquery.compile.types.ItemType#matches(com.drabenix.xquery.compile.types.ItemType)
	 */
	public boolean matches(ItemType baseItemType) {
		// This is a binary method on ItemType.
		return baseItemType.isBaseOf( this );
	}

	/**
	 * @see com.drabenix.xquery.compile.types.ItemType#isDerivedFrom(com.drabenix.xquery.compile.types.ItemType)
	 */
	public boolean isDerivedFrom(ItemType baseItemType) {
		return baseItemType.isBaseOf( this );
	}

	/**
	 * node() is the base of every node kind: besides whatever super.isBaseOf accepts, it matches
	 * the other simple nodes and any Document, Element, Attribute or Binary type. CDATA is not
	 * listed, so it is matched only through super.isBaseOf.
	 */
	public static final SimpleNode NODE = new SimpleNode("node()") {
		public final int getNodeType() { return 17; }
		public final boolean isBaseOf(ItemType otherItemType) {
			return super.isBaseOf(otherItemType) || otherItemType == COMMENT ||
			otherItemType == TEXT || otherItemType == PROCESSING_INSTRUCTION ||
			otherItemType == NAMESPACE ||
			otherItemType instanceof Document || otherItemType instanceof Element ||
			otherItemType instanceof Attribute || otherItemType instanceof Binary;
		}
		public final int getBasicType() { return 4; }
	};

	public static final SimpleNode COMMENT = new SimpleNode("comment()") {
		public final int getNodeType() { return 8; }
		public int getBasicType() { return 48; }
	};

	public static final SimpleNode NAMESPACE = new SimpleNode("namespace-node()") {
		public final int getNodeType() { return 13; }
	};

	public static final SimpleNode TEXT = new SimpleNode("text()") {
		public final int getNodeType() { return 3; }
		public int getBasicType() { return 4; }
	};

	public static final SimpleNode CDATA = new SimpleNode("cdata()") {
		public final int getNodeType() { return 4; }
		public int getBasicType() { return 48; }
	};

	public static final SimpleNode PROCESSING_INSTRUCTION = new SimpleNode("processing-instruction()") {
		public final int getNodeType() { return 7; }
		public int getBasicType() { return 48; }
	};

	/** 
	 * Gets the basic type of this node.
	 * @return The basic type.
	 * @see com.drabenix.xquery.compile.types.ItemType#getBasicType()
	 */
	public int getBasicType() {
		// NAMESPACE does not override this method, so asking it for a basic type fails; the other
		// constants override it.
		assert false : "SimpleNode::getBasicType: No basic type available.";
		throw new RuntimeException("Simple node "+toString()+" has not basic type.");
	}

	/**
	 * @see com.drabenix.xquery.compile.types.ItemType#writeLexicalForm(java.io.Writer)
	 */
	public void writeLexicalForm(Writer out) throws IOException {
		// Writes the same text that toString returns, e.g. "comment()".
		out.write( m_toString );
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() { return m_toString; }
}
