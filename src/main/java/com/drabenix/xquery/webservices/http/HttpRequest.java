package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.Decoder;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.transport.WebServiceRequest;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class defines an HTTP Web Service request.
 */
public abstract class HttpRequest implements WebServiceRequest
{
	/**
	 * Set by doExecute from the response headers; null until a response has been read, and may
	 * stay null if the factory returns none.
	 */
	protected Decoder m_decoder;
	protected HttpURLConnection m_connection;
	protected QueryRuntime m_queryRuntime;
	/**
	 * Request headers collected by setHeader, keyed and valued by String; merged into the message
	 * header when the connection is initialized.
	 */
	protected HashMap m_headers = new HashMap();

	/**
	 * Returns the URL of this request.
	 */
	public abstract URL getURL() throws TLException;

	/**
	 * Writes the payload portion of the HTTP Web Service request.
	 */
	public abstract void writePayload(OutputStream outputStream);

	/**
	 * Returns the HTTP verb of this request: GET or POST
	 */
	public abstract String getVerb();

	/**
	 * Sets a request header parameter of this HTTP Web Service request.
	 */
	public final void setHeader(CharArrayReference name, CharArrayReference value) throws TLException
	{
		// Headers are only stored here, not applied, so the connection must already exist even
		// though it is not touched.
		assert m_connection != null : "HttpRequest::setHeader(): m_connection is null.";
		assert name != null : "HttpRequest::setHeader(): name is null.";
		assert value != null : "HttpRequest::setHeader(): value is null.";

		// A second call with the same name replaces the earlier value.
		m_headers.put(name.toString(), value.toString());
	}

	/**
	 * Gets an <code>Decoder</code>.
	 */
	public final Decoder getDecoder()
	{
		return m_decoder;
	}

	/**
	 * Begins an HTTP Web Service request.
	 * 
	 * @param queryRuntime
	 *            A <code>QueryRuntime</code>.
	 * @param messageHeader
	 *            A <code>MessageHeader</code>.
	 */
	public abstract void begin(QueryRuntime queryRuntime, MessageHeader messageHeader) throws TLException;

	/**
	 * Binds an input variable.
	 * 
	 * @param parameterName
	 *            A <code>QName</code> naming the parameter.
	 * @param inputSequence
	 *            The <code>InputSequence</code> to bind to the variable.
	 */
	public abstract void bind(QName parameterName, InputSequence inputSequence) throws TLException;

	/**
	 * Binds an input value.
	 * 
	 * @param parameterName
	 *            A <code>QName</code> naming the parameter.
	 * @param typedValue
	 *            The <code>TypedValue</code> to bind to the variable.
	 */
	public abstract void bind(QName parameterName, TypedValue typedValue) throws TLException;

	/**
	 * Executes an HTTP Web Service request.
	 * 
	 * @param resultSequence
	 *            A <code>ResultSequence</code>.
	 */
	public abstract void execute(ResultSequence resultSequence) throws TLException;

	/**
	 * Ends an HTTP Web Service request.
	 */
	public void end()
	{
	}

	/**
	 * Initializes the HTTP connection and applies the request headers to it.
	 */
	protected void initConnection(MessageHeader messageHeader)
	{
		// Must be called before the connection is opened; HttpURLConnection rejects setDoOutput
		// and setRequestProperty once connected.
		assert m_connection != null : "HttpWebService::initConnection(): m_connection is null.";

		m_connection.setDoInput(true);
		m_connection.setDoOutput(true);

		// Headers set on this request are merged into the shared message header before it is
		// applied, so they go out with the service-level headers.
		messageHeader.addHeaders(m_headers);

		// Apply all the request headers to the connection
		Iterator iter = messageHeader.iterator();
		while (iter.hasNext()) {
			Map.Entry mapEntry = (Map.Entry) iter.next();
			// Keys and values are converted with toString, so any entry type the message header
			// holds is accepted.
			m_connection.setRequestProperty(mapEntry.getKey().toString(), mapEntry.getValue().toString());
		}
	}

	/**
	 * Performs the actual execute action that is consistent for both GET and
	 * POST..
	 */
	protected void doExecute(ResultSequence resultSequence, DecoderFactory decoderFactory, MessageBinding output, MessageHeader messageHeader) throws TLException
	{
		InputStream inputStream = null;

		try {
			// Clear headers before each use
			messageHeader.clear();

			// Create decoder
			messageHeader.addHeaders(m_connection.getHeaderFields());
			// The decoder is chosen before the status check so that an error body can be decoded
			// the same way as a normal one.
			m_decoder = decoderFactory.getDecoder(m_queryRuntime, messageHeader, output);

			// Any status other than 200, including other 2xx codes, is treated as a failure.
			int returnCode = m_connection.getResponseCode();
			if (returnCode != HttpURLConnection.HTTP_OK) {
				inputStream = m_connection.getErrorStream();
				TLException webServiceException;
				// Some failures carry no error body; then the status message alone describes the
				// error.
				if (inputStream == null || m_decoder == null)
					webServiceException = generateHttpException();
				else {
					webServiceException = m_decoder.error(inputStream);
				}

				throw webServiceException;
			}

			// Only reached on HTTP 200.
			inputStream = m_connection.getInputStream();

			if (m_decoder != null) {
				// Begin decoders
				m_decoder.begin(inputStream);
				// Decode data from stream
				m_decoder.decode(inputStream, resultSequence);
				// End decoders
				m_decoder.end(inputStream);
			}
		}
		catch (IOException ioException) {
			// The original IOException is dropped; callers see only a generic stream failure.
			throw WSDLException.httpInputstreamCreationFailure();
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException ioException1) {
					// IOException which may be thrown while closing the input
					// stream
					assert false;
				}
			}
			// Cleared again so response headers do not leak into the next request that shares this
			// header.
			messageHeader.clear();
		}
	}

	/**
	 * Generates an exception describing a HTTP error.
	 */
	protected TLException generateHttpException() throws IOException
	{
		assert m_connection != null : "HttpRequest:generateHttpException(): m_connection is null.";

		// The reason phrase may be null if the server sent none.
		return WSDLException.httpError(m_connection.getResponseMessage());
	}
}
