/*
 * Writes the parts of a multipart MIME message to an output stream. The constructor indexes the
 * multipart's MIMEContent children by name and creates one reusable command for typed values and
 * one for input sequences. Each encode call looks up the part's binding by name, builds a nested
 * encoder for its content type through getEncoder, re-attaches the matching command and executes
 * it; the command writes the part header, the content and two line breaks. begin writes nothing
 * and end writes the end-of-message marker, so callers encode the parts in order and then call end
 * once. Because the commands are shared, one encoder instance encodes one part at a time.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.OutputStreamWriter;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.encoding.EncoderFactory;
import com.drabenix.xquery.webservices.mime.io.MIMEIOUtils;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * Provides the functionality necessary to encode a sequence of InputSequences
 * over an output-stream as defined by the WSDL binding for that part.
 * 
 */
public class MultipartMIMEEncoder implements Encoder
{
    /**
     * Encodes a single typed value as one part, delegating the content to the part's nested
     * encoder.
     */
    protected class TypedValueCommand extends AbstractEncodeCommand
    {
        /**
         * The no-argument form leaves every field null; attach must run before execute.
         */
        protected TypedValueCommand()
        {
            super();
        }

        protected TypedValueCommand(QName name, CharArrayReference contentType,
                CharArrayReference contentId, Encoder encoder,
                MIMEContent mimeContent, TypedValue typedValue)
                throws TLException
        {
            super(name, contentType, contentId, encoder, mimeContent);
            // The base constructor has already called the five-argument attach, so only the source
            // is left to set.
            m_source = typedValue;
        }

        protected void attach(QName name, CharArrayReference contentType,
                CharArrayReference contentId, Encoder encoder,
                MIMEContent mimeContent, TypedValue typedValue)
                throws TLException
        {
            // Every field is overwritten on each attach, so a reused command keeps nothing from
            // the previous part.
            super.attach(name, contentType, contentId, encoder, mimeContent);
            m_source = typedValue;
        }

        protected void encodeContent(OutputStream stream) throws TLException
        {
            // The nested encoder gets a full begin, encode, end cycle inside the part, so each
            // part's content is complete before the framing line breaks are written.
            m_encoder.begin(stream);
            m_encoder.encode(m_name, m_source, stream);
            m_encoder.end(stream);
        }

        protected TypedValue m_source;
    }

    /**
     * Same as TypedValueCommand, but the part's content comes from an input sequence.
     */
    protected class InputSequenceCommand extends AbstractEncodeCommand
    {
        protected InputSequenceCommand()
        {
            super();
        }

        protected InputSequenceCommand(QName name, CharArrayReference contentType,
                CharArrayReference contentId, Encoder encoder,
                MIMEContent mimeContent, InputSequence inputSequence)
                throws TLException
        {
            super(name, contentType, contentId, encoder, mimeContent);
            m_source = inputSequence;
        }

        protected void attach(QName name, CharArrayReference contentType,
                CharArrayReference contentId, Encoder encoder,
                MIMEContent mimeContent, InputSequence inputSequence)
                throws TLException
        {
            super.attach(name, contentType, contentId, encoder, mimeContent);
            m_source = inputSequence;
        }

        protected void encodeContent(OutputStream stream) throws TLException
        {
            m_encoder.begin(stream);
            m_encoder.encode(m_name, m_source, stream);
            m_encoder.end(stream);
        }

        protected InputSequence m_source;
    }

    /**
     * Holds the state for one part and writes the MIME framing around the content that subclasses
     * produce in encodeContent.
     */
    protected abstract class AbstractEncodeCommand
    {
        protected AbstractEncodeCommand()
        {
            super();
        }

        protected AbstractEncodeCommand(QName name, CharArrayReference contentType,
                CharArrayReference contentId, Encoder encoder, MIMEContent mimeContent)
                throws TLException
        {
            super();
            // Routing the constructor through attach keeps the constructed and the reused paths
            // setting the same fields.
            attach(name, contentType, contentId, encoder, mimeContent);
        }

