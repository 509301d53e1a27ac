package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.AXISRenderer;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.soap.MessageFactoryImpl;

/**
 * Handles decoding MIME Multi Part messages.<br>
 * 
 */
public class MultiPartSOAPDecoder extends SOAPDecoder {
	/**
	 * All attachment lookups for href references go through this callback.
	 */
	final private AttachmentCallback m_callback;
					// used for looking up the attachments when
					// they are referenced (location & accessor
					// abstracted into this functional interface)
	private QNameTable m_qnameTable;
	private SOAPEnvelope m_envelope;
	private final ArrayList m_resetAttachmentList;
	private Name HREF_ATTRIBUTE_NAME;
	private final static CharString HREF_ATTRIBUTE_STRING = new CharString("href");

	/**
	 * Creates a SOAP Decoder 
	 *
	 *	@param	queryRuntime		The query runtime for the current query.
	 *	@param	output 				An List of NamedSequenceTypes
	 */
	public MultiPartSOAPDecoder(QueryRuntime queryRuntime,
	                  	 List output,
	                  	 AttachmentCallback callback,
	                  	 boolean isRPC) {

		super(queryRuntime, output, isRPC);
		m_callback = callback;
		m_qnameTable = m_queryRuntime.getNameTable();
		m_resetAttachmentList = new ArrayList();
	}

	/**
	 * Prepare to decode the stream of bytes by parsing
	 * the SOAP message and collecting the href references.
	 *
	 *	@param	inputStream the input stream to parse from
	 */
	public void begin(InputStream inputStream) throws TLException {
		try {
			MessageFactoryImpl messageFactory = new MessageFactoryImpl();
			SOAPMessage soapMessage  =
				messageFactory.createMessage(null, inputStream);
			m_envelope = soapMessage.getSOAPPart().getEnvelope();
			SOAPElement body = m_envelope.getBody();
			Iterator children = body.getChildElements();
			
			// The Name is created from this envelope and used to read href on each body child.
			HREF_ATTRIBUTE_NAME = m_envelope.createName(HREF_ATTRIBUTE_STRING.toString());
			// save off hrefs to see what needs to be reset
			findHREFAttributes(children);
		}
		catch (SOAPException ex) {
			error(m_queryRuntime, new TLException(ex));
		}
		catch (IOException ex) {
			error(m_queryRuntime, new TLException(ex));
		}
	}

