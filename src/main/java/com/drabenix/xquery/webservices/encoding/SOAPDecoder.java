/*
 * Decodes a SOAP response read from a stream into a ResultSequence, either as typed values for
 * simple parts or by replaying elements, attributes, namespaces and text. decode parses the
 * message with the Axis message factory and turns a body fault into an exception. It then runs
 * analyze, which walks the body once to fill the shared fields: declared namespace prefixes, the
 * prefixes actually used, elements by qualified name and by id, and, for RPC style, the attributes
 * of the wrapper and part elements. decodeRPC or decodeDocument then read those fields, follow
 * href references through the id map and emit nodes through render. error separately parses a
 * fault stream with a DOM parser and builds the matching exception.
 */
package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.parser.XMLParser;
import com.drabenix.parser.dom.DOMDelegate;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.soap.SOAPException;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.Text;

import org.apache.axis.message.MessageElement;
import org.apache.axis.soap.MessageFactoryImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SOAPDecoder extends AbstractDecoder {
    // fields
    protected final HashMap m_output;
    /**
     * Ordered output parts. The order decides which wrapper child is matched to each part in RPC
     * style, and which part is stored without a wrapper in document style.
     */
    protected final List m_outputList;
    /**
     * Chooses the RPC or document decode path, and whether analyze treats the first body child as
     * a wrapper.
     */
    protected final boolean m_isRPC;
    protected final QueryRuntime m_queryRuntime;
    protected final QNameTable m_qNameTable;
    /**
     * Element id to element, filled by analyze and read by resolveHref to follow href references.
     */
    protected final HashMap m_idMap;
    /**
     * Qualified element name to element. analyze visits parents before children and siblings in
     * order, so when names repeat, the last element visited is the one kept.
     */
    protected final HashMap m_elementMap;
    /**
     * Set by decode before analyze runs; both analyze and the decode paths read it.
     */
    protected SOAPEnvelope m_soapEnvelope;
    protected SOAPBody m_soapBody;
    /**
     * Holds prefixes declared on the envelope, body and RPC wrapper, together with the prefixes
     * seen in use. Only prefixes in both groups are re-emitted for each RPC part.
     */
    private NamespaceRepository m_rootNamespaces;
    /**
     * Attributes of the RPC wrapper and of each part element, replayed at depth 1 for every part
     * in decodeRPC.
     */
    private List m_rootAttributes;

    /**
     * Local tag name searched for by error when it looks for the fault element under the Body.
     */
    protected static final String SOAP_FAULT_NAME = "Fault";
    protected static final String SOAP_FAULT_PREFIX = "SOAP-ENV";
    protected static final String FAULT_CODE = "faultcode";
    protected static final String FAULT_STRING = "faultstring";


    /**
     * Constructor for SOAPDecoder
     * @param queryRuntime the runtime providing the name table
     * @param output the expected output parts
     * @param isRPC whether the message uses RPC style
     */
    public SOAPDecoder(QueryRuntime queryRuntime, List output, boolean isRPC) {
        m_queryRuntime = queryRuntime;
        // The runtime's name table interns every QName this decoder builds through getQName.
        m_qNameTable = queryRuntime.getNameTable();
        m_outputList = output;
        m_isRPC = isRPC;
        m_idMap = new HashMap();
        m_elementMap = new HashMap();
        // Presized to the number of output parts, since it gets one entry per part name.
        m_output = new HashMap(output.size());
        m_rootNamespaces = new NamespaceRepository();
        m_rootAttributes = new ArrayList();
        for (int i = 0; i < output.size(); i++) {
            NamedSequenceType namedSequenceType = (NamedSequenceType)output.get(i);
            m_output.put(namedSequenceType.getName(), namedSequenceType);
        }
    }

    /**
     * Decodes the SOAP message in the stream into the result sequence.
     */
    public void decode(InputStream inputStream, ResultSequence resultSequence) throws TLException {
        assert (inputStream != null) : "SOAPRPCDecoder::decode(): inputStream is null.";
        assert (resultSequence != null) : "SOAPRPCDecoder::decode(): resultSequence is null.";
        try {
            MessageFactoryImpl messageFactory = new MessageFactoryImpl();
            // No MIME headers are passed, so the message is built from the stream content alone.
            SOAPMessage soapMessage = messageFactory.createMessage(null, inputStream);
            m_soapEnvelope = soapMessage.getSOAPPart().getEnvelope();
            m_soapBody = m_soapEnvelope.getBody();

            // Checked before analyze, so a fault response is thrown as a SOAP fault exception and
            // never reaches decoding.
            if (m_soapBody.hasFault()) {
                SOAPFault soapFault = m_soapBody.getFault();
                throw SOAPException.soapFault(soapFault.getFaultCode(), soapFault.getFaultString());
            }

            // Figure out the namespace situation.
            analyze();
            // analyze must run first, because both decode paths read the namespace, attribute,
            // element and id maps that it fills.
            if (m_isRPC)
                decodeRPC(m_soapBody, resultSequence);
            else
                decodeDocument(m_soapBody, resultSequence);
        } catch (javax.xml.soap.SOAPException soapException) {
            soapException.printStackTrace();
            DynamicContext.getInstance().log(2, soapException.getMessage());
            // Library SOAP errors and I/O errors are both logged at level 2 and rethrown as an
            // invalid construct of the Envelope.
            throw SOAPException.invalidEnvelopeConstruct("Envelope", soapException.getMessage());
        } catch (IOException ioException) {
            ioException.printStackTrace();
            DynamicContext.getInstance().log(2, ioException.getMessage());
            throw SOAPException.invalidEnvelopeConstruct("Envelope", ioException.getMessage());
        } finally {
            // Runs on every exit, including the fault and error paths, so the sequence is marked
            // complete whether or not decoding succeeded.
            resultSequence.setComplete();
        }
    }

    /**
     * Parses the specified stream as a SOAP fault message and creates
     * a TLException corresponding to the fault.
     * @param errorStream the stream to interrogate
     * @return a TLException for the SOAP fault, or one describing
     *         the invalid envelope construct
     */
    public TLException error(InputStream errorStream) throws IOException {
        try {
            // Build a DOM tree from the fault message and extract the
            // fault information from it.

            DOMDelegate delegate = new DOMDelegate();
            XMLParser parser = new XMLParser(delegate, errorStream);
            // Builds the whole fault message as a DOM tree, which the checks below walk.
            parser.parse();

            Element rootElement = delegate.getDocument().getDocumentElement();

            // Check for a Body element

            NodeList nodes = rootElement.getElementsByTagName("Body");
            // getElementsByTagName searches all descendants, so exactly one matching Body must
            // exist anywhere in the tree; zero or several returns an invalid-construct exception
            // instead of a fault.
            if (nodes.getLength() != 1) {
                return SOAPException.invalidEnvelopeConstruct("Body", "Expected one instance, found " + nodes.getLength());
            }

            rootElement = (Element)nodes.item(0);

            // Check for a Fault element

            nodes = rootElement.getElementsByTagName(SOAP_FAULT_NAME);
            // Exactly one Fault element must appear under the Body.
            if (nodes.getLength() != 1) {
                return SOAPException.invalidEnvelopeConstruct(
                    "Body",
                    "Expected one instance, found " + nodes.getLength());
            }

            rootElement = (Element)nodes.item(0);

            // Check for a faultcode element

            nodes = rootElement.getElementsByTagName(FAULT_CODE);
            // The faultcode is looked up under the Fault element and must also appear exactly
            // once.
            if (nodes.getLength() != 1) {
                return SOAPException.invalidEnvelopeConstruct(
                    FAULT_CODE,
                    "Expected one instance, found " + nodes.getLength());
            }

            Element faultCodeElement = (Element)nodes.item(0);
            // Only the first child node's value is taken as the fault code.
            String faultCode = faultCodeElement.getFirstChild().getNodeValue();

            // Check for a faultstring element

            nodes = rootElement.getElementsByTagName(FAULT_STRING);
            // The faultstring is built by joining the values of its child nodes; for example, text
            // nodes "Server" and " busy" give "Server busy".
            if (nodes.getLength() == 1) {
                Element faultStringElement = (Element)nodes.item(0);
                StringBuffer faultStringBuffer = new StringBuffer();
                NodeList children = faultStringElement.getChildNodes();
                int nodeLength = children.getLength();
                for (int i = 0; i < nodeLength; ++i) {
                    faultStringBuffer.append(children.item(i).getNodeValue());
                }
                String faultString = faultStringBuffer.toString();
                return SOAPException.soapFault(faultCode, faultString);
            } else {
                return SOAPException.invalidEnvelopeConstruct(
                    FAULT_STRING,
                    "Expected one instance, found " + nodes.getLength());
            }
        } catch (TLException tle) {
            // A TLException raised while parsing is returned as the result rather than thrown.
            return tle;
        } catch (Exception e) {
            // Any other failure is thrown wrapped in a TLIOException, with the original exception
            // kept as the cause.
            throw new TLIOException(e.getMessage(), e);
        }
    }

    //	 convenience routines

    /**
     * Collects the namespaces, ids and elements of the message and,
     * for RPC style, the attributes of the wrapper and part elements.
     */
    private void analyze() {
        assert (m_rootNamespaces != null) : "SOAPDecoder::analyze(): m_rootNamespaces is null.";
        // Envelope declarations are added before the body's, and NamespaceRepository.add keeps the
        // first URI for a prefix, so an envelope binding wins over a later redeclaration.
        parseNamespaces(m_soapEnvelope);
        parseNamespaces(m_soapBody);

        boolean isFirst = true;
        Iterator it = m_soapBody.getChildElements();
        while (it.hasNext()) {
            SOAPElement soapElement = (SOAPElement)it.next();
            // In RPC mode only the first body child is treated as the wrapper. Its declarations
            // and attributes, and the attributes of each of its children, go to the root lists.
            // The wrapper itself is not passed to analyze(MessageElement), so it is not placed in
            // the element or id maps and its own prefix is not marked.
            if (isFirst && m_isRPC) {
                parseNamespaces(soapElement);
                m_rootAttributes.addAll(parseAttributes(soapElement));
                isFirst = false;
                Iterator children = soapElement.getChildElements();
                while (children.hasNext()) {
                    MessageElement childElement = (MessageElement)children.next();
                    m_rootAttributes.addAll(parseAttributes(childElement));
                    analyze(childElement);
                }
            } else {
                // Every other body child, and in document mode every child, is walked recursively
                // to register names, ids and used prefixes.
                analyze((MessageElement)soapElement);
            }
        }
    }

    private List parseAttributes(SOAPElement element) {
        assert (element != null) : "SOAPDecoder::parseAttributes(): element is null.";
        List list = new ArrayList();
        Iterator attributes = element.getAllAttributes();
        while (attributes.hasNext()) {
            Name name = (Name)attributes.next();
            String prefix = name.getPrefix();
            String localName = name.getLocalName();
            String uri = name.getURI();
            // Drops href attributes and any attribute whose prefix contains "soap" or "SOAP". For
            // example, "SOAP-ENV:encodingStyle" is skipped while "xsi:type" is kept.
            if ((localName != null && localName.equals("href"))
                || (prefix != null && (prefix.indexOf("soap") != -1 || prefix.indexOf("SOAP") != -1)))
                continue;
            // An attribute with no namespace URI loses its prefix, so it is stored unprefixed.
            if (uri == null || uri.length() == 0)
                prefix = null;
            QName qName = getQName(name);
            CharArrayReference csPrefix = (prefix != null && prefix.length() > 0) ? new CharString(prefix) : (CharArrayReference)null;
            CharArrayReference csValue = new CharString(element.getAttributeValue(name));
            list.add(new AttributeRef(qName, csPrefix, csValue));
        }
        return list;
    }

    private void analyze(MessageElement messageElement) {
        assert (messageElement != null) : "SOAPDecoder::analyze(): soapElement is null.";
        Name name = messageElement.getElementName();
        String prefix = name.getPrefix();

        // Marks the element's own prefix as used, so its declaration is re-emitted for RPC parts.
        if (prefix != null && prefix.length() > 0)
            m_rootNamespaces.mark(new CharString(name.getPrefix()));

        // Registers the element under its qualified name for decodeDocument, which looks parts up
        // by data type.
        m_elementMap.put(getQName(messageElement.getElementName()), messageElement);
        String id = messageElement.getID();
        // Only elements that carry an id can be targets of resolveHref.
        if (id != null)
            m_idMap.put(id, messageElement);

        //	check for namespaces used as attributes
        Iterator it = messageElement.getAllAttributes();
        while (it.hasNext()) {
            Name attrName = (Name)it.next();
            String attrPrefix = attrName.getPrefix();

            CharString csAttrPrefix = (attrPrefix != null && attrPrefix.length() > 0) ? new CharString(attrPrefix) : null;

            if (csAttrPrefix != null)
                m_rootNamespaces.mark(csAttrPrefix);

            String attrValue = messageElement.getAttributeValue(attrName);
            // A value that has a colon marks its leading part as a used prefix. For example,
            // xsi:type="xsd:string" marks both xsi, from the attribute name, and xsd, from the
            // value.
            CharArrayReference attrValuePrefix = parsePrefix(attrValue);

            if (attrValuePrefix != null) {
                m_rootNamespaces.mark(attrValuePrefix);
                // mark stores its own copy, so the parsed prefix can be released straight away.
                attrValuePrefix.release();
            }
        }

        // getChildren can return null for an element with no children, hence the check before
        // iterating.
        List children = messageElement.getChildren();
        if (children != null) {
            Iterator childIt = children.iterator();
            while (childIt.hasNext()) {
                Object child = childIt.next();
                // Text children are org.apache.axis.message.Text nodes, not elements.
                if (child instanceof MessageElement)
                    analyze((MessageElement)child);
            }
        }
    }

    private CharArrayReference parsePrefix(String value) {
        if (value == null)
            return null;
        int idx = value.indexOf(':');
        // Returns null when there is no colon or the colon is the first character. For example,
        // ":x" gives null and "a:b:c" gives "a".
        if (idx <= 0)
            return null;
        return new CharString(value.substring(0, idx));
    }

    private void parseNamespaces(SOAPElement soapElement) {
        assert (soapElement != null) : "SOAPDecoder::parseNamespace(): soapElement is null.";
        assert (m_rootNamespaces != null) : "SOAPDecoder::parseNamespace(): m_rootNamespaces is null.";
        Iterator it = soapElement.getNamespacePrefixes();
        while (it.hasNext()) {
            String prefix = (String)it.next();
            String uri = soapElement.getNamespaceURI(prefix);
            // Repeated prefixes are ignored by add, so the first declaration seen is kept.
            m_rootNamespaces.add(new CharString(prefix), new CharString(uri));
        }
    }

    // 	convenience functions

    private QName getQName(CharArrayReference uri, CharArrayReference name) {
        // An empty URI is normalized to null, so "" and no namespace intern to the same QName.
        if (uri != null && uri.getLength() == 0)
            uri = null;
        return m_qNameTable.get(uri, name);
    }

    private QName getQName(Name name) {
        // Converts the SAAJ Name's URI and local name to CharStrings, keeping null for missing
        // parts, then interns them through the table.
        CharArrayReference uri = name.getURI() != null ? new CharString(name.getURI()) : (CharArrayReference)null;
        CharArrayReference localName = (name.getLocalName() != null ? new CharString(name.getLocalName()) : (CharArrayReference)null);
        return getQName(uri, localName);
    }

    private MessageElement resolveHref(String href) {
        assert (href != null) : "SOAPDecoder::resolveHref(): href is null.";
        // A local reference such as "#1" is stripped to "1", the id stored by analyze.
        if (href.charAt(0) == '#')
            href = href.substring(1);
        return (MessageElement)m_idMap.get(href);
    }

    // 		build dynamic xml

    private void decodeRPC(SOAPBody soapBody, ResultSequence resultSequence) throws TLException {
        assert (soapBody != null) : "SOAPDecoder::decodeRPC(): soapBody is null.";
        assert (resultSequence != null) : "SOAPDecoder::decodeRPC(): resultSequence is null.";
        // With no output parts, nothing is stored and the body is not read.
        if (m_outputList.size() == 0)
            return;

        MessageElement wrapperElement = null;
        try {
            // The wrapper is the first body child. If it cannot be obtained or cast, the method
            // asserts and returns without storing anything.
            wrapperElement = (MessageElement)soapBody.getChildElements().next();
        } catch (Exception exp) {
            assert (false) : "SOAPDecoder::decodeRPC() illegal rpc wrapper element.";
            return;
        }

        assert (wrapperElement != null) : "SOAPDecoder::decodeRPC(): warpperElement is null.";

        int outputListSize = m_outputList.size();
        for (int index = 0; index < outputListSize; index++) {

            NamedSequenceType sequenceType = (NamedSequenceType)m_outputList.get(index);
            MessageElement partElement = null;
            try {
                // Parts are matched by position, not by name: the index-th child node of the
                // wrapper. A missing child or a child that is not a MessageElement ends decoding
                // through the catch.
                partElement = (MessageElement)wrapperElement.getChildren().get(index);
            } catch (Exception partElementExp) {
                assert (false) : "SOAPDecoder::decodeRPC(): illegal part message element.";
                return;
            }

            // Directs the following stores to the output slot named after this part.
            resultSequence.target(sequenceType.getName());

            Iterator rootNSIt = m_rootNamespaces.getNamespacePrefixes();
            // For each part, every prefix that is both declared and used is stored at depth 1, so
            // the part content can resolve its prefixes.
            while (rootNSIt.hasNext()) {
                CharArrayReference rootNSPrefix = (CharArrayReference)rootNSIt.next();

                // An empty prefix is passed on as null before the URI lookup.
                if (rootNSPrefix.length() == 0)
                    rootNSPrefix = null;
                CharArrayReference rootNSUri = m_rootNamespaces.getNamespaceURI(rootNSPrefix);

                if (rootNSUri != null)
                    resultSequence.storeNamespace(rootNSPrefix, rootNSUri, 1, null, true);
            }

            // store the root attributes at this level
            Iterator rootAttrIt = m_rootAttributes.iterator();
            // The same root attributes are replayed for every part.
            while (rootAttrIt.hasNext()) {
                AttributeRef attr = (AttributeRef)rootAttrIt.next();
                if (attr != null)
                    resultSequence.storeAttribute(attr.getPrefix(), attr.getName(), attr.getValue(), 1, null, null, true);
            }

            // check for href
            String href = partElement.getHref();
            // An href on the part means its content sits in another element with that id.
            if (href != null) {
                // href =  "#1"
                if (sequenceType.getBasicType() >= 2) {
                    // 		resolve href into unqualified element
                    partElement = resolveHref(href);
                    // The referenced element's text supplies the simple-type value.
                    String partElementValue = partElement.getValue();

                    // A missing text value is treated as the empty string before typing.
                    if (partElementValue == null) {
                        partElementValue = "";
                    }
                    // simple type part
                    TypedValue typedValue =
                        TypedValueFactory.typedValueFor(sequenceType.getBasicType(), new CharString(partElementValue));
                    // The text is converted into a TypedValue of the part's basic type.
                    resultSequence.storeTypedValue(typedValue);
                    return;
                } else {
                    // 		resolve href into unqualified element
                    partElement = resolveHref(href);
                    // For a complex referenced part, only the referenced element's children are
                    // rendered at depth 1; the element itself is not emitted.
                    List childElements = partElement.getChildren();
                    int childSize = childElements.size();
                    for (int n = 0; n < childSize; n++) {
                        // Each child is cast to MessageElement and rendered in document order.
                        MessageElement child = (MessageElement)childElements.get(n);
                        render(child, resultSequence, 1);
                    }
                    return;
                }
            } else {
                // 		decode unqualified element
                if ((sequenceType.getBasicType() >= 2)) {

                    // simple type part

                    String partElementValue = partElement.getValue();

                    // As in the href case, a missing text value becomes the empty string before
                    // typing.
                    if (partElementValue == null) {
                        partElementValue = "";
                    }
                    TypedValue value =
                        TypedValueFactory.typedValueFor(sequenceType.getBasicType(), new CharString(partElementValue));
                    resultSequence.storeTypedValue(value);
                } else {
                    // For a complex part, only the part element's element children are rendered at
                    // depth 1, without the part element itself.
                    Iterator it = partElement.getChildElements();
                    while (it.hasNext()) {
                        render((MessageElement)it.next(), resultSequence, 1);
                    }
                }
            }
        }
    }

    private void decodeDocument(SOAPBody soapBody, ResultSequence resultSequence) throws TLException {
        assert (soapBody != null) : "SOAPDecoder::decodeDocument(): soapBody is null.";
        assert (resultSequence != null) : "SOAPDecoder::decodeDocument(): resultSequence is null.";
        int size = m_outputList.size();
        for (int i = 0; i < size; ++i) {
            NamedSequenceType sequenceType = (NamedSequenceType)m_outputList.get(i);
            // Each part is found by looking up its data type as a qualified element name in the
            // map built by analyze.
            MessageElement messageElement = (MessageElement)m_elementMap.get(sequenceType.getDataType());
            boolean createWrapper = true;
            // Only the first part is targeted without a wrapper; each later part asks for one.
            if (i == 0)
                createWrapper = false;
            resultSequence.target(sequenceType.getDataType(), createWrapper);
            // check for href
            String href = messageElement != null ? messageElement.getHref() : null;
            // href is null both when the element has none and when no element matched the data
            // type.
            if (href != null) {
                //  Render the wrapped href element.
                render(messageElement, resultSequence, 0);

                // 		resolve href into unqualified element
                messageElement = resolveHref(href);

                // 		decode the xml element into dynamic construction

                List childElements = messageElement.getChildren();
                int childSize = childElements.size();
                for (int n = 0; n < childSize; n++) {
                    MessageElement child = (MessageElement)childElements.get(n);
                    render(child, resultSequence, 1);
                }
                return;
            } else {
                // 		decode the xml element into dynamic construction
                if (messageElement != null) {
                    // A matched element is rendered whole at depth 0, with its descendants at
                    // increasing depths.
                    render(messageElement, resultSequence, 0);
                } else {
                    // When no element matches, nothing is stored for this part beyond the target
                    // call.
                    assert (false) : "SOAPDecoder::parse(): no matching message element.";
                }
            }
        }
    }

    private void render(MessageElement messageElement, ResultSequence resultSequence, int depth) throws TLException {
        assert (messageElement != null) : "SOAPDecoder::render(): messageElement is null.";
        assert (resultSequence != null) : "SOAPDecoder::render(): resultSequence is null.";
        assert (depth >= 0) : "SOAPDecoder::render(): depth is negative.";
        // A SOAPElement is stored with its whole subtree; a Text node is stored as text or as a
        // comment.
        if (messageElement instanceof SOAPElement)
            storeElement(messageElement, resultSequence, depth);
        else if (messageElement instanceof Text) {
            storeText((Text)messageElement, resultSequence, depth);
        }
    }

    private void storeElement(MessageElement messageElement, ResultSequence resultSequence, int depth) throws TLException {
        Name name = messageElement.getElementName();

        CharArrayReference csPrefix = name.getPrefix() != null && name.getPrefix().length() > 0 ? new CharString(name.getPrefix()) : (CharArrayReference)null;
        QName qName = getQName(name);
        // The element is stored at the given depth, while its namespaces, attributes and text go
        // one level deeper.
        resultSequence.storeElement(csPrefix, qName, depth, null, false);

        Iterator it = messageElement.getNamespacePrefixes();
        while (it.hasNext()) {
            String nsPrefix = (String)it.next();
            String nsURI = messageElement.getNamespaceURI(nsPrefix);
            // Only prefixed declarations are re-emitted; a default namespace declaration is
            // skipped.
            CharArrayReference csNSPrefix = nsPrefix != null && nsPrefix.length() > 0? new CharString(nsPrefix): (CharArrayReference)null; // no support for default namespace without prefix yet
            if (csNSPrefix != null && nsURI != null) {
                resultSequence.storeNamespace(csNSPrefix, new CharString(nsURI), depth + 1, null, true);
            }
        }

        Iterator attributes = messageElement.getAllAttributes();
        while (attributes.hasNext()) {
            Name attrName = (Name)attributes.next();
            String attrPrefix = attrName.getPrefix();

            // href attributes are dropped because decodeRPC and decodeDocument resolve references
            // themselves.
            if (attrName.getLocalName() != null && attrName.getLocalName().equals("href"))
                continue;

            String attrURI = attrName.getURI();
            // An attribute with no namespace URI loses its prefix, matching parseAttributes.
            if (attrURI == null || attrURI.length() == 0)
                attrPrefix = null;
            QName attrQName = getQName(attrName);
            CharArrayReference csAttrPrefix = (attrPrefix != null && attrPrefix.length() > 0) ? new CharString(attrPrefix) : (CharArrayReference)null;
            CharArrayReference attrValue = new CharString(messageElement.getAttributeValue(attrName));
            resultSequence.storeAttribute(csAttrPrefix, attrQName, attrValue, depth + 1, null, null, true);
        }

        // The element's text value is stored before its children, at depth + 1.
        String elementValue = messageElement.getValue();
        if (elementValue != null) {
            resultSequence.storeText(new CharString(elementValue), depth + 1, true);
        }
        // Recursion calls storeElement directly rather than render, so each child element's text
        // reaches the output only through its own getValue.
        Iterator children = messageElement.getChildElements();
        while (children.hasNext()) {
            Object child = children.next();
            // The text is stored above as the value; Text children are not elements.
            if (child instanceof MessageElement)
                storeElement((MessageElement)child, resultSequence, depth + 1);
        }
    }

    private void storeText(Text text, ResultSequence resultSequence, int depth) throws TLException {
        String data = text.getValue();
        // A node with no value stores nothing.
        if (data == null)
            return;
        // Comment nodes are stored as comments; every other text node is stored as text.
        if (text.isComment()) {
            resultSequence.storeComment(new CharString(data), depth, true);
        } else {
            resultSequence.storeText(new CharString(data), depth, true);
        }
    }

    // helper classes

    private class NamespaceRepository {

        /**
         * Prefixes seen in use, filled by mark. getNamespacePrefixes returns only those that are
         * also declared.
         */
        private Set m_markedSet = null;
        /**
         * Strings that block add: any prefix containing one of them is not recorded.
         */
        private Set m_ignoreSet = null;
        /**
         * Prefix to URI; the first declaration added for a prefix is kept.
         */
        private Map m_prefixMap = null;

        public NamespaceRepository() {

            m_ignoreSet = new HashSet(32);
            m_markedSet = new HashSet(32);
            m_prefixMap = new HashMap(32);
        }

        public boolean add(CharArrayReference prefix, CharArrayReference uri) {
            assert (prefix != null) : "NamespaceRepository::add(): prefix is null.";
            assert (uri != null) : "NamespaceRepository::add(): uri is null.";
            // Returns false when the prefix is already mapped or is ignored, so a later
            // redeclaration never replaces the first URI.
            if (m_prefixMap.containsKey(prefix) || isMarkedIgnore(prefix))
                return false;
            // Copies are stored, so callers may release or reuse the references they passed in.
            m_prefixMap.put(prefix.copy(true), uri.copy(true));
            return true;
        }

        public void mark(CharArrayReference prefix) {

            // Marking works on a copy, so the caller may release its reference afterwards, as
            // analyze does.
            m_markedSet.add(prefix.copy(true));
        }

        public void ignore(CharArrayReference prefix) {

            // Stores a copy of the prefix; isMarkedIgnore matches any prefix that contains it.
            m_ignoreSet.add(prefix.copy(true));
        }

        public Iterator getNamespacePrefixes() {

            // Returns only prefixes that are both marked and declared. Their order follows HashSet
            // iteration, not document order.
            List usedSet = new ArrayList();
            Iterator it = m_markedSet.iterator();
            while (it.hasNext()) {
                CharArrayReference prefix = (CharArrayReference)it.next();
                if (m_prefixMap.containsKey(prefix)) {
                    usedSet.add(prefix);
                }
            }
            return usedSet.iterator();
        }

        public CharArrayReference getNamespaceURI(CharArrayReference prefix) {

            // Returns null for a prefix that was never declared.
            return (CharArrayReference)m_prefixMap.get(prefix);
        }

        private boolean isMarkedIgnore(CharArrayReference prefix) {

            boolean ignore = false;
            Iterator it = m_ignoreSet.iterator();
            while (it.hasNext()) {
                CharArrayReference ignorePrefix = (CharArrayReference)it.next();
                String prefixStr = prefix.toString();
                String ignoreStr = ignorePrefix.toString();
                // Matching is by substring; for example, ignoring "soap" also blocks "soapenv".
                ignore = prefixStr.indexOf(ignoreStr) != -1;
                if (ignore)
                    break;
            }
            return ignore;
        }
    }

    private class AttributeRef {

        /**
         * Holds one attribute from parseAttributes: its interned name, a prefix that is null when
         * unprefixed or without a namespace, and its value, kept so decodeRPC can replay it for
         * each part.
         */
        private QName m_name;
        private CharArrayReference m_prefix, m_value;

        public AttributeRef(QName name, CharArrayReference prefix, CharArrayReference value) {

            m_name = name;
            m_prefix = prefix;
            m_value = value;
        }

        public QName getName() {

            return m_name;
        }

        public CharArrayReference getPrefix() {

            return m_prefix;
        }

        public CharArrayReference getValue() {

            return m_value;
        }
    }

    //reflection helper
    static Class decoderClass;
    /**
     * Looks up a class by name and turns the checked ClassNotFoundException into a
     * NoClassDefFoundError that carries the same message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
