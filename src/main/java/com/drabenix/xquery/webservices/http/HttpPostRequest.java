package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sends parameters in the body of a POST; the encoder writes each bound parameter straight to the
 * connection's output stream.
 */
public class HttpPostRequest extends HttpRequest {

	/** The HTTP Verb for this connection. */
	private static final String VERB = "POST";
	
	/** The base URI. */
	private CharArrayReference m_baseAddress;
	
	/** The Location URI. */
	private CharArrayReference m_location;
	
	/** The encoder for the message parameters. */
	private Encoder m_encoder;
	
	/** The output stream which sends the header information 
	 * and the actual message. */
	private OutputStream m_outputStream;

	/** Construct an HttpPostRequest. */
	public HttpPostRequest(QueryRuntime runtime,
						   CharArrayReference baseAddress,
						   CharArrayReference location,
						   Encoder encoder) { 

	assert(runtime != null) :
	  "HttpPostRequest::HttpPostRequest(): queryRuntime is null.";
	assert(baseAddress != null) :
	  "HttpPostRequest::HttpPostRequest(): baseAddress is null.";
	assert(location != null) :
	  "HttpPostRequest::HttpPostRequest(): location is null.";
	assert(encoder != null) :
	  "HttpPostRequest::HttpPostRequest(): encoder is null.";

	m_baseAddress = baseAddress;
	m_location = location;
	m_encoder = encoder;
  }

  public final void begin(QueryRuntime runtime, MessageHeader mh) throws TLException {
	m_queryRuntime = runtime;
	//Immediately build a connection and make the connection.
	try
	{
	 // The connection is opened here, before any bind, because bind writes into its output stream.
	 m_connection = (HttpURLConnection)getURL().openConnection();
	 initConnection(mh);
	 m_outputStream = m_connection.getOutputStream();
	}catch(IOException e2){
	 // Only IOException becomes an open failure; a malformed URL from getURL propagates as its own
	 // error.
	 throw WSDLException.httpOpenConnectionFailure(m_baseAddress.toString());
	}
	m_encoder.begin(m_outputStream);
  }
  
  public final void bind(QName name, InputSequence input)
		throws TLException {
	m_encoder.encode(name, input, m_outputStream);
  }
  
  /** If someone is passing us a single TypedValue, that's OK. */
  public final void bind(QName name, TypedValue input)throws TLException {
	  m_encoder.encode(name,input,m_outputStream);
  }

  public final void execute(ResultSequence result) throws TLException {
	// Only ends the encoding; for FormURLEncoder this resets the separator so the shared encoder
	// can start a new message.
	m_encoder.end(m_outputStream);
  }

  public void end() {
	//Close the stream so that we don't lock up the connection.
	if(m_outputStream != null)
	{
	  try
	  {
		m_outputStream.close();
	  } catch(IOException e) {
		// A failed close is only asserted, never reported to the caller.
		assert(false);
	  }
	}
  }
	
  public URL getURL() throws TLException {
	//Let's build up the URL
	//and make sure that it is well formed.
	UnsyncStringBuffer urlText = new UnsyncStringBuffer();
	// Base and location are joined as they are, with no separator added; any '/' between them must
	// come from one of them.
	urlText.append(m_baseAddress);
	urlText.append(m_location);
	try {
	  return new URL(urlText.toString());
	} catch(MalformedURLException e) {
	  throw WSDLException.httpUrlMalformed(urlText.toString());
    }
  }

  /** The payload is written through the encoder, so nothing is done here. */
  public void writePayload(OutputStream out) {}

  public String getVerb() {
	return VERB;
  }

}