	/**
	 * Decode the bytes and stream the result.
	 *
	 *	@param	inputStream			the stream to read from.
	 *	@param	resultSequence		a result sequence to put the results.
	 */
	public void decode(InputStream inputStream, ResultSequence resultSequence)
	throws TLException {

		assert resultSequence != null :
			"SOAPRPCDecoder::decode(): resultSequence is null.";

		try {
			// Process each body element of request.
			int outputIndex = 0;
			Iterator prefixes = m_envelope.getNamespacePrefixes();
			SOAPElement body = m_envelope.getBody();
			Iterator children = body.getChildElements();

			// Assumes the body has at least one child; an empty body throws
			// NoSuchElementException.
			SOAPElement nextChild = (SOAPElement)children.next();
			// A fault is recognised by the envelope's namespace, whatever prefix it
			// uses.
			if ((nextChild.getElementName().getLocalName().equals("Fault")) &&
				(m_envelope.getElementName().getURI().equals(nextChild.getElementName().getURI()))) {
				children = nextChild.getChildElements();
				String faultCode = "";
				String faultString = "";
				
				while (children.hasNext()) {
					SOAPElement child = (SOAPElement)children.next();
					String name = child.getElementName().getLocalName();
					if (name.equals("faultcode"))
						faultCode = child.getValue();
					else if (name.equals("faultstring"))
						faultString = child.getValue();
				}
				throw com.drabenix.xquery.webservices.soap.SOAPException.soapFault(faultCode, faultString);
			}
			NamedSequenceType nst = (NamedSequenceType)m_outputList.get(outputIndex);

			// Select the result target for the current output.
			QName name = nst.getName();
			// Type 2 steps into the first child, so the wrapper element is skipped.
			if (nst.getType() == 2) {
				nextChild = (SOAPElement)nextChild.getChildElements().next();
			}
			if (nst.getType() == 1) {
				resultSequence.target(nst.getDataType());
			}
			else {
				resultSequence.target(name);
			}

			// Set the namespaces
			while (prefixes.hasNext()) {
				String prefix = (String)prefixes.next();
				String namespace = m_envelope.getNamespaceURI(prefix);

				resultSequence.storeNamespace(
						prefix.length() > 0 ? new CharString(prefix) : null,
						new CharString(namespace),
						0,
						null,
						true);
			}

			HREF_ATTRIBUTE_NAME = m_envelope.createName(HREF_ATTRIBUTE_STRING.toString());
			
			// Process each child.
			while (nextChild != null) {
				// determine element type
				String id = nextChild.getAttributeValue(HREF_ATTRIBUTE_NAME);
				// see if we need to reset it
				// do not delete it if we do since don't know if we'll see it again or not
				boolean reset = isResetRequired(id);
				boolean needData = (id != null && id.length() > 0);
				if (needData) {
					// child elements of a referencing element are ignored
					Iterator itr = nextChild.getChildElements();
					if (itr.hasNext()) {
					}

					Name qualifiedName = nextChild.getElementName();
					String prefix = qualifiedName.getPrefix();
					String uri = qualifiedName.getURI();
					String localName = qualifiedName.getLocalName();
					// An empty URI is passed as null so unqualified names are looked up without a
					// namespace.
					QName qname = m_qnameTable.get(uri != null && uri.length() > 0 ? uri : null,
														localName);
					// store name
					resultSequence.storeElement(
								prefix.length() > 0 ? new CharString(prefix) : null,
								qname,
								0,
								null,
								false);
					// Attachment data is stored at depth 1, inside the element just opened.
					m_callback.storeAttachmentData(m_queryRuntime, id, resultSequence, 1, reset);
				}
				else {
					nst = (NamedSequenceType)m_outputList.get(outputIndex++);
					if (nst.isNode()) {
						// render element to output sequence.
						AXISRenderer
							.renderToOutputSequence(nextChild,
													resultSequence,
													0);
					}
					else {
						// Take the value of the first child.
						Iterator itr = nextChild.getChildElements();
						// Assumes the element has a child node; an empty element throws.
						Node node = (Node)itr.next();
	
						// Create the typed value.
						TypedValue typedValue =
							TypedValueFactory
								.typedValueFor(
										nst.getType(),
										new CharString(node.getValue()));

						// Store the typed value.
						resultSequence.storeTypedValue(typedValue);
					}
				}
				
				// Get the next child
				if (children.hasNext()) {
					// if not return then there are more for this argument
					nextChild = (SOAPElement)children.next();

					// Reads without advancing, so the next value child uses the same entry that
					// the next increment will take.
					nst = (NamedSequenceType)m_outputList.get(outputIndex);
	
					// Select the result target for the current output.
					name = nst.getName();
					if (nst.getType() == 2) {
						nextChild =
							(SOAPElement)nextChild.getChildElements().next();
					}
					if (nst.getType() == 1) {
						resultSequence.target(nst.getDataType());
					}
					else {
						resultSequence.target(name);
					}
				}
				else {
					nextChild = null;
				}
			}//while child
			
			resultSequence.setComplete();
		}//try
		catch (SOAPException ex) {
			error(m_queryRuntime, new TLException(ex));
		}
	}//decode

	
	private final void findHREFAttributes(Iterator children) {
		while (children.hasNext()) {
			SOAPElement nextChild = (SOAPElement)children.next();
			// determine element type
			String id = nextChild.getAttributeValue(HREF_ATTRIBUTE_NAME);
			if (id != null && id.length() > 0)
				m_resetAttachmentList.add(id);
		}
	}
	
	private final boolean isResetRequired(String id) {
		// remove first then if still in there after remove then we need reset
		m_resetAttachmentList.remove(id);
		return m_resetAttachmentList.contains(id);
	}
}
// end of MultiPartSOAPDecoder.java
