/*
 * Decodes a multipart MIME byte stream into a result sequence. The constructor indexes the WSDL
 * message's part types by name. decode gives the Content-Type header, the part bindings and the
 * stream to a deserializer, then for each attachment finds the sequence type by its binding's name
 * and streams the content into the result through one reused node streamer. begin and end do
 * nothing, so all work happens in decode. Read failures become a WSDL decoding error, and wrapped
 * runtime errors are rethrown as the exception they carry.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.AbstractDecoder;
import com.drabenix.xquery.webservices.mime.io.AttachmentPart;
import com.drabenix.xquery.webservices.mime.io.MIMENodeStreamer;
import com.drabenix.xquery.webservices.mime.io.MultiPartMIMEDeserializer;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the ResultSequence decoder that is able to translate a
 * byte-stream to a result sequence. This implementation will be used when the
 * WSDL binding is encoded as <mime:multipart>.
 *         
 */
public class MultipartMIMEDecoder extends AbstractDecoder
{
    public MultipartMIMEDecoder(QueryRuntime queryRuntime, MessageHeader header,
            MessageBinding binding)
    {
        assert queryRuntime != null : "MultipartMIMEDecoder(): queryRuntime is null";
        assert header != null : "MultipartMIMEEncoder(): header is null";
        assert binding != null : "MultipartMIMEEncoder(): binding is null";

        m_queryRuntime = queryRuntime;
        m_header = header;
        m_binding = binding;
        // The binding's children are kept so each decode call can give them to the deserializer as
        // the expected parts.
        m_partBindings = m_binding.getChildren();

        // The map is sized from the part bindings but filled from the message's parts; a HashMap
        // grows if there are more.
        m_nameToSequenceTypeMap = new HashMap(m_partBindings.size());

        List parameterizations = m_binding.getMessage().getParts();
        Iterator parameterization = parameterizations.iterator();

        while (parameterization.hasNext()) {
            NamedSequenceType sequenceType = (NamedSequenceType) parameterization
                    .next();
            // If two message parts share a name, the later one replaces the earlier in the map.
            m_nameToSequenceTypeMap.put(sequenceType.getName(), sequenceType);
        }
    }

    /**
     * This is a no-op for mime.
     * 
     * @see com.drabenix.xquery.webservices.encoding.Decoder#begin(java.io.InputStream)
     */
    public void begin(InputStream stream) throws TLException
    {
        // this is a no-op for mime
    }

    /**
     * Decodes the parts of an incoming multipart stream into the result
     * sequence.
     * 
     * @see com.drabenix.xquery.webservices.encoding.Decoder#decode(java.io.InputStream,
     *         com.drabenix.xquery.webservices.ResultSequence)
     */
    public void decode(InputStream stream, ResultSequence result)
            throws TLException
    {
        try {
            MultiPartMIMEDeserializer deserializer = new MultiPartMIMEDeserializer();
            // The message-level Content-Type header, not a per-part one, is what the deserializer
            // receives along with the stream.
            CharArrayReference contentTypeHeader = m_header
                    .getHeader(MIMEConstants.CONTENT_TYPE_TAG);
            deserializer.deserialize(contentTypeHeader, m_partBindings, stream);

            Collection parts = deserializer.getAttachments();
            Iterator partsIterator = parts.iterator();

            MIMENodeStreamer nodeStreamer = new MIMENodeStreamer();

            while (partsIterator.hasNext()) {
                AttachmentPart part = (AttachmentPart) partsIterator.next();
                // Every binding attached to a deserialized part must be a MIMEContent, or this
                // cast throws ClassCastException.
                MIMEContent binding = (MIMEContent) part.getBinding();
                CharString contentType = part.getContentBaseType();
                InputStream attachment = part.getContent();

                // The part binding's name is the key into the map built in the constructor; a name
                // with no matching message part yields null here, which is passed on to attach.
                NamedSequenceType sequenceType = (NamedSequenceType) m_nameToSequenceTypeMap
                        .get(binding.getName());
                // The single streamer runs attach, store and release once per part, so each part
                // is released before the next is attached and no content is held across
                // iterations.
                nodeStreamer.attach(sequenceType, contentType, attachment, 0);

                // process data directly to the result set
                nodeStreamer.store(0, result, 0);

                // release the attachment
                nodeStreamer.release();
            }

            // The deserializer is released only after every attachment has been stored in the
            // result.
            deserializer.release();
        } catch (IOException ioException) {

            // Any IOException while reading the stream is replaced by the WSDL multipart decoding
            // read error.
            throw WSDLException.multipartMimeDecodingReadError();
        } catch (WSDLRuntimeException wsdlRuntimeException) {
            // The runtime wrapper is unwrapped so callers see the TLException it carries.
            throw wsdlRuntimeException.getOriginator();
        }
    }

    /**
     * This is a no-op for mime.
     * 
     * @see com.drabenix.xquery.webservices.encoding.Decoder#end(java.io.InputStream)
     */
    public void end(InputStream stream) throws TLException
    {
        // No-Op for mime
    }

    protected final QueryRuntime m_queryRuntime;
    protected final MessageHeader m_header;
    protected final MessageBinding m_binding;

    protected final List m_partBindings;
    protected final HashMap m_nameToSequenceTypeMap;
}
