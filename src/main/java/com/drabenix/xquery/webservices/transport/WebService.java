package com.drabenix.xquery.webservices.transport;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.ResultSequence;

/**
 * Provides access to a web service. 
 */
public interface WebService {

    /**
     * Begins a new web service call.  
     * 	@return Returns a web service request object.
     */
    public WebServiceRequest		begin(
        QueryRuntime                queryRuntime
            ) throws TLException; 

    /**
     * Binds the specified sequence to the specified web service parameter.
     *	@param wsRequest		the web service call request.
     *	@param wsParam			the web service parameter name.
     *	@param inseq			the sequence to be bound.
     */
    public void bind(
        WebServiceRequest           wsRequest, 
        QName						wsParam, 
        InputSequence				inseq
            ) throws TLException;  

    /**
     * Binds the specified value to the specified web service parameter.
     *	@param wsRequest		the web service call request.
     *	@param wsParam			the web service parameter name.
     *	@param value			the value to be bound.
     */
    public void bind(
        WebServiceRequest           wsRequest, 
        QName						wsParam, 
        TypedValue					value
            ) throws TLException;
	
    /**
     * Executes a web service call represented by the specified request.
     * 	@param wsRequest		the web service call request.
     * 	@param result			the sequence of results.
     */
    public void execute(
        WebServiceRequest   	    wsRequest, 
        ResultSequence              result
            ) throws TLException; 

    /**
     * End a web service request by cleaning up any resources 
	 *		associated with the request. 
	 *	Note: this method should not throw exceptions on failure.
     */
    public void end(
        WebServiceRequest           wsRequest
            );
}
