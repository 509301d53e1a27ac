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
 * Comment represents a comment node.
 */
public class Comment extends Node {
	private CharArrayReference m_value;
	private int m_depth;
	private boolean m_isComplete;
	private boolean m_isMerged;

	/**
	 * Creates and initializes a <code>Comment</code> node.
	 * @param root The result container.
	 * @param nodeId The node's label.
	 * @param value The comment's contents.
	 * @param depth The comment's depth.
	 * @param isComplete A <code>boolean</code> flag indicating whether the node is complete.
	 */
	public Comment(Node root, int nodeId, CharArrayReference value, int depth, boolean isComplete) {
		super(root, nodeId);
		m_value = value;
		m_depth = depth;
		m_isComplete = isComplete;
		// A complete comment has no descendants, so as a context it holds no node but itself.
		if (isComplete) m_extent = 0;
	}

    /**
     * Returns the comment contents as a string.
     * @return The comment contents as a string.
     */
	public CharArrayReference getValue() {
		return m_value;
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeType()
     */
    public final int getNodeType() {
        return 8;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#store(com.drabenix.xml.io.OutputSequence, int)
     */
    public final void store(OutputSequence outputSequence, int depth) throws TLException {
        outputSequence.storeComment(m_value, depth + m_depth, m_isComplete);
    }

    public TypedValue attach(TypedValue typedValue) throws TLException {
		// Its typed value is an xs:string, also where an atomizing sequence offers an untyped holder.
		if (!(typedValue instanceof XSString)) typedValue = new XSString();
		// The value is shared with the typed value, not copied, so only a finished comment may be
		// attached.
		assert m_isComplete: "Comment::attach(): comment not complete.";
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
    	assert xsString != null: "Comment::getNodeKind(): xsString is null.";
		NodeKind.attach(8, xsString);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#release()
     */
    public void release() {
		// Release may run only once, since it nulls the value.
		assert m_value != null: "Comment::release(): m_value is null.";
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
    	m_isComplete = isComplete;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setName(com.drabenix.util.xml.QName)
     */
    public final void setName(QName qName) {
		throw new UnsupportedOperationException("Comment::setName()");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setValue(com.drabenix.xml.types.TypedValue)
     */
    public final void setValue(TypedValue typedValue) {
    	// The previous text is released before it is replaced by a copy of the new value.
    	if (m_value != null)
    		m_value.release();
		m_value = typedValue.copy(false);
		m_isMerged = false;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#merge(com.drabenix.xquery.io.filter.Node)
     */
	public final void merge(Node node) {
		assert node != null: "Comment::merge(): node is null.";
		assert node instanceof Comment: "Comment::merge(): node is not a comment node.";
		Comment comment = (Comment) node;
    	UnsyncStringBuffer buffer;
    	// A merged comment's value is always the buffer made below, so the cast holds for every
    	// later merge.
    	if (m_isMerged)
			buffer = (UnsyncStringBuffer) m_value;
    	else {
    		// On the first merge the original text is copied into a buffer with room for both
    		// parts, and from then on m_value is that buffer.
    		buffer = new UnsyncStringBuffer(m_value.length() + comment.m_value.length()).append(m_value);
    		m_value = buffer;
    		m_isMerged = true;
    	}
		buffer.append(comment.m_value);
		// Completeness follows the last piece appended.
		m_isComplete = comment.m_isComplete;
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
        return SimpleNode.COMMENT;
    }

    public boolean isAtomizationRoot() {
    	return m_depth == 0;
    }

    /**
     * Unlike a CDATA section, a comment can be atomized only at depth 0.
     */
    public boolean isAtomizable() {
    	return m_depth == 0;
    }

    public final SchemaComponent getAtomizedType() {
    	return BasicTypes.XS_STRING;
    }

    /**
     * Tests if this comment node is equal to an object.
     * Returns <code>true</code> if the object is a comment node
     * and if the two comment nodes have an equal depth value
     * and comment.
     * @param object The reference object.
     * @return <code>true</code> if the specified object is equal to this comment node.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {
    	boolean result = false;
    	if (object instanceof Comment) {
        	Comment comment = (Comment) object;
        	// Equality compares depth and text only; completeness is ignored.
        	result = m_depth == comment.m_depth &&
        			m_value.equals(comment.m_value);
    	}
    	return result;
    }
}
