package com.drabenix.xquery.streaming.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * The <code>OutputSequenceContentHandler</code> bridges between the <code>ContentHandler</code> interface and
 * <code>OutputSequence</code> interface.
 *
 */
public class OutputSequenceContentHandler implements ContentHandler {


/**
 * Construct an <code>OutputSequenceContentHandler</code> object.
 *
 * @param	outputSequence	The document to populate.
 */
public OutputSequenceContentHandler(final OutputSequence outputSequence)	{
    assert outputSequence!=null : "OutputSequenceContentHandler(): outputSequence is null.";
	m_outputSequence = outputSequence;
}


/**
 * @see org.xml.sax.ContentHandler#setDocumentLocator(Locator)
 */
public void setDocumentLocator(final Locator locator) {/* Does nothing.*/}


/**
 * Begins a document.
 */
public void startDocument() throws SAXException {
	try {
		// The document node is stored when the SAX document begins, so it comes before every
		// element, text or PI event.
		m_outputSequence.storeDocument(m_documentURI);
	} catch (final TLException exception) {
		throw new SAXException(exception);
	}
}


/**
 * Ends a document.
 */
public void endDocument() throws SAXException {
	try {
        // This marks the sequence complete. If the SAX parser never reports the end of the
        // document, the sequence stays incomplete.
        m_outputSequence.setComplete();
	} catch (final TLException exception) {
		throw new SAXException(exception);
	}
}


/**
 * @see org.xml.sax.ContentHandler#startPrefixMapping(String, String)
 */
public void startPrefixMapping(String prefix, String uri) throws SAXException {
	// An undeclaration of the default namespace, which an HTML output reports on its elements, is
	// no namespace node: it is kept only to undeclare a default namespace in scope.
	if ("".equals(prefix) && "".equals(uri) && m_scope.getURI("")==null) {
		return;
	}
	// The list is created only when the first mapping arrives, so documents with no namespaces
	// never allocate it.
	if (m_namespaces==null) {
		m_namespaces=new ArrayList();
	}
	// Mappings are reported before the element they belong to. They are kept here until
	// startElement, as a prefix followed by its URI, so the list length is always even.
	m_namespaces.add(prefix);
	m_namespaces.add(uri);
}


/**
 * Ends the prefix mapping scope. Does nothing.
 */
public void endPrefixMapping(final String prefix) throws SAXException {/* Does nothing.*/}


/**
 * Begins an element.
 *
 * @param		namespaceURI	The URI of the namespace.
 * @param		localName		The local element name.
 * @param		qName			The prefixed element name.
 * @param		attributes		The element's attributes.
 *
 * @exception	SAXException	Thrown if an error occurs.
 */
public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
    assert qName!=null : "OutputSequenceContentHandler::startElement(): qName is null.";
    assert localName!=null : "OutputSequenceContentHandler::startElement(): localName is null.";
    assert attributes!=null : "OutputSequenceContentHandler::startElement(): atts is null.";
	try {
		CharArrayReference prefix=null;
		// A colon at index 0 or no colon gives no prefix. For example "x:a" gives the prefix "x",
		// and ":a" or "a" give null.
		int index=qName.indexOf(':');
		if (index>0) {
			prefix=new CharString(qName, 0, index);
		}
		final QNameTable nameTable=m_outputSequence.getNameTable();
		QName name;
		if (nameTable!=null) {
			// An empty namespace URI is treated the same as null, meaning no namespace. The table
			// is used when there is one, and otherwise a new QName is built.
			name=nameTable.get(namespaceURI==null || namespaceURI.length()==0 ? null : namespaceURI, localName);
		} else {
			name=new QName(namespaceURI==null || namespaceURI.length()==0 ? null : new CharString(namespaceURI), new CharString(localName));
		}
		// The element is stored at the current depth, and its namespaces and attributes go one
		// level deeper. The depth is raised only after they are all stored.
		m_outputSequence.storeElement(prefix, name, m_depth, null, false);
		m_scope.pushContext();
		if (m_namespaces!=null && m_namespaces.size()>0) {
            assert (m_namespaces.size()&1)==0 : "OutputSequenceContentHandler::startElement(): odd number of mappings.";
			// The pending mappings are stored as alternating prefix and URI entries.
			for (final Iterator it=m_namespaces.iterator(); it.hasNext(); ) {
				String key=(String)it.next();
				final String value=(String)it.next();
				m_scope.declarePrefix(key, value);
				// The default namespace arrives as an empty prefix and is stored with a null
				// prefix.
				if (key!=null && key.length()==0) {
					key=null;
				}
				m_outputSequence.storeNamespace((key!=null ? new CharString(key) : null), new CharString(value), m_depth+1, null, true);
			}
			// The list is cleared so these mappings do not carry over to the next element.
			m_namespaces.clear();
		}
		for(int a=0, length=attributes.getLength(); a<length; a++) {
			final String attrQName=attributes.getQName(a);
			// A namespace declaration that also comes as an attribute, as the JDK's XSLT
			// processor reports it, is already stored from its prefix mapping.
			if (attrQName.equals("xmlns") || attrQName.startsWith("xmlns:")) {
				continue;
			}
			prefix=null;
			index=attrQName.indexOf(':');
			if (index>0) {
				prefix=new CharString(attrQName, 0, index);
			}
			final String attrNamespaceURI=attributes.getURI(a);
			final String attrLocalName=attributes.getLocalName(a);
			QName attrName;
			if (nameTable!=null) {
				attrName=nameTable.get(attrNamespaceURI==null || attrNamespaceURI.length()==0 ? null : attrNamespaceURI, attrLocalName);
			} else {
				attrName=new QName(attrNamespaceURI==null || attrNamespaceURI.length()==0 ? null : new CharString(attrNamespaceURI), new CharString(attrLocalName));
			}
			m_outputSequence.storeAttribute(prefix, attrName, new CharString(attributes.getValue(a)), m_depth+1, null, null, true);
		}
		// If an exception is thrown before this point, the depth is not raised, but endElement
		// will still lower it.
		m_depth++;
	} catch (final TLException exception) {
		throw new SAXException(exception);
	}
}


