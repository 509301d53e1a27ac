/*
 * Writes a SOAP request message as XML to an output stream, in either RPC or document style. begin
 * opens a UTF-8 serializer and stores the XML declaration, then the Envelope with encodingStyle
 * and the xs, xsi and SOAP-encoding namespace declarations, then Body and, in RPC style only, the
 * operation element. Each encode call then adds one message part to the wrapper at the argument
 * depth, while m_inputCounter tracks which m_input entry the part matches. end marks the wrapper
 * complete. Calls must run as begin, one encode per part in m_input order, then end, because
 * encode writes through the wrapper that begin creates.
 */
package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class SOAPEncoder extends AbstractEncoder
{
	/**
	 * Part descriptions, read by position as NamedSequenceType; entry i describes the i-th part
	 * passed to encode.
	 */
	protected final List                    m_input;
	/**
	 * Created by begin; every other method writes through it, so it stays null until begin has
	 * run.
	 */
	protected OutputSequence                m_wrapper;
	protected final QName                   m_name;
	protected boolean                       m_isHTTP;
	/**
	 * Index of the next m_input entry. Both encode overloads advance it by one, so a TypedValue
	 * part is matched with its own entry even when InputSequence parts come before it.
	 */
	protected int                           m_inputCounter = 0;
	/**
	 * Target namespace for the payload; when null, begin leaves both the Body and the operation
	 * name untouched.
	 */
	protected final CharArrayReference      m_namespace;
	protected final boolean                 m_isRPC;
	protected final QueryRuntime            m_queryRuntime;

	/**
	 * Depths for each level of the SOAP tree, chosen in the constructor from the RPC or document
	 * constants below. Attributes and namespace declarations are stored at their element's depth
	 * plus one, e.g. encodingStyle on Envelope is stored at 0 + 1 = 1.
	 */
	protected final int                     ENVELOPE_DEPTH;
	protected final int                     BODY_DEPTH;
	protected final int                     OPERATION_DEPTH;
	protected final int                     ARGUMENT_DEPTH;
	protected final int                     ARGUMENT_VALUE_DEPTH;

	private static final int                RPC_ENVELOPE_DEPTH = 0;
	private static final int                RPC_BODY_DEPTH = 1;
	private static final int                RPC_OPERATION_DEPTH = 2;
	private static final int                RPC_ARGUMENT_DEPTH = 3;
	private static final int                RPC_ARGUMENT_VALUE_DEPTH = 4;
	private static final int                DOCUMENT_ENVELOPE_DEPTH = 0;
	private static final int                DOCUMENT_BODY_DEPTH = 1;
	/**
	 * begin reads OPERATION_DEPTH only in RPC style, so this value is never used for writing; in
	 * document style arguments sit directly under Body at depth 2, one level higher than in RPC.
	 */
	private static final int                DOCUMENT_OPERATION_DEPTH = -1;
	private static final int                DOCUMENT_ARGUMENT_DEPTH = 2;
	private static final int                DOCUMENT_ARGUMENT_VALUE_DEPTH = 3;

	static final CharArrayReference         ENVELOPE_ELEMENT = new CharString("Envelope");
	static final CharArrayReference         ENVELOPE_BODY = new CharString("Body");
	static final CharArrayReference         XSI_TYPE = new CharString("type");
	static final CharArrayReference         XSI_ELEMENT = new CharString("element");

	static final QName                      ENVELOPE_QNAME = 
			new QName(Namespaces.WSDL_SOAPENV_URI, ENVELOPE_ELEMENT);

	static final QName                      BODY_QNAME =
			new QName(Namespaces.WSDL_SOAPENV_URI, ENVELOPE_BODY);

	static final QName                      SOAP_ENCODING_ATTRIBUTE_QNAME =
			new QName(Namespaces.WSDL_SOAPENV_URI, new CharString("encodingStyle"));

	static final QName                      XSI_TYPE_QNAME =
			new QName(Namespaces.XSI_URI, XSI_TYPE);

	static final QName                      XSI_ELEMENT_QNAME =
			new QName(Namespaces.XSI_URI, XSI_ELEMENT);

	/**
	 * Keeps the arguments as given. When assertions are enabled, a null input, name or runtime is
	 * rejected; namespace may be null.
	 */
	public SOAPEncoder(QueryRuntime queryRuntime, List input, QName name,
			CharArrayReference namespace, boolean isRPC)
	{
		assert (input != null) : "SOAPEncoder(QueryRuntime, List, QName, CharArrayReference, boolean): input is null";
		assert (name != null) : "SOAPEncoder(QueryRuntime, List, QName, CharArrayReference, boolean): name is null";
		assert (queryRuntime != null) : "SOAPEncoder(QueryRuntime, List, QName, CharArrayReference, boolean): queryRuntime is null";

		m_queryRuntime = queryRuntime;
		m_name = name;
		m_input = input;
		m_namespace = namespace;
		m_isRPC = isRPC;

		ENVELOPE_DEPTH = (m_isRPC ? RPC_ENVELOPE_DEPTH : DOCUMENT_ENVELOPE_DEPTH);
		BODY_DEPTH = (m_isRPC ? RPC_BODY_DEPTH : DOCUMENT_BODY_DEPTH);
		OPERATION_DEPTH = (m_isRPC ? RPC_OPERATION_DEPTH : DOCUMENT_OPERATION_DEPTH);
		ARGUMENT_DEPTH = (m_isRPC ? RPC_ARGUMENT_DEPTH : DOCUMENT_ARGUMENT_DEPTH);
		ARGUMENT_VALUE_DEPTH = (m_isRPC ? RPC_ARGUMENT_VALUE_DEPTH : DOCUMENT_ARGUMENT_VALUE_DEPTH);
	}

	/**
	 * Initializes the encoding process.  
	 */
	public void begin(OutputStream outputStream) throws TLException
	{
		// A SOAPMimePartEncoderFactory hands out the same encoder for every call, so the part
		// counter starts again with each message.
		m_inputCounter = 0;
		try 
		{
			// The serializer writes UTF-8 to the caller's stream, which matches the encoding named
			// in the declaration stored on the next line.
			m_wrapper = new SOAPOutputSequenceWrapper( new OutputSequenceSerializer(outputStream, "UTF-8"), true, m_queryRuntime );

			m_wrapper.storeXMLDeclaration(new CharString("1.0"), new CharString("UTF-8"), null, null);

			// The Envelope is not marked empty, because its encodingStyle attribute and namespace
			// declarations follow at ENVELOPE_DEPTH + 1.
			m_wrapper.storeElement(Namespaces.SOAP_ENVELOPE_PREFIX, ENVELOPE_QNAME, ENVELOPE_DEPTH, null, false);
			m_wrapper.storeAttribute(Namespaces.SOAP_ENVELOPE_PREFIX, SOAP_ENCODING_ATTRIBUTE_QNAME,
					Namespaces.WSDL_SOAPENC_URI, ENVELOPE_DEPTH + 1, null, null, true);

			storeSOAPNamespaces(m_wrapper, ENVELOPE_DEPTH + 1);

			m_wrapper.storeElement(Namespaces.SOAP_ENVELOPE_PREFIX, BODY_QNAME, BODY_DEPTH, null, false);

			// In document style a given namespace becomes the default namespace on Body. In RPC
			// style it is instead applied to the operation name before that element is written.
			if (m_namespace != null)
			{
				if (!m_isRPC)
					m_wrapper.storeNamespace(null, m_namespace, BODY_DEPTH + 1, null, true);
			}

			if (m_isRPC)
			{
				// This changes the shared m_name object before the operation element is stored.
				if (m_namespace != null)
					m_name.setNamespace(m_namespace);

				m_wrapper.storeElement(null, m_name, OPERATION_DEPTH, null, false);
			}
		}
		catch (UnsupportedEncodingException uee)
		{
		}
	}

	public void encode(QName name, InputSequence inputSequence, OutputStream outputStream) 
		throws TLException
	{
		// Under assertions, this stops the call if begin has not created the wrapper.
		assert (m_wrapper != null) : "SOAPRPCEncoder::encode(): m_wrapper is null.";

		// Counted even though no m_input entry is read here, so that later TypedValue parts stay
		// aligned with their entries.
		m_inputCounter++;

		// The sequence's items are stored starting at ARGUMENT_DEPTH; no wrapping element named
		// after the part is written here.
		inputSequence.storeAll(m_wrapper, ARGUMENT_DEPTH);
	}
		
	public void encode(QName name, TypedValue typedValue, OutputStream outputStream) 
		throws TLException
	{
		// Assumes each entry is a NamedSequenceType; for example, the third encode call reads
		// entry 2.
		NamedSequenceType field = (NamedSequenceType)m_input.get(m_inputCounter++);

		// Only TYPE parts get a wrapping element named after the argument. Other parts get
		// the xsi:type attribute and text with no element of their own.
		if (field.getType() == NamedSequenceType.TYPE)
			m_wrapper.storeElement(null, name, ARGUMENT_DEPTH, null, typedValue.isEmpty());

		// An empty value gets neither xsi:type nor text. When TYPE applies, its element is
		// stored as empty instead.
		if (!typedValue.isEmpty())
		{
			// With TYPE the attribute goes on the argument element, at ARGUMENT_DEPTH + 1;
			// otherwise it is stored one level higher, at ARGUMENT_DEPTH. The type name comes from
			// DataTypes.NAMES, looked up by the value's type id.
			m_wrapper.storeAttribute(Namespaces.XSI_PREFIX, XSI_TYPE_QNAME,
				DataTypes.NAMES[typedValue.getTypeId()],
				(field.getType() == NamedSequenceType.TYPE ? ARGUMENT_VALUE_DEPTH : ARGUMENT_DEPTH), null, null, true);

			m_wrapper.storeText(typedValue, ARGUMENT_VALUE_DEPTH, true);
		}
	}

	/**
	 * Performs any cleanup necessary once the encoding process is completed.
	 */
	public void end(OutputStream outputStream) throws TLException 
	{
		// Only marks the wrapper complete; no closing steps for the operation, Body or Envelope
		// are stored here.
		m_wrapper.setComplete();
	}

	/**
	 * Declares the xs, xsi and SOAP-encoding prefixes at the given depth. begin calls it for the
	 * Envelope so that the xsi:type attributes written later by encode can use these prefixes.
	 */
	public static void storeSOAPNamespaces(OutputSequence outputSequence, int depth)
		throws TLException
	{
		outputSequence.storeNamespace(Namespaces.XS_PREFIX, Namespaces.XS_URI, depth, null, true);
		outputSequence.storeNamespace(Namespaces.XSI_PREFIX, Namespaces.XSI_URI, depth, null, true);
		outputSequence.storeNamespace(Namespaces.SOAP_ENCODING_PREFIX, Namespaces.WSDL_SOAPENC_URI, depth, null, true);
	}
}
