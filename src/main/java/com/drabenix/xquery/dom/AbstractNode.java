package com.drabenix.xquery.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the engine's own DOM nodes: the DOM Level 3 members that the
 * <code>org.w3c.dom</code> interfaces of the running JDK declare, beside the
 * Level 2 members that each node implements itself.
 */
abstract class AbstractNode
	implements Node
	{
	/**
	 * User data, created on first use.
	 */
	private Map m_userData;

	public String getBaseURI()
		{
		// No base URI is kept for these nodes, so every node reports null.
		return null;
		} //getBaseURI()

	public short compareDocumentPosition(Node other) throws DOMException
		{
		// Document order is not computed: every call throws NOT_SUPPORTED_ERR, whatever node is
		// passed.
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition");
		} //compareDocumentPosition()

	public String getTextContent() throws DOMException
		{
		// Text content is the node value, so a node whose value is null has null text content.
		return getNodeValue();
		} //getTextContent()

	public void setTextContent(String textContent) throws DOMException
		{
		setNodeValue(textContent);
		} //setTextContent()

	public boolean isSameNode(Node other)
		{
		return this == other;
		} //isSameNode()

	public String lookupPrefix(String namespaceURI)
		{
		return null;
		} //lookupPrefix()

	public boolean isDefaultNamespace(String namespaceURI)
		{
		return false;
		} //isDefaultNamespace()

	public String lookupNamespaceURI(String prefix)
		{
		return null;
		} //lookupNamespaceURI()

	public boolean isEqualNode(Node arg)
		{
		// Equality is identity, as in isSameNode: distinct nodes with equal content compare
		// unequal.
		return this == arg;
		} //isEqualNode()

	public Object getFeature(String feature, String version)
		{
		return null;
		} //getFeature()

	public Object setUserData(String key, Object data, UserDataHandler handler)
		{
		// The map is created on the first set only, so getUserData must allow for a null map.
		if (m_userData == null)
			m_userData = new HashMap();
		return m_userData.put(key, data);
		} //setUserData()

	public Object getUserData(String key)
		{
		return m_userData == null ? null : m_userData.get(key);
		} //getUserData()

	/**
	 * For attributes: none is an ID.
	 */
	public boolean isId()
		{
		return false;
		} //isId()

	/**
	 * For attributes: no schema type information.
	 */
	public TypeInfo getSchemaTypeInfo()
		{
		return null;
		} //getSchemaTypeInfo()
	} //AbstractNode
