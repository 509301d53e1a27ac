package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * Binary represents a binary node.
 */
public class Binary extends Node {
	private byte[] m_bytes;
	private int m_offset;
	private int m_length;
	private CharArrayReference m_contentType;
	private int m_depth;
	private boolean m_isComplete;

	private static final CharArrayReference BINARY_NODE_KIND = new CharString("binary");

	/**
	 * Creates and initializes a <code>Binary</code> node.
	 * The <code>bytes</code> array is copied.
	 * @param root The result container.
	 * @param nodeId The node's label.
	 * @param bytes The binary's contents.
	 * @param offset The binary's offset in the <code>bytes</code> argument.
	 * @param length The binary's length.
	 * @param contentType The binary's content-type.
	 * @param depth The binary's depth.
	 * @param isComplete A <code>boolean</code> flag indicating whether the node is complete.
	 */
	public Binary(Node root, int nodeId, byte[] bytes, int offset, int length,
			CharArrayReference contentType, int depth, boolean isComplete) {
		super(root, nodeId);
		// Copies only the requested slice, so the node never shares or holds on to the caller's
		// array. An offset plus length past the end of bytes throws from arraycopy before any
		// field is set.
		m_bytes = new byte[length];
		System.arraycopy(bytes, offset, m_bytes, 0, length);
		// Always 0 after the copy; the offset argument only selects where copying starts in the
		// caller's array.
		m_offset = 0;
		m_length = length;
		m_contentType = contentType;
		m_depth = depth;
		m_isComplete = isComplete;
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeType()
     */
    public final int getNodeType() {
		return 18;
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#store(com.drabenix.xml.io.OutputSequence, int)
     */
    public final void store(OutputSequence outputSequence, int depth) throws TLException {
		// Stored depth is the node's own depth plus the caller's base depth; for example, a node
		// at depth 2 stored at depth 3 is written at depth 5.
		outputSequence.storeBinary(m_contentType, m_bytes, m_offset, m_length,
				m_depth + depth, m_isComplete);
	}

    public TypedValue attach(TypedValue typedValue) throws TLException {
		throw new UnsupportedOperationException("Binary::attach");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getName(com.drabenix.xml.types.XSQName)
     */
    public void getName(XSQName xsQName) throws TLException {
    	assert xsQName != null: "Binary::getName(): xsQName is null.";
		// A binary node has no name, so the out-parameter is cleared and not left holding a
		// previous name.
		xsQName.makeEmpty();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeKind(com.drabenix.xml.types.XSString)
     */
    public void getNodeKind(XSString xsString) {
    	assert xsString != null: "Binary::getNodeKind(): xsString is null.";
		xsString.attach(BINARY_NODE_KIND);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#release()
     */
    public void release() {
    	// Only drops the reference to the private copy; once released, store and equals can no
    	// longer read the contents.
    	m_bytes = null;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#isComplete()
     */
    public final boolean isComplete() {
        return m_isComplete;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setIsComplete(boolean)
     */
    public final void setIsComplete(boolean isComplete) {
		throw new UnsupportedOperationException("Binary::setIsComplete()");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setName(com.drabenix.util.xml.QName)
     */
    public final void setName(QName qName) {
		throw new UnsupportedOperationException("Binary::setName()");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setValue(com.drabenix.xml.types.TypedValue)
     */
    public final void setValue(TypedValue typedValue) {
		throw new UnsupportedOperationException("Binary::setValue");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#merge(com.drabenix.xquery.io.filter.Node)
     */
    public final void merge(Node node) {
		throw new UnsupportedOperationException("Binary::merge");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getDepth()
     */
    public final int getDepth() {
    	return m_depth;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getItemType()
     */
    public final ItemType getItemType() {
    	// A binary with a content type gets its own item type carrying that type, and one without
    	// gets the shared BINARY type.
    	if (m_contentType != null)
    		return new com.drabenix.xquery.compile.types.Binary(m_contentType);
    	return com.drabenix.xquery.compile.types.Binary.BINARY;
    }

    public boolean isAtomizationRoot() {
    	return false;
    }

    public boolean isAtomizable() {
    	return false;
    }

    public final SchemaComponent getAtomizedType() {
    	return null;
    }

    /**
     * Tests this for equality with another object.
     * If the result node of the comparison is or represents a binary
     * node then the method returns <code>true</code> if the result node
     * and the specified binary node have the same content-type, depth and
     * value. Otherwise, it returns <code>false</code>.
     * @param object The reference binary node.
     * @return <code>true</code> if the result node of the comparison is
     *         a binary node and it has the same content-type, depth and
     *         value as the specified binary node.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {
    	boolean result = false;
    	if (object instanceof Binary) {
        	Binary binary = (Binary) object;
        	// Two nodes are equal only if both have no content type or both have equal ones, and
        	// their lengths and depths also match.
        	if (m_contentType != null)
        		result = binary.m_contentType != null &&
        				m_contentType.equals(binary.m_contentType) &&
        				m_length == binary.m_length &&
        				m_depth == binary.m_depth;
        	else
        		result = binary.m_contentType == null &&
        				m_length == binary.m_length &&
        				m_depth == binary.m_depth;
        	if (result) {
        		// Since m_offset is always 0, the loop compares indexes 0 to m_length - 1 of both
        		// arrays. Lengths are already known to match, so the indexes stay inside both
        		// copies.
        		for (int i = m_offset, j = binary.m_offset;i < m_length;i++, j++)
        			if (m_bytes[i] != binary.m_bytes[j]) {
        				result = false;
        				break;
        			}
        	}
    	}
    	return result;
    }
}
