package com.drabenix.xquery.webservices.mime;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.encoding.EncoderFactory;
import com.drabenix.xquery.webservices.soap.SOAPContent;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.util.List;

/**
 * Creates an implementation of an Encoder that produces a MIME-based Message.
 * The specific Encoder returned depends on the first part of the multipart
 * binding.
 * 
 */
public class MultipartMIMEEncoderFactory implements EncoderFactory
{
    /**
     * Constructor.
     */
    private MultipartMIMEEncoderFactory()
    {
    }

    /**
     * Returns a SOAP-MIME Encoder if the binding dictates a SOAP body is
     * present. Otherwise, a pure MIME Encoder is returned.
     * 
     * @see com.drabenix.xquery.webservices.encoding.EncoderFactory#getEncoder(com.drabenix.xquery.QueryRuntime,
     *      com.drabenix.xquery.webservices.wsdl.MessageHeader,
     *      com.drabenix.xquery.webservices.wsdl.MessageBinding)
     */
    public Encoder getEncoder(QueryRuntime queryRuntime, MessageHeader header,
            MessageBinding binding)
    {
        assert queryRuntime != null : "MultiPartMIMEEncoder(): queryRuntime is null";
        assert header != null : "MultiPartMIMEEncoder(): header is null";
        assert binding != null : "MultiPartMIMEEncoder(): binding is null";

        List children = binding.getChildren();

        assert children != null : "MultiPartMIMEEncoder(): children is null";
        // Only the first child decides the encoder type, so a SOAP body must be the first part to
        // get the SOAP-MIME encoder.
        assert children.size() > 0 : "MultiPartMIMEEncoder(): children is empty";

        MessageBinding messageBinding = (MessageBinding) children.get(0);
        if (messageBinding instanceof SOAPContent) {
            return new SOAPMultipartMIMEEncoder(queryRuntime, header, binding);
        } else {
            // Any other first child gives a plain MIME encoder, which requires every child to be a
            // MIMEContent.
            return new MultipartMIMEEncoder(queryRuntime, header, binding);
        }
    }

    /**
     * Returns the singleton instance of the MultipartMIMEEncoderFactory.
     * 
     * @return the singleton instance of the MultipartMIMEEncoderFactory
     */
    public static final MultipartMIMEEncoderFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Private constructor plus this eager field keep a single shared factory.
     */
    private static final MultipartMIMEEncoderFactory INSTANCE = new MultipartMIMEEncoderFactory();
}
