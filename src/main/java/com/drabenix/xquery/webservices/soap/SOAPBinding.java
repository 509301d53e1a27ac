package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.webservices.http.HttpWebService;
import com.drabenix.xquery.webservices.transport.WebService;
import com.drabenix.xquery.webservices.wsdl.Binding;
import com.drabenix.xquery.webservices.wsdl.BindingExtension;
import com.drabenix.xquery.webservices.wsdl.Operation;

public class SOAPBinding implements BindingExtension
{
    /**
     * The binding-wide style; an operation's own style takes precedence when it is non-null.
     */
    private Boolean m_isRPC = Boolean.FALSE; // style attribute
    private String m_transport;

    /**
     * Constructs a SOAPBinding object.
     */
    public SOAPBinding() 
    {
    }
    
    /**
     * Constructs a SOAPBinding object.
     * @param transport transport to be used by the binding
     * @throws TLException if the protocol is invalid or an error occurs
     */
    public SOAPBinding(String transport) throws TLException 
    {
        // Any transport URI other than SOAP.HTTP_TRANSPORT is rejected, so m_transport is never
        // left holding an unsupported value.
        if (isValidTransport(transport))
        {
            m_transport = transport;
        }
        else
        {
            throw WSDLException.soapTransportUnknown(transport);
        }
    }
    
    /**
     * Constructs a SOAPBinding object.
     * @param isRPC style of the binding
     * @param transport transport to be used by the binding
     * @throws com.drabenix.error.TLException if an error occurs
     */
    public SOAPBinding(Boolean isRPC, String transport) throws TLException 
    {
        // isRPC is stored as given, so a null here makes compile throw when an operation has no
        // style of its own.
        m_isRPC = isRPC;
        if (isValidTransport(transport))
        {
            m_transport = transport;
        }
        else
        {
            throw WSDLException.soapTransportUnknown(transport);
        }
    }
    
    /**
     * @return isRPC the style of the binding, one of RPC or document
     */
    public Boolean isRPC()
    {
        return m_isRPC;
    }
    
    /**
     * @param isRPC style of the binding
     */
    public void setRPC(Boolean isRPC)
    {
        m_isRPC = isRPC;
    }
    
    /**
     * @return transport to be used by the binding
     */
    public String getTransport()
    {
        return m_transport;
    }
    
    /**
     * @param transport
     *            transport to be used by the binding
     * @throws TLException
     *             thrown on error
     */
    public void setTransport(String transport) throws TLException
    {
        if (isValidTransport(transport))
        {
            m_transport = transport;
        }
        else
        {
            throw WSDLException.soapTransportUnknown(transport);
        }
    }

    private boolean isValidTransport(String transport)
    {
        // only HTTP is supported
        return SOAP.HTTP_TRANSPORT.equals(transport);
    }

    public boolean isCompatible(QueryRuntime queryRuntime, CharArrayReference baseAddress, Binding binding, Operation operation)
    {
        return true;
    }

    public WebService compile(QueryRuntime queryRuntime, CharArrayReference baseAddress, Binding binding, Operation operation) throws TLException
    {
        SOAPOperation soapOperation = (SOAPOperation) operation.getExtension(); 
        // Because every constructor and setter validates the transport, this is true unless the
        // no-argument constructor was used without setTransport, in which case m_transport is null
        // and this line throws.
        boolean useHTTP = (m_transport.equals(SOAP.HTTP_TRANSPORT));
        
        Boolean isRPCobj = soapOperation.isRPC();
        // The operation style overrides the binding style; for example, an operation null and a
        // binding TRUE gives RPC.
        boolean isRPC = ((isRPCobj != null ? isRPCobj : m_isRPC).equals(Boolean.TRUE));
        SOAPService soapService = new SOAPService(operation.getName(), useHTTP, soapOperation.getAction(), isRPC, operation.getInput());
        
        if (useHTTP)
        {
            // One HTTP service serves both the request and the response side.
            HttpWebService httpWebService = new HttpWebService(baseAddress, CharArrayReference.NULL_REFERENCE, 2, operation.getInput(), operation.getOutput());
            soapService.setRequestService(httpWebService);
            soapService.setResponseService(httpWebService);
        }
        else
        {
            StaticContext.getInstance().log(4, "SOAP has no transport.  Only HTTP is supported.");
        }
        
        return soapService;
    }
}
