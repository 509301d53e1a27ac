package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.encoding.EncoderFactory;
import com.drabenix.xquery.webservices.transport.RequestService;
import com.drabenix.xquery.webservices.transport.ResponseService;
import com.drabenix.xquery.webservices.transport.WebService;
import com.drabenix.xquery.webservices.transport.WebServiceRequest;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.util.List;

/**
 * This class defines an HTTP Web Service. The Web Service can be accessed
 * through an HTTP GET or POST request.
 */
public class HttpWebService implements WebService, RequestService, ResponseService
{
	/**
	 * Values of m_verb; both GET variants build an HttpGetRequest and differ only in the flag
	 * passed to it.
	 */
	public static final int HTTP_GET_URL_ENCODE = 0;
	public static final int HTTP_GET_URL_REPLACE = 1;
	public static final int HTTP_POST = 2;

	protected MessageBinding m_input;
	protected MessageBinding m_output;

	protected EncoderFactory m_encoderFactory;
	protected DecoderFactory m_decoderFactory;

	protected CharArrayReference m_baseAddress;
	protected CharArrayReference m_location;
	protected int m_verb;

	/**
	 * One header set shared by all requests from this service; doExecute clears it before and
	 * after each response, so requests through one instance must not overlap.
	 */
	protected final MessageHeader m_messageHeader;

	protected List m_outputPartNames;
	protected List m_outputSequenceList;

	public HttpWebService(CharArrayReference baseAddress, CharArrayReference location, int verb, MessageBinding input, MessageBinding output)
	{
		m_baseAddress = baseAddress;
		m_location = location;
		m_verb = verb;

		m_input = input;
		m_output = output;

		// Factories are taken from the bindings once here; the setters can replace them later, and
		// changes affect only requests begun afterwards.
		m_encoderFactory = input.getEncoderFactory();
		m_decoderFactory = output.getDecoderFactory();

		m_messageHeader = new MessageHeader();
	}

	/**
	 * Sets the <code>EncoderFactory</code> of this <code>HttpWebService</code>.
	 */
	public void setEncoderFactory(EncoderFactory encoderFactory)
	{
		m_encoderFactory = encoderFactory;
	}

	/**
	 * Sets a request header parameter applied to HTTP connections.
	 * 
	 * @param key
	 *            A request header Key
	 * @param value
	 *            A request header Value
	 */
	public void setHeader(CharArrayReference key, CharArrayReference value) throws TLException
	{
		// Unlike HttpRequest.setHeader this applies to every later request of the service.
		m_messageHeader.addHeader(key, value);
	}

	/**
	 * Sets the <code>DecoderFactory</code> of this <code>HttpWebService</code>.
	 */
	public void setDecoderFactory(DecoderFactory decoderFactory)
	{
		m_decoderFactory = decoderFactory;
	}

	/**
	 * Begins an HTTP Web Service request.
	 * 
	 * @param queryRuntime
	 *            A <code>QueryRuntime</code>.
	 */
	public WebServiceRequest begin(QueryRuntime queryRuntime) throws TLException
	{
		HttpRequest httpRequest = null;

		// Any verb outside the three constants fails here, not in the constructor.
		switch (m_verb) {
		case HTTP_GET_URL_ENCODE:
		case HTTP_GET_URL_REPLACE:
			// true selects URL encoding, false URL replacement.
			httpRequest = new HttpGetRequest(queryRuntime, m_baseAddress, m_location, (m_verb == HTTP_GET_URL_ENCODE));
			break;

		case HTTP_POST:
			// Only POST needs an encoder; GET carries its parameters in the URL.
			Encoder encoder = m_encoderFactory.getEncoder(queryRuntime, m_messageHeader, m_input);
			httpRequest = new HttpPostRequest(queryRuntime, m_baseAddress, m_location, encoder);
			break;

		default:
			throw new UnsupportedOperationException();
		}

		// begin runs after construction so the request can apply the shared headers.
		httpRequest.begin(queryRuntime, m_messageHeader);
		return httpRequest;
	}

	/**
	 * Binds an input variable.
	 * 
	 * @param webServiceRequest
	 *            A <code>WebServiceRequest</code>.
	 * @param parameterName
	 *            A <code>QName</code> naming the parameter.
	 * @param inputSequence
	 *            The <code>InputSequence</code> to bind to the variable.
	 */
	public void bind(WebServiceRequest webServiceRequest, QName parameterName, InputSequence inputSequence) throws TLException
	{
		// Requests must come from this class's begin; any other WebServiceRequest fails the cast.
		assert webServiceRequest != null : "HttpWebService::bind(): webServiceRequest is null.";
		((HttpRequest) webServiceRequest).bind(parameterName, inputSequence);
	}

	/**
	 * Binds an input value.
	 * 
	 * @param webServiceRequest
	 *            A <code>WebServiceRequest</code>.
	 * @param parameterName
	 *            A <code>QName</code> naming the parameter.
	 * @param typedValue
	 *            The <code>TypedValue</code> to bind to the variable.
	 */
	public void bind(WebServiceRequest webServiceRequest, QName parameterName, TypedValue typedValue) throws TLException
	{
		assert webServiceRequest != null : "HttpWebService::bind(): webServiceRequest is null.";
		((HttpRequest) webServiceRequest).bind(parameterName, typedValue);
	}

	/**
	 * Executes an HTTP Web Service request.
	 * 
	 * @param webServiceRequest
	 *            A <code>WebServiceRequest</code>.
	 * @param resultSequence
	 *            A <code>ResultSequence</code>.
	 */
	public void execute(WebServiceRequest webServiceRequest, ResultSequence resultSequence) throws TLException
	{
		assert webServiceRequest != null : "HttpWebService::execute(): webServiceRequest is null.";
		assert resultSequence != null : "HttpWebService::execute(): resultSequence is null.";

		// Flush input data
		((HttpRequest) webServiceRequest).execute(resultSequence);
		// Get data from stream and decode it to XML format
		((HttpRequest) webServiceRequest).doExecute(resultSequence, m_decoderFactory, m_output, m_messageHeader);
	}

	/**
	 * Ends an HTTP Web Service request.
	 * 
	 * @param webServiceRequest
	 *            A <code>WebServiceRequest</code>.
	 */
	public void end(WebServiceRequest webServiceRequest)
	{
		((HttpRequest) webServiceRequest).end();
	}
}
