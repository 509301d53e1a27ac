/*
 * Writes a SOAP message as a Multipart/Related MIME body: the first child of the multipart binding
 * is the SOAP part, and every other child is an attachment with its own generated Content-ID. The
 * constructor builds the name-to-binding and name-to-Content-ID maps and adds the top-level
 * Content-Type header. begin() hands the id map to the SOAP encoder and starts it. Each encode()
 * call passes the part to the SOAP encoder and, for parts with a MIME binding, also queues a
 * command holding the value. end() then writes the SOAP part, runs the queued commands in call
 * order and closes the multipart.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.io.OutputStreamWriter;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.encoding.SOAPMimePartEncoder;
import com.drabenix.xquery.webservices.encoding.URLEncodingBuffer;
import com.drabenix.xquery.webservices.mime.io.MIMEIOUtils;
import com.drabenix.xquery.webservices.soap.SOAPContent;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class SOAPMultipartMIMEEncoder extends MultipartMIMEEncoder
{
    /**
     * Encoder for the first child binding; it receives every encoded part and finishes its output
     * inside the root part during end().
     */
    protected final SOAPMimePartEncoder m_soapEncoder;
    protected final SOAPContent m_soapBinding;
    /**
     * Content-ID of the SOAP part, also used as the start parameter of the top-level Content-Type
     * header.
     */
    protected CharArrayReference m_soapContentId;
    /**
     * Maps each attachment part QName, plus SOAP_PART_NAME, to its generated Content-ID; handed to
     * the SOAP encoder in begin().
     */
    protected final HashMap m_contentIdMap = new HashMap();
    /**
     * Deferred attachment writes, kept in the order encode() was called and replayed by end().
     */
    protected final List m_commandList = new ArrayList();
    
    /**
     * Fixed key, with no namespace, under which the SOAP binding and its Content-ID are stored in
     * both maps.
     */
    protected static final QName SOAP_PART_NAME = new QName(null, new CharString( "soap"));

    protected static CharArrayReference generateContentId(QName part)
    {
        CharArrayReference clarkForm = part.getClarkForm();
        URLEncodingBuffer buffer = new URLEncodingBuffer();
        buffer.append(clarkForm);
        buffer.append("@mime.example");
        return new CharString(buffer.toString());
        
    }

    public SOAPMultipartMIMEEncoder(QueryRuntime queryRuntime,
                                    MessageHeader header,
                                    MessageBinding binding)
    {
        assert queryRuntime != null     :
            "SOAPMultiPartMIMEEncoder(): queryRuntime is null";
        assert header != null     :
            "SOAPMultiPartMIMEEncoder(): header is null";
        assert binding != null     :
            "SOAPMultiPartMIMEEncoder(): binding is null";
        
        m_queryRuntime = queryRuntime;
        m_header = header;
        // The cast requires the binding to be a MIMEMultipart; any other binding type fails here
        // with a ClassCastException.
        m_binding = (MIMEMultipart) binding;
        
        m_partBindings = binding.getChildren();
        assert m_partBindings.size() > 0 :
            "SOAPMultiPartMIMEEncoder(): parts bindings are empty";
        
        // The first child must be the SOAP content binding; its encoder is created with no message
        // part.
        m_soapBinding =(SOAPContent) m_partBindings.get(0);
        m_soapEncoder = (SOAPMimePartEncoder) m_soapBinding.getEncoderFactory().
            getEncoder(m_queryRuntime, null /*message-part*/, m_soapBinding);
        
        m_partBindings = binding.getChildren();
        m_nameToBindingMap = new HashMap(m_partBindings.size());
        
        ListIterator it = m_partBindings.listIterator();
        it.next();  // skip soap content.
      
        // The SOAP binding is keyed by the fixed SOAP_PART_NAME, not by any message part name.
        m_nameToBindingMap.put(SOAP_PART_NAME, m_soapBinding);
        m_soapContentId = generateContentId(SOAP_PART_NAME);
        m_contentIdMap.put(SOAP_PART_NAME, m_soapContentId);
        
        while(it.hasNext()){
            MIMEContent binding1 = (MIMEContent)it.next();
            QName name = binding1.getName();
            // A later child with the same name replaces the earlier entry in both maps.
            m_nameToBindingMap.put(name, binding1);
            CharArrayReference contentId = generateContentId(name);
            m_contentIdMap.put(name, contentId);
        }

        // add the Multipart/Related value to the parent header; here, because the request applies
        // the header to its connection before begin() is called.
        StringBuffer contentTypeValue = new StringBuffer();
        // The header value has the form Multipart/Related; boundary=B; type="text/xml";
        // start="<id>", where B is the shared part boundary and id is m_soapContentId.
        contentTypeValue.append("Multipart/Related; ");
        contentTypeValue.append("boundary=");
        contentTypeValue.append((Object) MIMEConstants.PART_BOUNDARY_STRING);
        contentTypeValue.append("; ");
        contentTypeValue.append("type=\"text/xml\"; ");
        contentTypeValue.append("start=\"<");
        contentTypeValue.append((Object) m_soapContentId);
        contentTypeValue.append(">\"");
        CharArrayReference  value =  new CharString(contentTypeValue.toString());
        m_header.addHeader(MIMEConstants.CONTENT_TYPE_TAG, value);
    }
   

    public void begin(OutputStream  outputStream) throws TLException
    {
        // Call after the constructor and before any encode(); the SOAP encoder receives the
        // Content-ID map before it starts.
        m_soapEncoder.setAttachmentMap(m_contentIdMap);
        m_soapEncoder.begin(outputStream);
    }

    public void encode(QName part, InputSequence sequence, OutputStream out) 
        throws TLException
    {
        assert part != null : "SOAPMultiPartMIMEEncoder::encode(): name is null";
        assert sequence != null : "SOAPMultiPartMIMEEncoder::encode(): inputSequence is null";
        assert out != null : "SOAPMultiPartMIMEEncoder::encode(): outputStream is null";
        
        try {
            
            // A part of the SOAP body has no binding here and goes to the SOAP encoder.
            MIMEContent binding = (MIMEContent)m_nameToBindingMap.get(part);
            Encoder enc = getEncoder(binding);
            
            // The SOAP encoder is called for every part, attachment or not; the attachment content
            // itself is written only in end().
            m_soapEncoder.encode(part, sequence, out);
            
            // non-SOAP parts are written later, in end()
            if (enc != m_soapEncoder){
                CharArrayReference contentType = binding.getContentType();
                CharArrayReference contentId = (CharArrayReference)m_contentIdMap.get(part);
                InputSequenceCommand command =
                    new InputSequenceCommand(part, contentType, contentId, enc, binding, sequence);         
                m_commandList.add(command);
            }
        } catch (WSDLRuntimeException e){
            // A WSDLRuntimeException is unwrapped, and the exception it carries is rethrown.
            throw(e.getOriginator()); 
        }                      
    }
    
    public void encode(QName part, TypedValue value, OutputStream out) throws TLException
    {
        assert part != null : "SOAPMultiPartMIMEEncoder::encode(): name is null";
        assert value != null : "SOAPMultiPartMIMEEncoder::encode(): typedValue is null";
        assert out != null : "SOAPMultiPartMIMEEncoder::encode(): outputStream is null";
        
        try {
            
            // A part of the SOAP body has no binding here and goes to the SOAP encoder.
            MIMEContent binding = (MIMEContent)m_nameToBindingMap.get(part);
            Encoder enc = getEncoder(binding);
            
            m_soapEncoder.encode(part, value, out);
            // Same deferral as the sequence overload, storing the typed value in a
            // TypedValueCommand instead.
            if (enc != m_soapEncoder){
                CharArrayReference contentType = binding.getContentType();
                CharArrayReference contentId = (CharArrayReference)m_contentIdMap.get(part);
                
                TypedValueCommand command =
                    new TypedValueCommand(part, contentType, contentId, enc, binding, value);      
                          
                m_commandList.add(command);
            }
        } catch (WSDLRuntimeException e){
            throw(e.getOriginator()); 
        }            
    }


    public void end(OutputStream outputStream) throws TLException
    {    
        
        try{
            // The writer wraps the same stream that the SOAP encoder and the commands write to
            // directly, so it is flushed before each hand-off to keep the bytes in order.
            OutputStreamWriter out = new OutputStreamWriter(outputStream);
            // write out soap part
            MIMEIOUtils.writePartStart(MIMEConstants.TEXT_XML,
                                       m_soapContentId,
                                       out);
            out.flush();
            // Lets the SOAP encoder finish its output on the raw stream, after the part header
            // written above.
            m_soapEncoder.end(outputStream);
            // Two line breaks end the SOAP part before the first attachment.
            MIMEIOUtils.writeLineBreak(out);
            MIMEIOUtils.writeLineBreak(out);
            out.flush();
            outputStream.flush();
            
            
            // process non SOAP entities
            
            for (ListIterator i =  m_commandList.listIterator(); i.hasNext();){
                // Each command writes one attachment part to the raw stream, in the order its
                // encode() call came.
                AbstractEncodeCommand command = (AbstractEncodeCommand)i.next();
                command.execute(outputStream);
            }                               
            // The closing boundary goes through the writer after all parts.
            MIMEIOUtils.writeMultipartEOM(out);
            
        }catch (IOException e){
             assert false : "MultipartMIMEEncoder::end(): IOException";
             throw new TLException(e);
        }
    }
    
    /**
     * A null binding means the part belongs to the SOAP body, so the SOAP encoder is returned;
     * otherwise the superclass picks an encoder for the MIME binding.
     */
    protected Encoder getEncoder(MIMEContent binding) throws TLException
    {
        Encoder rv = null;
        if (binding != null){
            rv = super.getEncoder(binding);
        } else{
            rv = m_soapEncoder;
        }
        return(rv);
    }
   
}
