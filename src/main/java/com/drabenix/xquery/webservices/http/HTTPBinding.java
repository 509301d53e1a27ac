/*
 * Maps a WSDL HTTP verb to one of two shared binding instances and compiles an operation into an
 * HttpWebService. The verb code it passes along is chosen by reference comparisons against those
 * instances and against the HTTP GET message bindings.
 */
package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.transport.WebService;
import com.drabenix.xquery.webservices.wsdl.Binding;
import com.drabenix.xquery.webservices.wsdl.BindingExtension;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.Operation;

public class HTTPBinding implements BindingExtension {
	
	private HTTPBinding(){}
	
	/**
	 * The match ignores case, so "post" gives HTTP_POST. Any other verb gives null.
	 */
	public static HTTPBinding getHTTPBinding(String verb)
	{
		HTTPBinding binding  = null;
		if(verb.equalsIgnoreCase(GET))
		{
			binding = HTTP_GET;
		}
		else if(verb.equalsIgnoreCase(POST))
		{
			binding = HTTP_POST;
		}
		return binding;
	}

	public boolean isCompatible(QueryRuntime  runtime, CharArrayReference baseURI,Binding b,Operation o){
		return true;
	}

	public WebService compile(QueryRuntime  runtime, CharArrayReference baseURI,Binding b,Operation o)throws TLException{
		int type = determineServiceVerb(runtime,b,o);
		CharArrayReference location = null;
		// The location stays null unless the operation's extension is an HTTPOperation.
		Object binding = o.getExtension();
		if(binding instanceof HTTPOperation)
		{
			location = ((HTTPOperation)binding).getURI();
		}		
		return new HttpWebService(baseURI,location,type,o.getInput(), o.getOutput());
	}
	
	/** 0 = GET url encoded, 1 = GET url replacement, 2 = POST, -1 = unknown. */
	private final int determineServiceVerb(QueryRuntime  runtime, Binding b,Operation o) throws TLException{

		int type = -1;
		BindingExtension operationBinding = b.getBindingExtension();
		// Reference comparison works because the private constructor limits instances to HTTP_GET
		// and HTTP_POST.
		if(operationBinding == HTTP_GET)
		{
			MessageBinding mb = o.getInput();
			if(mb == HTTPGetMethod.URL_ENCODED)
			{
				type = 0;
			}
			else if(mb == HTTPGetMethod.URL_REPLACEMENT)
			{
				type = 1;
			}
			else
			{	
				// An unrecognized input binding is only logged at level 2. The method returns -1
				// instead of throwing, so compile still builds a service with that code.
				runtime.log(2,new TLException(new RuntimeException("write exception :)")));
			}
		}
		else if(operationBinding == HTTP_POST)
		{
			type = 2;
		}
		else
		{
			runtime.log(2,new TLException(new RuntimeException("write exception :)")));
		}
		return type;
	}
	
	private static final HTTPBinding HTTP_GET = new HTTPBinding();
	private static final HTTPBinding HTTP_POST = new HTTPBinding();
	
	private static final String GET ="GET";
	private static final String POST ="POST";
}
