package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SimpleNode;

/**
 * CDATASection represents a cdata section node.
 */
public class CDATASection extends Node {
	private CharArrayReference m_value;
	private int m_depth;
	private boolean m_isComplete;
	private boolean m_isMerged;

	/**
	 * Creates and initializes a <code>CDATASection</code> node.
	 * @param root The result container.
	 * @param nodeId The node's label.
	 * @param value The section's contents.
	 * @param depth The section's depth.
	 * @param isComplete A <code>boolean</code> flag indicating whether the node is complete.
	 */
	public CDATASection(Node root, int nodeId, CharArrayReference value,
			int depth, boolean isComplete) {
		super(root, nodeId);
		m_value = value;
		m_depth = depth;
		m_isComplete = isComplete;
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeType()
     */
    public final int getNodeType() {
        return 4;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#store(com.drabenix.xml.io.OutputSequence, int)
     */
    public final void store(OutputSequence outputSequence, int depth) throws TLException {
        outputSequence.storeCData(m_value, depth + m_depth, m_isComplete);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#attach(com.drabenix.xml.types.TypedValue)
     */
    public TypedValue attach(TypedValue typedValue) throws TLException {
    	assert typedValue instanceof XSString: "CDATASection::attach(): not attaching to a string.";
    	// Attaching shares m_value with the typed value without copying, so the section must be
    	// complete, otherwise the caller would see partial text.
    	assert m_isComplete: "CDATASection::attach(): CDATA section not complete.";
		typedValue.attach(m_value);
		return typedValue;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getName(com.drabenix.xml.types.XSQName)
     */
    public void getName(XSQName xsQName) throws TLException {
    	xsQName.makeEmpty();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeKind(com.drabenix.xml.types.XSString)
     */
    public void getNodeKind(XSString xsString) {
    	assert xsString != null: "CDATASection::getNodeKind(): xsString is null.";
		NodeKind.attach(4, xsString);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#release()
     */
    public void release() {
		// Release must happen at most once; after it, m_value is null and any use of the value
		// fails.
		assert m_value != null: "CDATASection::release(): m_value is null.";
    	m_value.release();
    	m_value = null;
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
		throw new UnsupportedOperationException("CDATASection::setIsComplete()");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setName(com.drabenix.util.xml.QName)
     */
    public final void setName(QName qName) {
		throw new UnsupportedOperationException("CDATASection::setName()");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setValue(com.drabenix.xml.types.TypedValue)
     */
    public final void setValue(TypedValue typedValue) {
    	if (m_value != null)
    		m_value.release();
		// Earlier content is released first, and the node then keeps a copy of the new value. A
		// merged buffer is replaced here as well, and m_isMerged is cleared.
		m_value = typedValue.copy(false);
		m_isMerged = false;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#merge(com.drabenix.xquery.io.filter.Node)
     */
    public final void merge(Node node) {
		assert node != null: "CDATASection::merge(): node is null.";
    	assert node instanceof CDATASection: "CDATASection::merge(): node is not a cdata section.";
    	CDATASection cdata = (CDATASection) node;
    	UnsyncStringBuffer buffer;
    	// After the first merge m_value is the buffer made here, so later merges append to it
    	// instead of copying the text again.
    	if (m_isMerged)
			buffer = (UnsyncStringBuffer) m_value;
    	else {
    		// The first merge copies the original text into a new buffer sized for both parts.
    		// This keeps the value that was passed to the constructor from being changed.
    		buffer = new UnsyncStringBuffer(m_value.length() + cdata.m_value.length()).append(m_value);
    		m_value = buffer;
    		m_isMerged = true;
    	}
		buffer.append(cdata.m_value);
		// The merged node takes the completeness of the last section appended, so a run of pieces
		// counts as complete only once its final piece is.
		m_isComplete = cdata.m_isComplete;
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
        return SimpleNode.CDATA;
    }

    public boolean isAtomizationRoot() {
    	// Only a section at depth 0 starts its own atomization; a nested one is atomized as part
    	// of its parent.
    	return m_depth == 0;
    }

    public boolean isAtomizable() {
    	return true;
    }

    public final SchemaComponent getAtomizedType() {
    	return BasicTypes.XDT_UNTYPED_ATOMIC;
    }

    /**
     * Returns the CDATA section contents as a string.
     * @return The CDATA section contents as a string.
     */
	public CharArrayReference getValue() {
		return m_value;
	}

    /**
     * Tests this for equality with another object.
     * If the result node of the comparison is or represents a CDATA
     * section node then the method returns <code>true</code> if the
     * result node and the specified CDATA section node have the same
     * depth and contents. Otherwise, it returns <code>false</code>.
     * @param object The reference CDATA section node.
     * @return <code>true</code> if the result node of the comparison is
     *         a CDATA section node and it has the same depth and contents
     *         as the specified CDATA section node.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {
    	boolean result = false;
    	if (object instanceof CDATASection) {
        	CDATASection cdataSection = (CDATASection) object;
        	// Equality compares depth and text only; completeness and whether the node was merged
        	// are ignored.
        	result = m_depth == cdataSection.m_depth &&
        			m_value.equals(cdataSection.m_value);
    	}
    	return result;
    }
}
