/*
 * Holds a block of bytes with an optional content type as a leaf DOM node that has no string value
 * and no children. The node may point at a parent, and its siblings and owner document are worked
 * out on demand from that parent rather than stored. Reading or writing the node value, changing
 * children or setting a prefix all throw DOMException. The content type also serves as the node's
 * name and local name.
 */
package com.drabenix.xquery.dom;

import com.drabenix.util.ByteArrayReference;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sequence value representing a binary value.
 */
public class BinaryNode
	extends AbstractNode
	{
	/**
	 * Node type.
	 */
	public static final int BINARY = 13;

	/**
	 * May be null for a node standing alone in a result sequence; the sibling and owner-document
	 * lookups then return null.
	 */
	private final Node m_parent;
	private ByteArrayReference m_data;
	private String m_contentType;

	public BinaryNode(String contentType, ByteArrayReference data)
		{
		this(null, contentType, data);
		} //BinaryNode()

	public BinaryNode(Node parent, String contentType, ByteArrayReference data)
		{
		// Only the data is checked; contentType may be null, and getNodeName and getLocalName then
		// return null.
		assert data != null : "BinaryNode(): data is null.";

		m_contentType = contentType;
		m_data = data;
		m_parent = parent;
		} //BinaryNode()

	public String getNodeName()
		{
		return m_contentType;
		} //getNodeName()

	public final String getNodeValue()
		{
		throw new DOMException(	DOMException.INVALID_ACCESS_ERR,
								"binary nodes do not have string values"
								);
		} //getNodeValue()

	public final void setNodeValue(String nodeValue) throws DOMException
		{
		throw new DOMException(	DOMException.INVALID_ACCESS_ERR,
								"binary nodes do not have string values"
								);
		} //setNodeValue()

	public final short getNodeType()
		{
		// 13 sits just past the twelve standard DOM node types, so it matches none of them.
		return BINARY;
		}

	public final Node getParentNode()
		{
		return m_parent;
		} //getParentNode()

	public final NodeList getChildNodes()
		{
		return null;
		} //getChildNodes()

	public final Node getFirstChild()
		{
		return null;
		} //getFirstChild()

	public final Node getLastChild()
		{
		return null;
		} //getLastChild()

	/**
	 * Scans the parent's children from the first one, remembering the last node seen; with
	 * children A, this, C the loop stops on this and returns A.
	 */
	public final Node getPreviousSibling()
		{
		Node result = null;

		if (m_parent != null)
			{
			Node sibling = null;
			Node child = m_parent.getFirstChild();

			while ((child != this) && (child != null))
				{
				sibling = child;
				child = child.getNextSibling();
				}

			// A null child means the scan ran off the end without meeting this node, so null is
			// returned rather than the last child seen.
			if (child != null)
				result = sibling;
			}

		return result;
		} //getPreviousSibling()

	/**
	 * Mirrors getPreviousSibling, scanning backward from the parent's last child; with children A,
	 * this, C it returns C.
	 */
	public final Node getNextSibling()
		{
		Node result = null;

		if (m_parent != null)
			{
			Node sibling = null;
			Node child = m_parent.getLastChild();

			while ((child != this) && (child != null))
				{
				sibling = child;
				child = child.getPreviousSibling();
				}

			if (child != null)
				result = sibling;
			}

		return result;
		} //getNextSibling()

	public final NamedNodeMap getAttributes()
		{
		return null;
		} //getAttributes()

	public final Document getOwnerDocument()
		{
		// The owner document is taken from the parent on each call, not stored.
		return m_parent != null ? m_parent.getOwnerDocument() : null;
		} //getOwnerDocument()

	public final Node insertBefore(Node newChild, Node refChild) throws DOMException
		{
		throw new DOMException(
					DOMException.INVALID_MODIFICATION_ERR,
					"binary cannot have child content."
					);
		} //insertBefore()

	public final Node replaceChild(Node newChild, Node oldChild)
		throws DOMException
		{
		throw new DOMException(
					DOMException.INVALID_MODIFICATION_ERR,
					"binary cannot have child content."
					);
		} //replaceChild()

	public final Node removeChild(Node oldChild) throws DOMException
		{
		throw new DOMException(
					DOMException.INVALID_MODIFICATION_ERR,
					"binary cannot have child content."
					);
		} //removeChild()

	public final Node appendChild(Node newChild) throws DOMException
		{
		throw new DOMException(
					DOMException.INVALID_MODIFICATION_ERR,
					"binary cannot have child content."
					);
		} //appendChild()

	public final boolean hasChildNodes()
		{
		return false;
		} //hasChildNodes()

	public final Node cloneNode(boolean deep)
		{
		// A deep clone keeps the same parent reference and passes deep on to the data's own copy
		// method; a shallow clone is this same node.
		return deep ?
				new BinaryNode(m_parent, m_contentType, m_data.copy(deep)) :
				this;
		} //cloneNode()

	public final void normalize()
		{
		} //normalize()

	public final boolean isSupported(String feature, String version)
		{
		return false;
		} //isSupported()

	public final String getNamespaceURI()
		{
		return null;
		} //getNamespaceURI()

	public final String getPrefix()
		{
		return null;
		} //getPrefix()

	public final void setPrefix(String prefix) throws DOMException
		{
		throw new DOMException(
					DOMException.INVALID_MODIFICATION_ERR,
					"binary cannot have a prefix."
					);
		} //setPrefix()

	public final String getLocalName()
		{
		return m_contentType;
		} //getLocalName()

	public final boolean hasAttributes()
		{
		return false;
		} //hasAttributes()

	public final String getContentType()
		{
		return m_contentType;
		} //getContentType()

	public final ByteArrayReference getData()
		{
		// Returns the stored reference itself, so callers see the same object the node holds.
		return m_data;
		} //getData()
	} //BinaryNode
