package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;

/**
 * The errors of SOAP messages: faults returned by a service, malformed envelopes, attachments
 * and SOAP-encoded arrays.
 */
public class SOAPException extends TLException
{
	/**
	 * Constructs a SOAP exception.
	 *
	 * @param code the message code
	 * @param messageFormat the message, with {n} argument holes
	 * @param args the message arguments
	 */
	protected SOAPException(String code, String messageFormat, Object[] args)
	{
		super(code, messageFormat, args);
	}

	/**
	 * A part of the SOAP envelope is missing or malformed.
	 */
	public static final SOAPException invalidEnvelopeConstruct(String construct, String detail)
	{
		// Each factory has its own fixed code. {n} in the format takes the n-th element of args.
		return new SOAPException("xq-soap-00000",
			"Invalid SOAP envelope construct {0}: {1}", new Object[] { construct, detail });
	}

	/**
	 * An attachment of a multipart message cannot be found or read.
	 */
	public static final SOAPException mimeAttachmentFailure(String id)
	{
		return new SOAPException("xq-soap-00001",
			"The MIME attachment {0} cannot be read.", new Object[] { id });
	}

	/**
	 * A soapenc:arrayType value cannot be parsed.
	 */
	public static final SOAPException soapArrayTypeInvalid(String message, int offset)
	{
		// The offset is the second argument but appears first in the text.
		return new SOAPException("xq-soap-00002",
			"Invalid SOAP array type at offset {1}: {0}", new Object[] { message, new Integer(offset) });
	}

	/**
	 * The items of a SOAP-encoded array do not match its arrayType.
	 */
	public static final SOAPException soapArrayTypeMismatch(String name)
	{
		return new SOAPException("xq-soap-00003",
			"The SOAP array {0} does not match its array type.", new Object[] { name });
	}

	/**
	 * The service answered with a SOAP fault.
	 */
	public static final SOAPException soapFault(String code, String faultString)
	{
		return new SOAPException("xq-soap-00004",
			"SOAP fault {0}: {1}", new Object[] { code, faultString });
	}
}
