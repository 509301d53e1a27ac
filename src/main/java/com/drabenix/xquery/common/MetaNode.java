package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

/**
 * A node of a schema or path definition (a "meta node"): it stands for all the instance nodes
 * that have its name, kind and position in the document structure. Generated code calls it
 * through <code>invokeinterface</code>, so it must stay an interface.
 */
public interface MetaNode {

	/**
	 * Returns the handle (index) of this meta node in its schema definition.
	 */
	int getHandle();

	/**
	 * Sets the handle of this meta node.
	 */
	void setHandle(int handle);

	/**
	 * Returns the name of the nodes this meta node stands for.
	 */
	QName getName();

	/**
	 * Returns the node type (DOM numbering) of the nodes this meta node stands for.
	 */
	int getNodeType();

	/**
	 * Returns the data type id of the nodes this meta node stands for.
	 */
	int getDataType();

	/**
	 * Returns the depth of this meta node in the document structure.
	 */
	int getDepth();

	/**
	 * Returns the parent meta node, or null for the root.
	 */
	MetaNode getParent();

	/**
	 * Sets the parent meta node.
	 */
	void setParent(MetaNode parent);

	/**
	 * Tells whether the nodes have complex content.
	 */
	boolean isComplex();

	/**
	 * Sets whether the nodes have complex content.
	 */
	void setComplex(boolean isComplex);

	/**
	 * Returns the content type of binary nodes, or null.
	 */
	CharArrayReference getContentType();

	/**
	 * Tells this meta node that a child meta node was added below it.
	 *
	 * @param depth The depth of the child.
	 * @param child The child meta node.
	 */
	void childNotification(int depth, MetaNode child);

	/**
	 * Tells this meta node that an attribute meta node was added to it.
	 *
	 * @param depth The depth of the attribute.
	 * @param attribute The attribute meta node.
	 */
	void attributeNotification(int depth, MetaNode attribute);
}
