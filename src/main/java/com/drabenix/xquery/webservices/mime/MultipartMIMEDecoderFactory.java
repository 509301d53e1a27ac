package com.drabenix.xquery.webservices.mime;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.Decoder;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

/**
 * Singleton factory class that is responsible for generating a new
 * MultipartMIMEDecoder object.
 * 
 */
public class MultipartMIMEDecoderFactory implements DecoderFactory
{
    /**
     * Returns a new MultipartMIMEDecoder object.
     * 
     * @see com.drabenix.xquery.webservices.encoding.DecoderFactory#getDecoder(com.drabenix.xquery.QueryRuntime,
     *      com.drabenix.xquery.webservices.wsdl.MessageHeader,
     *      com.drabenix.xquery.webservices.wsdl.MessageBinding)
     */
    public Decoder getDecoder(QueryRuntime queryRuntime, MessageHeader header,
            MessageBinding binding)
    {
        // Every call creates a fresh decoder; only the factory itself is shared.
        return new MultipartMIMEDecoder(queryRuntime, header, binding);
    }

    /**
     * Returns the singleton instance of the MultipartMIMEDecoderFactory.
     * 
     * @return the singleton instance of the MultipartMIMEDecoderFactory
     */
    public static final MultipartMIMEDecoderFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Private constructor for the singleton.
     */
    private MultipartMIMEDecoderFactory()
    {
    }

    /**
     * Created eagerly at class load, so getInstance needs no synchronization.
     */
    private static final MultipartMIMEDecoderFactory INSTANCE = new MultipartMIMEDecoderFactory();
}