        protected void attach(QName name, CharArrayReference contentType,
                CharArrayReference contentId, Encoder encoder, MIMEContent mimeContent)
                throws TLException
        {
            m_name = name;
            m_contentType = contentType;
            m_contentId = contentId;
            m_encoder = encoder;
            m_binding = mimeContent;
        }

        /**
         * Order matters: the part header goes through the writer, and the writer is flushed before
         * encodeContent writes straight to the stream, so the header bytes cannot end up after the
         * content; the trailing line breaks are flushed the same way.
         */
        protected void execute(OutputStream stream) throws TLException
        {
            // TODO: throw an ErrorTranslator type error
            try {
                // A new writer wraps the same stream on every execute.
                Writer writer = new OutputStreamWriter(stream);
                MIMEIOUtils.writePartStart(m_contentType, m_contentId, writer);
                writer.flush();
                encodeContent(stream);
                MIMEIOUtils.writeLineBreak(writer);
                MIMEIOUtils.writeLineBreak(writer);
                writer.flush();
                stream.flush();
            } catch (IOException exception) {
                // IO failures while writing the header, breaks or flushes are wrapped as a
                // TLException.
                throw new TLException(exception);
            }
        }

        protected abstract void encodeContent(OutputStream stream) throws TLException;

        protected QName m_name;
        protected CharArrayReference m_contentType;
        protected CharArrayReference m_contentId;

        protected Encoder m_encoder;
        protected MIMEContent m_binding;
    }

    /**
     * Default constructor.
     */
    public MultipartMIMEEncoder()
    {
        super();
    }

    /**
     * Constructor.
     * 
     * @param queryRuntime
     *            the query runtime for this context
     * @param header
     *            the message header for the current message
     * @param binding
     *            the binding programmed by this encoder
     */
    public MultipartMIMEEncoder(QueryRuntime queryRuntime, MessageHeader header,
            MessageBinding binding)
    {
        assert queryRuntime != null : "MultiPartMIMEEncoder(): queryRuntime is null";
        assert header != null : "MultiPartMIMEEncoder(): header is null";
        assert binding != null : "MultiPartMIMEEncoder(): binding is null";

        m_queryRuntime = queryRuntime;
        m_header = header;
        // The binding must be a MIMEMultipart, or this cast throws ClassCastException.
        m_binding = (MIMEMultipart) binding;

        m_typedValueCommand = new TypedValueCommand();
        m_inputSequenceCommand = new InputSequenceCommand();

        m_partBindings = binding.getChildren();
        m_nameToBindingMap = new HashMap(m_partBindings.size());

        ListIterator children = m_partBindings.listIterator();
        while (children.hasNext()) {
            // Every child must be a MIMEContent; a duplicate name replaces the earlier binding in
            // the map.
            MIMEContent mimeContent = (MIMEContent) children.next();
            m_nameToBindingMap.put(mimeContent.getName(), mimeContent);
        }
    }

    /**
     * This is a no-op for mime.
     * 
     * @see com.drabenix.xquery.webservices.encoding.Encoder#begin(java.io.OutputStream)
     */
    public void begin(OutputStream stream) throws TLException
    {
        // No-Op for mime
    }

    /**
     * The implementation of encode that will be executed if the InputSequence
     * is the only argument.
     * 
     * @see com.drabenix.xquery.webservices.encoding.Encoder#encode(com.drabenix.util.xml.QName,
     *      com.drabenix.xquery.io.InputSequence, java.io.OutputStream)
     */
    public void encode(QName name, InputSequence input, OutputStream stream)
            throws TLException
    {
        assert name != null : "MultiPartMIMEEncoder::encode(): name is null";
        assert input != null : "MultiPartMIMEEncoder::encode(): inputSequence is null";
        assert stream != null : "MultiPartMIMEEncoder::encode(): outputStream is null";

        try {
            // The name must match a bound part; with assertions off, a missing name leaves
            // mimeContent null and the next line throws NullPointerException.
            MIMEContent mimeContent = (MIMEContent) m_nameToBindingMap.get(name);
            assert mimeContent != null : "MultiPartMIMEEncoder::encode(): binding is null";

            CharArrayReference contentType = mimeContent.getContentType();
            // The content id is always null on this path, so writePartStart receives no id.
            CharArrayReference contentId = null;

            Encoder encoder = getEncoder(mimeContent);
            // The shared command is re-attached instead of allocating a new one for each part.
            m_inputSequenceCommand.attach(name, contentType, contentId, encoder,
                    mimeContent, input);
            m_inputSequenceCommand.execute(stream);
        } catch (WSDLRuntimeException wsdlRuntimeException) {
            // The runtime wrapper is unwrapped so callers see the TLException it carries.
            throw wsdlRuntimeException.getOriginator();
        }
    }

