/*
 * Receives a stream of store calls, each tagged with a nesting depth, and builds from them a list
 * of DOM nodes that getNodes or getSingleNode hands back. Top-level items at depth 0 join that
 * list, except that elements join the current document when one is open; deeper items are appended
 * to the most recently opened element. m_element and m_depth track that open element, and
 * closeElements climbs back up whenever a call arrives at a depth no deeper than it. Content split
 * into chunks, marked by isComplete false, gathers in a shared string or byte buffer until the
 * final chunk; reset empties everything for another sequence.
 */
package com.drabenix.xquery.dom;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts the data received via the <code>OutputSequence</code>
 * interface into a sequence of DOM-compatible nodes.
 */
public class DOMConverter
	implements OutputSequence
	{
	private final QueryRuntime m_queryRuntime;
	/**
	 * Result items in arrival order: documents, top-level elements, attributes, other nodes and
	 * atomic values.
	 */
	private final List m_list;
	/**
	 * Document being filled since the last storeDocument, or null outside one; new nodes are
	 * created by it, or by the shared DOCUMENT when it is null.
	 */
	private Document m_document;
	private Element m_element;
	/**
	 * Depth of m_element, or -1 when no element is open; closeElements(-1) takes it to -2, which
	 * also marks the document as closed.
	 */
	private int m_depth;
	/**
	 * Collects partial chunks between calls and is also borrowed by buildQualifiedName, so it must
	 * be empty whenever a name is built.
	 */
	private final UnsyncStringBuffer m_stringBuffer;
	private UnsyncByteBuffer m_byteBuffer;

	/**
	 * Document builder used to create empty documents.
	 */
	private static final DocumentBuilder DOCUMENT_BUILDER;

	/**
	 * Empty document to be used with free-floating node content (such as
	 * CDATA sections or comments).
	 */
	private static final Document DOCUMENT;

	/**
	 * One builder and one empty document are created per class and shared by all instances.
	 */
	static
		{
		DocumentBuilder documentBuilder = null;

		try { documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder(); }
		catch (ParserConfigurationException e)
			{ assert false : "DOMConverter(): " + e.getMessage(); }

		DOCUMENT_BUILDER = documentBuilder;
		DOCUMENT = documentBuilder.newDocument();
		}

	/**
	 * Creates a new <code>DOMConverter</code> instance.
	 *
	 * @param queryRuntime the query runtime.
	 */
	public DOMConverter(QueryRuntime queryRuntime)
		{
		assert queryRuntime != null : "DOMConverter(): queryRuntime is null.";

		m_queryRuntime = queryRuntime;
		m_list = new ArrayList();
		m_depth = -1;
		m_stringBuffer = new UnsyncStringBuffer();
		} //DOMConverter()

	public final QNameTable getNameTable()
		{
		return m_queryRuntime.getNameTable();
		} //getNameTable()

	public final void storeDocument(CharArrayReference documentURI)
		throws TLException
		{
		// The new document is listed right away, so later depth-0 elements are appended to it
		// rather than to m_list.
		m_document = DOCUMENT_BUILDER.newDocument();
		m_depth = -1;
		m_list.add(m_document);
		} //storeDocument()

	public final void storeNamespace(
			CharArrayReference prefix,
			CharArrayReference namespaceURI,
			int depth,
			AttributeMarkup attributeMarkup,
			boolean isComplete
			)
		throws TLException
		{
		// namespace declarations are not carried over into the DOM
		closeElements(depth);
		} //storeNamespace()

	public final void storeAttribute(
			CharArrayReference prefix, 
			QName name,
			CharArrayReference value,
			int depth,
			TypeAnnotation annotation,
			AttributeMarkup markup,
			boolean isComplete
			)
		throws TLException
		{
		// Closing first leaves m_element at the element of depth minus one, the one that owns this
		// attribute.
		closeElements(depth);

		if (!isComplete)
			{
			m_stringBuffer.append(value);
			}
		else
			{
			// A non-empty buffer means earlier chunks arrived, so the last chunk is added and the
			// whole text is used.
			boolean isBuffered = m_stringBuffer.length() > 0;

			if (isBuffered)
				m_stringBuffer.append(value);

			if (depth == 0)
				{
				// The buffer itself may be passed because the AttributeNode constructor turns the
				// value into a String before the buffer is cleared just below.
				m_list.add(
						new AttributeNode(
							prefix,
							name,
							isBuffered ? m_stringBuffer : value
							)
						);

				if (isBuffered)
					m_stringBuffer.clear();
				}
			else
				{
				String stringValue;

				// The value must be taken out and the buffer cleared before buildQualifiedName
				// runs, since that method builds the name in the same buffer.
				if (isBuffered)
					{
					stringValue = m_stringBuffer.toString();
					m_stringBuffer.clear();
					}
				else
					{
					stringValue = value.toString();
					}

				m_element.setAttributeNS(
						name.getNamespaceURI() != null ?
							name.getNamespaceURI().toString() :
							"",
						buildQualifiedName(prefix, name.getLocalName()),
						stringValue
						);
				}
			}
		} //storeAttribute()

	public final void storeBinary(
			CharArrayReference contentType,
			byte[] data,
			int offset,
			int length,
			int depth,
			boolean isComplete
			)
		throws TLException
		{
		closeElements(depth);

		if (m_byteBuffer == null)
			m_byteBuffer = new UnsyncByteBuffer();

		// Every chunk is appended; the node is made only on the final one.
		m_byteBuffer.append(data, offset, length);

		if (isComplete)
			{
			if (depth == 0)
				{
				// The node receives m_byteBuffer.copy(true) rather than the buffer itself, which
				// is cleared below for the next binary value.
				m_list.add(
						new BinaryNode(
								contentType != null ? contentType.toString() : null,
								m_byteBuffer.copy(true)
								)
						);
				}
			else
				{
				assert m_element != null :
						"DOMConverter::storeBinary(): no parent element.";

				m_element.appendChild(
						new BinaryNode(
								m_element,
								contentType != null ? contentType.toString() : null,
								m_byteBuffer.copy(true)
								)
						);
				}

			if (m_byteBuffer != null)
				m_byteBuffer.clear();
			}
		} //storeBinary()

	public final void storeCData(
			CharArrayReference data,
			int depth,
			boolean isComplete
			)
		throws TLException
		{
		closeElements(depth);

		if (!isComplete)
			{
			m_stringBuffer.append(data);
			}
		else
			{
			String value;

			if (m_stringBuffer.length() > 0)
				{
				m_stringBuffer.append(data);
				value = m_stringBuffer.toString();
				m_stringBuffer.clear();
				}
			else
				{
				value = data.toString();
				}

			// Outside a document the node is created by the shared DOCUMENT, which becomes its
			// owner document.
			Document document = m_document != null ? m_document : DOCUMENT;
			Node content = document.createCDATASection(value);

			// At depth 0 the node joins m_list even while a document is open; only elements are
			// attached to the document.
			if (depth == 0)
				m_list.add(content);
			else
				{
				assert m_element != null :
						"DOMConverter::storeCData(): no parent element.";
				m_element.appendChild(content);
				}
			}
		} //storeCData()

	public final void storeComment(
			CharArrayReference data,
			int depth,
			boolean isComplete
			)
		throws TLException
		{
		closeElements(depth);

		if (!isComplete)
			{
			m_stringBuffer.append(data);
			}
		else
			{
			String value;

			if (m_stringBuffer.length() > 0)
				{
				m_stringBuffer.append(data);
				value = m_stringBuffer.toString();
				m_stringBuffer.clear();
				}
			else
				{
				value = data.toString();
				}

			Document document = m_document != null ? m_document : DOCUMENT;
			Node content = document.createComment(value);

			if (depth == 0)
				m_list.add(content);
			else
				{
				assert m_element != null :
						"DOMConverter::storeComment(): no parent element.";
				m_element.appendChild(content);
				}
			}
		} //storeComment()

	public final void storeElement(
			CharArrayReference prefix,
			QName name,
			int depth,
			ElementAnnotation annotation,
			boolean isNil
			)
		throws TLException
		{
		// Closing first and then recording the depth keeps the tree in step: an element at depth 2
		// after another at depth 2 closes the first, so the new one is appended to their shared
		// depth-1 parent.
		closeElements(depth);
		m_depth = depth;

		// A missing namespace is passed as null here, whereas attributes get the empty string.
		String namespace =
			name.getNamespaceURI() != null ? name.getNamespaceURI().toString() : null;
		String qualified =
			prefix != null ? buildQualifiedName(prefix, name.getLocalName()) : name.getLocalName().toString();

		Document document = m_document != null ? m_document : DOCUMENT;
		Element element = document.createElementNS(namespace, qualified);

		if (depth == 0)
			{
			// A top-level element becomes the document element when a document is open, otherwise
			// a separate entry in m_list.
			if (m_document != null)
				m_document.appendChild(element);
			else
				m_list.add(element);
			}
		else
			{
			m_element.appendChild(element);
			}

		m_element = element;
		} //storeElement()

	public final void storePI(
			CharArrayReference target,
			CharArrayReference data,
			int depth,
			CharArrayReference whiteSpace,
			boolean isComplete
			)
		throws TLException
		{
		closeElements(depth);

		if (!isComplete)
			{
			m_stringBuffer.append(data);
			}
		else
			{
			String value;

			if (m_stringBuffer.length() > 0)
				{
				m_stringBuffer.append(data);
				value = m_stringBuffer.toString();
				m_stringBuffer.clear();
				}
			else
				{
				value = data.toString();
				}

			Document document = m_document != null ? m_document : DOCUMENT;
			// Only the data is buffered across chunks; the target comes from the call that
			// completes the instruction.
			Node content =
				document.createProcessingInstruction(target.toString(), value);

			if (depth == 0)
				m_list.add(content);
			else
				{
				assert m_element != null :
						"DOMConverter::storePI(): no parent element.";
				m_element.appendChild(content);
				}
			}
		} //storePI()

	public final void storeText(
			CharArrayReference data,
			int depth,
			boolean isComplete
			)
		throws TLException
		{
		closeElements(depth);

		if (!isComplete)
			{
			m_stringBuffer.append(data);
			}
		else
			{
			String value;

			if (m_stringBuffer.length() > 0)
				{
				m_stringBuffer.append(data);
				value = m_stringBuffer.toString();
				m_stringBuffer.clear();
				}
			else
				{
				value = data.toString();
				}

			Document document = m_document != null ? m_document : DOCUMENT;
			Node content = document.createTextNode(value);

			if (depth == 0)
				m_list.add(content);
			else
				{
				assert m_element != null :
						"DOMConverter::storeText(): no parent element.";
				m_element.appendChild(content);
				}
			}
		} //storeText()

	public final void storeWhiteSpace(
			CharArrayReference data,
			int depth,
			boolean isComplete
			)
		throws TLException
		{
		// empty
		} //storeWhiteSpace()

	public final void storeXMLDeclaration(
			CharArrayReference version,
			CharArrayReference encoding,
			CharArrayReference standalone,
			CharArrayReference original
			)
		throws TLException
		{
		// empty
		} //storeXMLDeclaration()

	public final void storeDocTypeDeclaration(
			CharArrayReference name,
			CharArrayReference externalId,
			CharArrayReference declarations,
			DocTypeMarkup markup,
			boolean isComplete
			)
		throws TLException
		{
		// empty
		} //storeDocTypeDeclaration()

	public final void storeTypedValue(TypedValue typedValue)
		throws TLException
		{
		// Closing at -1 ends every open element and the current document, so the atomic value
		// lands at the top level of m_list.
		closeElements(-1);
		m_list.add(new AtomicValue(typedValue));
		} //storeTypedValue()

	public final void setComplete() throws TLException
		{
		closeElements(-1);
		} //setComplete()

	public void notify(Priority priority, TLException exception)
		throws TLException
		{
		// empty
		} //notify()

	/**
	 * Returns the node stored on this <code>OutputSequence</code>, or <code>null</code>
	 * if empty.
	 *
	 * @return result.
	 */
	public final Node getSingleNode()
		{
		// Meant for sequences of at most one item; with assertions off a longer list yields its
		// first item.
		assert m_list.size() < 2 :
				"DOMConverter::getSingleNode(): more than one node.";
		return m_list.size() > 0 ? (Node) m_list.get(0) : null;
		} //getSingleNode()
	
	/**
	 * Returns the nodes stored on this <code>OutputSequence</code>.
	 *
	 * @return iterator.
	 */
	public final Iterator getNodes()
		{
		return m_list.iterator();
		} //getNodes()
	
	/**
	 * Stores the value of the given node in the typed value, or makes the
	 * typed value empty if there is no node.
	 *
	 * @param node the DOM node.
	 * @param typedValue receives the node's value.
	 */
	public final static void getAtomicValue(Node node, TypedValue typedValue)
		{
		assert typedValue != null :
				"DOMConverter::getAtomicValue(): typedValue is null.";

		// Relies on getNodeValue, so an element gives null as DOM defines, and a BinaryNode throws
		// DOMException.
		if (node != null)
			typedValue.attach(node.getNodeValue());
		else
			typedValue.makeEmpty();
		} //getAtomicValue()

	/**
	 * Resets this converter.
	 */
	public final void reset()
		{
		// Returns the instance to its constructed state; the byte buffer is cleared but kept for
		// reuse.
		m_document = null;
		m_element = null;
		m_list.clear();
		m_depth = -1;
		m_stringBuffer.clear();

		if (m_byteBuffer != null)
			m_byteBuffer.clear();
		} //reset()

	/**
	 * Closes any elements beyond the current depth.
	 *
	 * @param depth the depth of the output sequence.
	 */
	private void closeElements(int depth)
		{
		// Pops one level per pass while the open depth is at least the incoming depth; with
		// elements open at depths 0, 1 and 2 and text arriving at depth 1, two passes reach the
		// depth-0 element and m_depth becomes 0, so the text is appended there.
		while (depth <= m_depth)
			{
			// Above depth 0 the parent is an Element; at depth 0 the parent is the document or
			// nothing, so the current element is simply dropped.
			if (m_depth > 0)
				{
				assert m_element != null :
						"DOMConverter::closeElements(): no parent element.";
				m_element = (Element) m_element.getParentNode();
				}
			else if (m_depth == 0)
				{
				assert m_element != null :
						"DOMConverter::closeElements(): no parent element.";
				m_element = null;
				}
			else
				{
				// Reached only when closing at -1: the document is finished and forgotten here,
				// though it stays in m_list.
				m_document = null;
				}

			--m_depth;
			}
		} //closeElements()

	/**
	 * Tries to reuse the same name buffer for repetitive name building.
	 */
	private String buildQualifiedName(
		CharArrayReference prefix,
		CharArrayReference localName)
		{
		assert localName != null :
				"DOMConverter::buildQualifiedName(): localName is null.";

		String result = null;

		// The shared buffer must be empty on entry, since prefix, colon and local name are built
		// in it and it is cleared afterwards.
		if (prefix != null)
			{
			m_stringBuffer.append(prefix).append(':').append(localName);
			result = m_stringBuffer.toString();
			m_stringBuffer.clear();
			}
		else
			{
			result = localName.toString();
			}

		return result;
		} // buildQualifiedName()
	} //DOMConverter
