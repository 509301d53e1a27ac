/*
 * Adapts a SOAP operation to the WebService call sequence: begin adds the SOAPAction and
 * Content-Type text/xml headers when the operation runs over HTTP, then begin, bind, execute and
 * end are passed unchanged to the request service. That service must be set through
 * setRequestService before begin, since each forwarding method dereferences it;
 * SOAPBinding.compile sets the request and response services to one HttpWebService. A caller
 * drives a request by calling begin, binding parameters on the returned request, then execute and
 * end.
 */
package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.transport.RequestService;
import com.drabenix.xquery.webservices.transport.ResponseService;
import com.drabenix.xquery.webservices.transport.WebService;
import com.drabenix.xquery.webservices.transport.WebServiceRequest;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

import java.util.List;

public class SOAPService implements WebService
{
    /**
     * Taken from the binding's transport in SOAPBinding.compile; when false, begin sets no headers
     * at all.
     */
    private final boolean m_isOverHTTP;
    /**
     * Value of the SOAPAction header; it must be non-null whenever m_isOverHTTP is true, as begin
     * asserts.
     */
    private final CharArrayReference m_soapAction;
    /**
     * Resolved style from SOAPBinding.compile: the operation's own style when it has one,
     * otherwise the binding's.
     */
    private final boolean m_isRPC;
    private RequestService m_requestService;
    private ResponseService m_responseService;
    
    private final CharArrayReference m_name;
    
    /**
     * Shared header names and value, passed to setHeader on each begin over HTTP.
     */
    private static final CharArrayReference SOAP_ACTION = new CharString("SOAPAction");
    private static final CharArrayReference CONTENT_TYPE = new CharString("Content-Type");
    private static final CharArrayReference TEXT_XML = new CharString("text/xml");
    
    public SOAPService(CharArrayReference name, boolean isOverHTTP, CharArrayReference soapAction, boolean isRPC, MessageBinding messageBinding)
    {
        m_name = name;
        m_isOverHTTP = isOverHTTP;
        m_soapAction = soapAction;
        m_isRPC = isRPC;
    }    
    
    /*
     * This is not appropriate for SOAP, but is required by the WebService interface.
     * (non-Javadoc)
     * @see com.drabenix.xquery.webservices.transport.WebService#setOutputPartNames(java.util.List)
     */
    public void setOutputPartNames(List parts)
    {
    }
    
    /*
     * This is not appropriate for SOAP, but is required by the WebService interface.
     * (non-Javadoc)
     * @see com.drabenix.xquery.webservices.transport.WebService#setOutputSequenceList(java.util.List)
     */
    public void setOutputSequenceList(List outputSequence)
    {
    }
    
    /*
     * Each of the following methods get wrapped calls and then pass them to the real 
     * service (i.e. the Request/Response service).
     * (non-Javadoc)
     * @see com.drabenix.xquery.webservices.transport.WebService#begin(com.drabenix.xquery.QueryRuntime)
     */
    public WebServiceRequest begin(QueryRuntime queryRuntime) throws TLException
    {
        assert (m_requestService != null) : "SOAPService.begin(): request service is null";
        
        // The headers are set on the request service before its begin call, so they precede
        // creation of the request.
        if (m_isOverHTTP) {
            assert (m_soapAction != null) : "SOAPService::begin(): m_soapAction is null.";
            m_requestService.setHeader(SOAP_ACTION, m_soapAction);
            m_requestService.setHeader(CONTENT_TYPE, TEXT_XML);
        }

        return m_requestService.begin(queryRuntime);
    }
    
    /**
     * Forwards the binding for a request obtained from begin; the overload below does the same for
     * a single typed value.
     */
    public void bind(WebServiceRequest webServiceRequest, QName parameterName, InputSequence inputSequence)
        throws TLException
    {
        m_requestService.bind(webServiceRequest, parameterName, inputSequence);
    }
    
    public void bind(WebServiceRequest webServiceRequest, QName parameterName, TypedValue typedValue)
        throws TLException
    {
        m_requestService.bind(webServiceRequest, parameterName, typedValue);
    }
    
    public void execute(WebServiceRequest webServiceRequest, ResultSequence resultSequence) throws TLException
    {
        assert (m_requestService != null) : "SOAPService.begin(): request service is null";
        
        m_requestService.execute(webServiceRequest, resultSequence);
    }
    
    public void end(WebServiceRequest webServiceRequest)
    {
        m_requestService.end(webServiceRequest);
    }

    /**
     * Must be called before begin; replacing it between begin and end would send later calls to a
     * service other than the one that created the request.
     */
    public void setRequestService(RequestService requestService)
    {
        m_requestService = requestService;
    }
    
    public void setResponseService(ResponseService responseService)
    {
        m_responseService = responseService;
    }
}
