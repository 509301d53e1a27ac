package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * ContextElement represents a context element node; it carries
 * only its label and cannot be stored or modified.
 */
public class ContextElement extends Node {
	
	/**
	 * Creates and initializes a <code>ContextElement</code> node.
	 * @param root The result container.
	 * @param nodeId The node's label.
	 */
	public ContextElement(Node root, int nodeId) {
		// Carries only the parent state set by the base constructor. Most operations throw because
		// no content is held.
		super(root, nodeId);
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeType()
     */
    public final int getNodeType() {
        return 1;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#store(com.drabenix.xml.io.OutputSequence, int)
     */
    public void store(OutputSequence outputSequence, int depth) throws TLException {
		throw new UnsupportedOperationException("ContextElement::store");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#attach(com.drabenix.xml.types.TypedValue)
     */
    public TypedValue attach(TypedValue typedValue) throws TLException {
		throw new UnsupportedOperationException("ContextElement::attach");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getName(com.drabenix.xml.types.XSQName)
     */
    public void getName(XSQName xsQName) throws TLException {
		throw new UnsupportedOperationException("ContextElement::getName");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeKind(com.drabenix.xml.types.XSString)
     */
    public void getNodeKind(XSString xsString) {
		throw new UnsupportedOperationException("ContextElement::getNodeKind");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#release()
     */
	public void release() {}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#isComplete()
     */
	public final boolean isComplete() {
        // Always complete, because there is no content that could still arrive.
        return true;
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setIsComplete(boolean)
     */
	public final void setIsComplete(boolean isComplete) {
		throw new UnsupportedOperationException("ContextElement::setIsComplete()");
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setName(com.drabenix.util.xml.QName)
     */
	public final void setName(QName qName) {
		throw new UnsupportedOperationException("ContextElement::setName()");
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setValue(com.drabenix.xml.types.TypedValue)
     */
	public final void setValue(TypedValue typedValue) {
		throw new UnsupportedOperationException("ContextElement::setValue");
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#merge(com.drabenix.xquery.io.filter.Node)
     */
    public final void merge(Node node) {
		throw new UnsupportedOperationException("Element::merge");
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getDepth()
     */
	public final int getDepth() {
		// Depth is always -1, which is a value no stored node uses, since ContextElement cannot be
		// stored.
		return -1;
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getItemType()
     */
	public final ItemType getItemType() {
		return com.drabenix.xquery.compile.types.Element.ELEMENT;
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getAtomizedType()
     */
	public final SchemaComponent getAtomizedType() {
		// No atomized type, because a context element is never atomized.
		return null;
	}

}