    /**
     * The implementation of encode that will be executed if the TypedValue is
     * the only argument.
     * 
     * @see com.drabenix.xquery.webservices.encoding.Encoder#encode(com.drabenix.util.xml.QName,
     *      com.drabenix.xml.types.TypedValue, java.io.OutputStream)
     */
    public void encode(QName name, TypedValue value, OutputStream stream)
            throws TLException
    {
        assert name != null : "MultiPartMIMEEncoder::encode(): name is null";
        assert value != null : "MultiPartMIMEEncoder::encode(): typedValue is null";
        assert stream != null : "MultiPartMIMEEncoder::encode(): outputStream is null";

        try {
            MIMEContent mimeContent = (MIMEContent) m_nameToBindingMap.get(name);
            assert mimeContent != null : "MultiPartMIMEEncoder::encode(): binding is null";

            CharArrayReference contentType = mimeContent.getContentType();
            CharArrayReference contentId = null;

            assert mimeContent != null : "MultiPartMIMEEncoder::encode(): binding is null";

            Encoder encoder = getEncoder(mimeContent);
            m_typedValueCommand.attach(name, contentType, contentId, encoder,
                    mimeContent, value);
            m_typedValueCommand.execute(stream);
        } catch (WSDLRuntimeException wsdlRuntimeException) {
            throw wsdlRuntimeException.getOriginator();
        }
    }

    /**
     * Returns the encoder for a particular binding.
     * 
     * @param binding
     *            the binding for which we want an encoder
     * @return the encoder for the particular binding
     * @throws TLException
     *             thrown if any query errors occur
     */
    protected Encoder getEncoder(MIMEContent binding) throws TLException
    {
        // A header is built for the part from its bound content type plus the encoding
        // MIMEEncodingTranslator derives from it; for example, an unlisted type beginning with
        // "text" gets the default encoding and any other unlisted type gets binary.
        CharArrayReference contentType = binding.getContentType();
        CharArrayReference encoding = MIMEEncodingTranslator.getEncoding(contentType);

        MessageHeader header = new MessageHeader();
        header.addHeader(MIMEConstants.CONTENT_TYPE_TAG, contentType);
        header.addHeader(MIMEConstants.CONTENT_TRANSFER_ENCODING_TAG, encoding);

        // The part binding's own factory picks the nested encoder, and a new one is created on
        // every encode call.
        EncoderFactory encoderFactory = binding.getEncoderFactory();
        return encoderFactory.getEncoder(m_queryRuntime, header, binding);
    }

    /**
     * Writes the end-of-message marker of the multipart message.
     * 
     * @see com.drabenix.xquery.webservices.encoding.Encoder#end(java.io.OutputStream)
     */
    public void end(OutputStream stream) throws TLException
    {
        try {
            // Only the end-of-message marker is written here; the writer is not flushed in this
            // method.
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            MIMEIOUtils.writeMultipartEOM(writer);
        } catch (IOException exception) {
            // With assertions enabled, an IO failure here stops at once; otherwise it is wrapped
            // as a TLException.
            assert false : "MultipartMIMEEncoder::end(): IOException";
            throw new TLException(exception);
        }
    }

    /**
     * The public no-argument constructor leaves all these fields null; only the three-argument
     * constructor sets them.
     */
    protected QueryRuntime m_queryRuntime;
    protected MessageHeader m_header;
    protected MIMEMultipart m_binding;

    protected List m_partBindings;
    protected HashMap m_nameToBindingMap;

    // these commands are reused for every part encoded in this context
    protected TypedValueCommand m_typedValueCommand;
    protected InputSequenceCommand m_inputSequenceCommand;
}
