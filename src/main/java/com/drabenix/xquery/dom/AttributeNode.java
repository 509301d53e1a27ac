/*
 * Represents one attribute as an immutable, parentless DOM Attr built from a prefix, namespace,
 * local name and value. The package constructor turns the parser's CharArrayReference and QName
 * pieces into strings, mapping a missing prefix or namespace to the empty string. The public
 * constructor takes strings directly, and the private one, used by cloneNode, also takes a ready
 * qualified name. The qualified name is prefix, colon and local name when a prefix is present,
 * otherwise just the local name. Every setter throws a DOMException, and the parent, owner and
 * child accessors return null.
 */
package com.drabenix.xquery.dom;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sequence value representing an attribute node.
 */
public class AttributeNode
	extends AbstractNode implements Attr
	{
	/**
	 * Qualified name returned by getName and getNodeName, for example xml:lang for prefix xml and
	 * local name lang.
	 */
	private final String m_qName;
	private final String m_localName;
	private final String m_prefix;
	private final String m_namespace;
	private final String m_value;

	AttributeNode(
			CharArrayReference prefix,
			QName name,
			CharArrayReference value
			)
		{
		assert name != null : "AttributeNode(): name is null.";
		assert value != null : "AttributeNode(): value is null.";

		// A null prefix becomes the empty string, so getPrefix returns a string for nodes built
		// here.
		m_prefix = prefix != null ? prefix.toString() : "";
		// Only a non-null prefix is joined with a colon; otherwise the local name alone is the
		// qualified name.
		m_qName = prefix != null ?
					buildName(prefix, name.getLocalName()) :
					name.getLocalName().toString();
		m_localName = name.getLocalName().toString();
		// A missing namespace URI is stored as the empty string, not null.
		m_namespace =
				name.getNamespaceURI() != null ?
						name.getNamespaceURI().toString() :
						"";
		// The value becomes a String at once, so the caller may clear or reuse the buffer behind
		// the reference afterwards, as DOMConverter does.
		m_value = value.toString();
		} //AttributeNode()

	public AttributeNode(
			String prefix,
			String namespace,
			String localName,
			String value
			)
		{
		// Every argument must be non-null; pass the empty string for no prefix or no namespace.
		assert prefix != null : "AttributeNode(): prefix is null.";
		assert namespace != null : "AttributeNode(): namespace is null.";
		assert localName != null : "AttributeNode(): localName is null.";
		assert value != null : "AttributeNode(): value is null.";

		m_prefix = prefix;
		m_namespace = namespace;
		m_localName = localName;
		m_value = value;
		// An empty prefix leaves the qualified name equal to the local name; the String buildName
		// asserts a non-empty prefix, so this check has to come first.
		m_qName = prefix.length() > 0 ? buildName(prefix, localName) : m_localName;
		} //AttributeNode()

	/**
	 * Copies all five fields as given, letting cloneNode keep the stored qualified name without
	 * rebuilding it.
	 */
	private AttributeNode(
			String prefix,
			String namespace,
			String localName,
			String qName,
			String value
			)
		{
		assert prefix != null : "AttributeNode(): prefix is null.";
		assert namespace != null : "AttributeNode(): namespace is null.";
		assert localName != null : "AttributeNode(): localName is null.";
		assert qName != null : "AttributeNode(): qName is null.";
		assert value != null : "AttributeNode(): value is null.";

		m_prefix = prefix;
		m_namespace = namespace;
		m_localName = localName;
		m_qName = qName;
		m_value = value;
		} //AttributeNode()

	public final String getName()
		{
		return m_qName;
		} //getName()

	public final boolean getSpecified()
		{
		return true;
		} //getSpecified()

	public final String getValue()
		{
		return m_value;
		} //getValue()

	/**
	 * Delegates to setNodeValue, so it throws the same immutable DOMException.
	 */
	public final void setValue(String value) throws DOMException
		{
		setNodeValue(value);
		} //setValue()

	/**
	 * No element reference is kept, so this is always null.
	 */
	public Element getOwnerElement()
		{
		return null;
		} //getOwnerElement()

	public String getNodeName()
		{
		return m_qName;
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

	public final short getNodeType()
		{
		return ATTRIBUTE_NODE;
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

	/**
	 * A shallow clone returns this instance, since no field can change; a deep clone copies all
	 * five fields into a new node.
	 */
	public final Node cloneNode(boolean deep)
		{
		return deep ?
				new AttributeNode(
						m_prefix,
						m_namespace,
						m_localName,
						m_qName,
						m_value
						) :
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
		return m_namespace;
		} //getNamespaceURI()

	public final String getPrefix()
		{
		return m_prefix;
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
		return m_localName;
		} //getLocalName()

	public final boolean hasAttributes()
		{
		return false;
		} //hasAttributes()

	public final String buildName(
			CharArrayReference prefix,
			CharArrayReference localName
			)
		{
		assert prefix != null :
				"AttributeNode::buildName(): prefix is null.";
		assert localName != null :
				"AttributeNode::buildName(): localName is null.";

		// Capacity is exact: prefix length plus local name length plus one for the colon, so for
		// xs and lang it is 7 and the result is xs:lang.
		StringBuffer stringBuffer = new StringBuffer(
				prefix.length() + localName.length() + 1
				);

		// Appends the referenced slice of the backing array directly, with no intermediate String
		// for each part.
		stringBuffer.append(prefix.getArray(), prefix.getOffset(), prefix.getLength());
		stringBuffer.append(':');
		stringBuffer.append(localName.getArray(), localName.getOffset(), localName.getLength());

		return stringBuffer.toString();
		} //buildName()

	public final String buildName(String prefix, String localName)
		{
		// Callers must screen out empty prefixes, as the public constructor does, or this
		// assertion fails when assertions are on.
		assert prefix != null && prefix.length() > 0 :
				"AttributeNode::buildName(): prefix is null.";
		assert localName != null :
				"AttributeNode::buildName(): localName is null.";

		StringBuffer stringBuffer = new StringBuffer(
				prefix.length() + localName.length() + 1
				);

		stringBuffer.append(prefix);
		stringBuffer.append(':');
		stringBuffer.append(localName);

		return stringBuffer.toString();
		} //buildName()
	} //AttributeNode
