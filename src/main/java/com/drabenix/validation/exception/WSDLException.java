package com.drabenix.validation.exception;

import com.drabenix.error.TLException;

/**
 * The errors of the web-service layer (WSDL bindings, HTTP, MIME and DIME
 * transport). Each factory gives its message code and message.
 */
public class WSDLException extends TLException
{
    /**
     * Shared empty argument list.
     */
    private static final Object[] NO_ARGUMENTS = new Object[0];

    /**
     * Constructs a web-service exception.
     *
     * @param code the message code
     * @param messageFormat the message, with {n} argument holes
     * @param args the message arguments
     */
    protected WSDLException(String code, String messageFormat, Object[] args)
    {
        // Protected, so subclasses can add their own codes. The codes here run from xq-wsdl-00000
        // to xq-wsdl-00016 in declaration order, and a new factory takes the next free one.
        super(code, messageFormat, args);
    }

    /**
     * A DIME record carries an unsupported version.
     */
    public static final WSDLException dimeVersionNotSupported(int version)
    {
        // The version is boxed because the arguments are an Object array. It appears in the
        // message as that number.
        return new WSDLException("xq-wsdl-00000",
            "DIME version {0} is not supported.", new Object[] { new Integer(version) });
    }

    /**
     * An HTTP request failed.
     */
    public static final WSDLException httpError(String message)
    {
        // The caller's text is inserted as given, between the prefix and the closing period.
        return new WSDLException("xq-wsdl-00001", "HTTP error: {0}.", new Object[] { message });
    }

    /**
     * HTTP GET cannot carry binary content.
     */
    public static final WSDLException httpGetRequestBinaryNotSupported()
    {
        // Factories without message arguments all pass the one shared NO_ARGUMENTS array instead
        // of allocating one each time.
        return new WSDLException("xq-wsdl-00002",
            "Binary content is not supported in an HTTP GET request.", NO_ARGUMENTS);
    }

    /**
     * The HTTP input stream could not be created.
     */
    public static final WSDLException httpInputstreamCreationFailure()
    {
        return new WSDLException("xq-wsdl-00003",
            "The HTTP input stream could not be created.", NO_ARGUMENTS);
    }

    /**
     * An HTTP connection could not be opened.
     */
    public static final WSDLException httpOpenConnectionFailure(String address)
    {
        return new WSDLException("xq-wsdl-00004",
            "The HTTP connection to {0} could not be opened.", new Object[] { address });
    }

    /**
     * A URL replacement part occurs twice.
     */
    public static final WSDLException httpReplacementPartDuplicate(String part)
    {
        return new WSDLException("xq-wsdl-00005",
            "The URL replacement part {0} occurs more than once.", new Object[] { part });
    }

    /**
     * A URL replacement part is malformed.
     */
    public static final WSDLException httpReplacementPartMalformed(String part)
    {
        return new WSDLException("xq-wsdl-00006",
            "The URL replacement part {0} is malformed.", new Object[] { part });
    }

    /**
     * A service URL is malformed.
     */
    public static final WSDLException httpUrlMalformed(String url)
    {
        return new WSDLException("xq-wsdl-00007", "The URL {0} is malformed.", new Object[] { url });
    }

    /**
     * A multipart MIME message lacks a part boundary.
     */
    public static final WSDLException multipartMimeDecodingMissingPartBoundary()
    {
        return new WSDLException("xq-wsdl-00008",
            "A multipart MIME message lacks its part boundary.", NO_ARGUMENTS);
    }

    /**
     * A multipart MIME message could not be read.
     */
    public static final WSDLException multipartMimeDecodingReadError()
    {
        return new WSDLException("xq-wsdl-00009",
            "A multipart MIME message could not be read.", NO_ARGUMENTS);
    }

    /**
     * MIME part headers could not be parsed.
     */
    public static final WSDLException multipartMimeHeaderParseError()
    {
        return new WSDLException("xq-wsdl-00010",
            "The headers of a MIME part could not be parsed.", NO_ARGUMENTS);
    }

    /**
     * A MIME part could not be stored as a result.
     */
    public static final WSDLException multipartMimeResultStoringError()
    {
        return new WSDLException("xq-wsdl-00011",
            "A MIME part could not be stored in the result.", NO_ARGUMENTS);
    }

    /**
     * A DIME reserved field is not zero.
     */
    public static final WSDLException reservedFieldNotZero()
    {
        // Raised for any non-zero value in a reserved field; the value itself is not reported.
        return new WSDLException("xq-wsdl-00012",
            "A reserved DIME field is not zero.", NO_ARGUMENTS);
    }

    /**
     * The SOAP encoding style is unknown.
     */
    public static final WSDLException soapEncodingUnknown()
    {
        return new WSDLException("xq-wsdl-00013", "The SOAP encoding style is unknown.", NO_ARGUMENTS);
    }

    /**
     * The SOAP transport is unknown.
     */
    public static final WSDLException soapTransportUnknown(String transport)
    {
        return new WSDLException("xq-wsdl-00014",
            "The SOAP transport {0} is unknown.", new Object[] { transport });
    }

    /**
     * A character cannot be form-encoded.
     */
    public static final WSDLException unsupportedFormCharacter()
    {
        return new WSDLException("xq-wsdl-00015",
            "A character cannot be form-URL-encoded.", NO_ARGUMENTS);
    }

    /**
     * Two operations of the imported services map to functions with the same
     * name and arity.
     */
    public static final WSDLException wsdlFunctionOverloaded(String signature, String port,
        String otherSignature, String otherPort)
    {
        // The four arguments go in pairs: {0} and {1} name one operation and its port, {2} and {3}
        // the clashing one. Callers must keep this order.
        return new WSDLException("xq-wsdl-00016",
            "The operation {0} of port {1} clashes with the operation {2} of port {3}.",
            new Object[] { signature, port, otherSignature, otherPort });
    }
}
