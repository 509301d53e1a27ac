/*
 * Wraps one typed atomic result as a DOM Node so it can sit in a result list next to real nodes.
 * The value and its type name are fixed at construction, either from a TypedValue or from two
 * strings. Every structural accessor returns null or false, and each setter or child-changing
 * method throws a DOMException.
 */
package com.drabenix.xquery.dom;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sequence value representing an atomic value.
 */
public final class AtomicValue
	extends AbstractNode
	{
	/**
	 * Null when built from an empty TypedValue; otherwise the value's string form.
	 */
	private final String m_value;
	/**
	 * Type name read from DataTypes.NAMES at the TypedValue's type id, or whatever string the
	 * public constructor was given.
	 */
	private final String m_type;

	AtomicValue(TypedValue typedValue)
		{
		assert typedValue != null : "AtomicValue(): typedValue is null.";
		// An empty typed value is stored as null rather than as a string, so getNodeValue reports
		// no value for it.
		m_value = typedValue.isEmpty() ? null : typedValue.toString();
		// The type id is used directly as an index into DataTypes.NAMES, so it must lie within
		// that array's bounds.
		m_type = DataTypes.NAMES[typedValue.getTypeId()].toString();
		} //AtomicValue()

	/**
	 * Takes both strings as given, with no null checks, so value and type may each be null.
	 */
	public AtomicValue(String value, String type)
		{
		m_value = value;
		m_type = type;
		}

	public String getNodeName()
		{
		return null;
		} //getNodeName()

	public final String getNodeValue()
		{
		return m_value;
		} //getNodeValue()

	public final void setNodeValue(String nodeValue) throws DOMException
		{
		throw new DOMException(
					DOMException.INVALID_ACCESS_ERR,
					"immutable"
					);
		} //setNodeValue()

	/**
	 * 16 lies outside the standard DOM node type constants, which run from 1 to 12, so it matches
	 * none of them.
	 */
	public final short getNodeType()
		{
		// not one of the standard DOM node types
		return 16;
		}

	public final Node getParentNode()
		{
		return null;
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

	public final Node getPreviousSibling()
		{
		return null;
		} //getPreviousSibling()

	public final Node getNextSibling()
		{
		return null;
		} //getNextSibling()

	public final NamedNodeMap getAttributes()
		{
		return null;
		} //getAttributes()

	public final Document getOwnerDocument()
		{
		return null;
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
		// Both fields are final and every mutator throws, so a shallow clone returns this same
		// instance; a deep clone builds a new one with the same value and type.
		return deep ? new AtomicValue(m_value, m_type) : this;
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
		return null;
		} //getLocalName()

	public final boolean hasAttributes()
		{
		return false;
		} //hasAttributes()

	/**
	 * Returns the type name stored at construction, not the DOM node type.
	 */
	public final String getType()
		{
		return m_type;
		} //getType()
	} //AtomicValue
