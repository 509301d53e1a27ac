package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.transport.WebServiceRequest;

/**
 * Wraps a WebServiceRequest and forwards all calls to it.
 */
public class SOAPRequest implements WebServiceRequest
{
    private WebServiceRequest m_delegate;
    
    public SOAPRequest(WebServiceRequest delegate)
    {
        m_delegate = delegate;
    }
    
    /*
     * All calls are forwarded to the delegate
     */    
    public void setHeader(CharArrayReference name, CharArrayReference value) throws TLException
    {
        m_delegate.setHeader(name, value);
    }
    
    /**
     * Gets the real underlying WebServiceRequest
     */
    public WebServiceRequest getRequest()
    {
        return m_delegate;
    }
}