/**
 * Ends an element.
 *
 * @param		namespaceURI	The URI of the namespace.
 * @param		localName		The local element name.
 * @param		qName			The prefixed element name. Can be <code>null</code>.
 *
 * @exception	SAXException		Thrown if an error occurs.
 */
public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
	// Depth goes down here even though nothing is stored, so the text that follows lands at the
	// parent's level.
	--m_depth;
	m_scope.popContext();
}


/**
 * Notifies the receipt of character data.
 *
 * @param		characters	The source character array.
 * @param		start		The start position in the character array.
 * @param		length		The number of characters to use from the character array.
 *
 * @exception	org.xml.sax.SAXException	Thrown if an error occurs.
 */
public void characters(final char[] characters, final int start, final int length) throws SAXException {
	try {
		// The characters are copied, because a receiver may hold the text after the SAX parser
		// reuses the array.
		m_outputSequence.storeText(new CharString(characters, start, length), m_depth, true);
	} catch (final TLException exception) {
		throw new SAXException(exception);
	}
}


/**
 * Notifies the receipt of white space in element content.
 *
 * @param		characters	The source character array.
 * @param		start		The start position in the character array.
 * @param		length		The number of characters to use from the character array.
 *
 * @exception	SAXException	Thrown if an error occurs.
 */
public void ignorableWhitespace(final char[] characters, final int start, final int length) throws SAXException {
	try {
		m_outputSequence.storeWhiteSpace(new CharArraySequence(characters, start, length), m_depth, true);
	} catch (final TLException exception) {
		throw new SAXException(exception);
	}
}


/**
 * Notifies the receipt of a processing instruction.
 *
 * @param		target	The PI target.
 * @param		data	The PI content.
 *
 * @exception	SAXException	Thrown if an error occurs.
 */
public void processingInstruction(final String target, final String data) throws SAXException {
    assert target!=null : "OutputSequenceContentHandler::processingInstruction(): target is null.";
    assert data!=null : "OutputSequenceContentHandler::processingInstruction(): target is null.";
	try {
		// PIs are stored at the current depth, the same as text, and so become children of the
		// open element.
		m_outputSequence.storePI(new CharString(target), new CharString(data), m_depth, null, true);
	} catch (final TLException exception) {
		throw new SAXException(exception);
	}
}


/**
 * Notifies the receipt of a skipped entity.
 *
 * @param	name	The skipped entity name.
 */
public void skippedEntity(final String name) throws SAXException {/* Does nothing.*/}


/**
 * Set the output sequence.
 */
public void setOutputSequence(final OutputSequence outputSequence) {
	// This allows null, unlike the constructor. A null target is only replaced when the next parse
	// sets it again.
	m_outputSequence=outputSequence;
}


/**
 * Set the document URI.
 */
public final void setDocumentURI(final CharArrayReference documentURI) {
	m_documentURI=documentURI;
}


//#############################################################################
/** The document URI. */
private CharArrayReference m_documentURI;

/** The output sequence. */
protected OutputSequence m_outputSequence;

/** The depth. */
protected int m_depth;

/** The namespace list. */
private List m_namespaces;

/** The namespaces in scope of the element being started. */
private final NamespaceSupport m_scope=new NamespaceSupport();
//#############################################################################


} // OutputSequenceContentHandler
