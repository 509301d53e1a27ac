package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.validation.facets.simple.XSDQName;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.URLEncodingBuffer;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds an HTTP GET request whose parameters go into the URL, either as a query string or by
 * filling the parenthesized placeholders of the location.
 */
public class HttpGetRequest extends HttpRequest {

	/** The HTTP Verb for this connection. */
	private static final String VERB = "GET";
  
	/** The base URI. */
	private CharArrayReference m_baseAddress;
	
	/** The Location portion of the URI.  */
	private CharArrayReference m_location;
	
	/** Is the location of the service url encoded. */
	private boolean m_isURLEncoded;
  
	/** The URL is a union of <code>m_baseAddress</code>,
	 * <code>m_location</code> and the encoding of any parameters. */
	private URLEncodingBuffer m_url;

	/** Serialize the get request parameters. */
	private OutputSequenceSerializer m_serializer;
  
	/** Used to store information about the HttpReplacementParts. */  
	private ArrayList m_parts;
  
	/** The number of replacement parts found in the location. */
    private int m_partCount;
  
	/** HashMap relates a QName parameter to an index in the m_parts ArrayList */
	private HashMap m_partsMap;
  
	/** Set once a parameter has been bound to the URL Encoded Get Request, so
	that later parameters are preceded by '&'.  This flag is ignored if
	m_isURLEncoded is false. */
	private boolean m_hasParam;

	/** Used to find namespaces of QNames such as in "aaa:bbb" */
	private QNameTable m_qNameTable;
  
	/** Used to find the namespace associated with the prefix.  */
	private PrefixMapping m_prefixMapping;
  
	/** Used to contain the encoding of an parameter prior to it replacing an
		HttpReplacementPart. */
	private URLEncodingBuffer m_encodingBuffer;
	
	/** This datastructure contains all of the header elements of the message */
	protected MessageHeader m_messageHeader;
  

  /** Construct an HttpGetRequest. */
  public HttpGetRequest(QueryRuntime runtime,
						CharArrayReference baseAddress,
						CharArrayReference location,
						boolean isURLEncoded) throws TLException {
	assert(runtime != null) :
	  "HttpGetRequest::HttpGetRequest(): queryRuntime is null.";
	assert(baseAddress != null) :
	  "HttpGetRequest::HttpGetRequest(): baseAddress is null.";
	m_partCount = 0;
	m_hasParam = false;
	m_baseAddress = baseAddress;
	m_location = location;
	m_isURLEncoded = isURLEncoded;
	m_url = new URLEncodingBuffer();
	m_parts = new ArrayList();
	m_partsMap = new HashMap();
	m_qNameTable = runtime.getNameTable();
	m_prefixMapping = runtime.getPrefixMapping();
	m_encodingBuffer = new URLEncodingBuffer();
	// Placeholders are parsed once, here; in URL-encoded mode m_parts stays empty.
	if(!isURLEncoded)
	{
	  constructReplacementParts();
	}
  }

  /** Store the runtime and message header for this request. */     
  public final void begin(QueryRuntime runtime,MessageHeader mh) throws TLException {
	m_queryRuntime = runtime;
	m_messageHeader = mh; 
  }
  
  /** Open the connection for this request. */
  public final void execute(ResultSequence result) throws TLException
  {	 
	// open a new connection  
	try
	{
	 m_connection = (HttpURLConnection)getURL().openConnection();
	 initConnection(m_messageHeader);
	}
	catch(Throwable e2){
		 // Any failure while opening or initializing the connection, unchecked errors included, is
		 // reported as an open failure for the base address.
		 throw WSDLException.httpOpenConnectionFailure(m_baseAddress.toString());
	}
  }
	
  /** Is the location of the target service url encoded. */
  public boolean isURLEncoded() {
	return m_isURLEncoded;
  }
  
  /** A no-op for the HTTP GET method; all parameter information is encoded
	  in the URL.  */
  public void writePayload(OutputStream out) {}

  /** Return the verb for this connection. */
  public String getVerb() {
	return VERB;
  }
  
  /** Bind a parameter to a particular name. */
  public void bind(QName name, InputSequence value) throws TLException {
	// The mode fixed at construction decides whether the value is appended to the query or fills a
	// placeholder.
	if(m_isURLEncoded)
	{
	  encode(name, value);
	} else
	{
      replace(name, value);
	}
  }

  /** Bind a parameter to a particular name.	*/
  public void bind(QName name, TypedValue value) throws TLException {
	if(m_isURLEncoded)
	{ 	  
	  encode(name, value);
	} else
	{
  	  replace(name, value);
	}
  }

  /** Get the URL for this request. */
  public URL getURL() throws TLException {
	assert(m_url != null) :
	  "HttpGetRequest::getURL(): url is null.";
	//If this is a Replacement Request then we need to replace the parts
	//and fill the new information into m_url with the invariants
	//from m_parts
	if(!m_isURLEncoded)
	{
	  // Every part must be literal by now; a placeholder that was never bound makes this throw.
	  int size = m_parts.size();
	  for(int i = 0; i < size; i++)
	  {
		HttpReplacementPart part = (HttpReplacementPart)m_parts.get(i);
		if(part == null)
		{
		  continue;
		}
		else
		{
		  if(!part.isLiteral())
		  {
			throw WSDLException.httpReplacementPartMalformed(
				  part.getPart().toString());
		  }
		  m_url.append(part.getValue());
		}
	  } 
	}
	//Create the real URL
	UnsyncStringBuffer urlText = new UnsyncStringBuffer();
	urlText.append(m_baseAddress);
	if(m_isURLEncoded)
	{
	  // The result is the base, the location, '?', then the parameters joined by '&'.
	  urlText.append(m_location);
	  urlText.append('?');
	  urlText.append(m_url);
	} else
	{
      // In replacement mode the location's text already reaches m_url through its parts, so it is
      // not appended again.
      urlText.append(m_url);
    }
	try {
	  return new URL(urlText.toString());
	} catch(MalformedURLException e) {
	  throw WSDLException.httpUrlMalformed(urlText.toString());
	}	 
  }

  private void constructReplacementParts() throws TLException {
	assert(m_parts != null) :
	  "HttpGetRequest::constructReplacementParts(): m_parts is null.";
	// With no location there are no placeholders, and the URL is the base address alone.
	if((m_location == null) || m_location.equals("")) {
	  //Indicate that there are no replacement parts and return
	  return;
	}
	//Find the replacement parts and store them.
	int start = 0;
	int length = 0;
	boolean inLiteral = false;	
	CharArrayReference temp = null;
	HttpReplacementPart part = null;
	// One bit per QName unique id, used to reject a placeholder name that appears twice.
	BitVector qNames = new BitVector();
	length = m_location.length();
	// Example: "a/(x)/b" gives three parts: literal "a/", placeholder x and literal "/b".
	// inLiteral is true between '(' and ')'.
	for(int i = 0; i < length; i++)
	{
	  char c = m_location.charAt(i);
	  if ((c == '(') || (c == ')'))
	  {
	    //If we are in a literal and have a '(' or we aren't in a literal
	    //and we have a ')' then we have a malformed replacement part
	    if(((c == '(') && inLiteral) || ((c == ')') && !inLiteral))
	    {
		  throw WSDLException.httpReplacementPartMalformed(temp.toString());
		}
	    //If the we are current in a string that is not empty then
	    //we should copy until the current '(' or ')' character
	    //into temp.
	    if(start < i)
	    {
		  temp = m_location.getSubSequence(start, i);
		  QName key = null;
		  //If ')' is the last character in the sequence then create
		  //a new HttpReplacementPart with a QName
		  if(c == ')')
		  {			
			if(!XSDQName.isLegalQName(temp))
			{
			  //If we think we have a QName and we don't then throw
			  //an exception.
			  throw WSDLException.httpReplacementPartMalformed(temp.toString());
			}
			key = getQName(temp);
			// The same placeholder name twice in one location is rejected.
			if(qNames.test(key.getUniqueId()))			
			{
			  throw WSDLException.httpReplacementPartDuplicate(temp.toString());
			}
			qNames.set(key.getUniqueId());			  
			part = new HttpReplacementPart(key);
			inLiteral = false;
		  } else
		  {
			part = new HttpReplacementPart(temp);
			inLiteral = true;
		  }
		  //Add the new HttpReplacementPart into the datastructure.
		  //The mapping between QName and index is also maintained.
		  m_parts.add(part);
		  // The index lets bind find the placeholder by name; text segments go in with a null key.
		  m_partsMap.put(key, new Integer(m_partCount));
		  m_partCount++;
		}
		//Mark the starting position for the next read
		start = i + 1;
		inLiteral = (c == '(');
	  }
	  //If we are at the end of the sequence, then record the remaining
	  //characters in temp if they exist.
	  if(i == (length - 1) && (start <= i))
	  {
		// Trailing text after the last parenthesis becomes a literal part and gets no map entry.
		temp = m_location.getSubSequence(start, i + 1);
        part = new HttpReplacementPart(temp);
		m_parts.add(part);
        m_partCount++;
	  }
	}
  }

  /**
   * Returns null for an empty name, a bad first character, more than one colon, a bad character
   * after the colon, or any non-name character.
   */
  private QName getQName(CharArrayReference name) {
	assert(name != null) :
	  "HttpGetRequest::getQName(): name is null.";
	int len = name.getLength();
	if((len == 0) || !CharacterClasses.isLegalNameStart(name.charAt(0))) {
	  return null;
	}
	boolean colonFound = false;
	CharArrayReference prefix = null;
	CharArrayReference localName = null;
	QName qname = null;
	int colon = -1;
	for(int i = 0; i < len; i++) {
	  char c = name.charAt(i);
	  if(c == ':') {
		if(colonFound) {
		  //We have more than one colon...
		  return null;
		} else {
		  colonFound = true;
		  colon = i;
		}
	  }
	  if((i == (colon + 1)) && !CharacterClasses.isLegalNameStart(c)) {
		//The character after the colon must start a name
		return null;
	  }
	  if(!CharacterClasses.isNameCharacter(c)) {
		return null;
	  }
	}
	// An unprefixed name gets a new QName with no namespace; a prefixed one is resolved through
	// the prefix mapping and taken from the name table.
	if(colon == -1) {
	  //There's no prefix
	  qname = new QName(null, name);
	} else {
	  prefix = name.getSubSequence(0, colon);
	  localName = name.getSubSequence(colon + 1, len);
	  CharArrayReference uri = m_prefixMapping.resolve(prefix);
	  qname = m_qNameTable.get(uri, localName);
	}
	return qname;
  }

  private void encode(QName name, InputSequence value) throws TLException {
	assert(m_url != null) :
	  "HttpGetRequest::encode(): url is null.";
	assert(name != null) :
	  "HTTPGetRequest::encode(): name is null.";
	assert(value != null) :
	  "HTTPGetRequest::encode(): value is null.";
	// The first parameter follows '?' directly; later ones are preceded by '&'.
	if(m_hasParam)
	{
	  m_url.append('&');
	} else
	{
	  m_hasParam = true;
	}
	// Only the local name is used; the namespace is dropped.
	m_url.append(name.getLocalName());
	m_url.append('=');
	serialize(value, m_url);
  }

  private void encode(QName name, TypedValue value) {
	assert(m_url != null) :
	  "HTTPGetRequest::encode(): url is null.";
	assert(name != null) :
	  "HTTPGetRequest::encode(): name is null.";
	assert(value != null) :
	  "HTTPGetRequest::encode(): value is null.";
	if(m_hasParam)
	{
	  m_url.append('&');
	} else
	{
	  m_hasParam = true;
	}
	m_url.append(name.getLocalName());
	m_url.append('=');
	m_url.append(value);
  }

  private void replace(QName name, InputSequence value) throws TLException {
	// A name with no placeholder in the location is ignored.
	Integer temp = (Integer)m_partsMap.get(name);
	if(temp != null)
	{
	  int index = temp.intValue();
	  assert((index >= 0) && (index < m_parts.size())) :
		"HttpGetRequest::replace(): index out of bounds.";
	  HttpReplacementPart part = (HttpReplacementPart)m_parts.get(index);
	  if(part != null)
	  {
		// This buffer is reused for every parameter, so its content is copied before being stored
		// in the part.
		m_encodingBuffer.clear();
		serialize(value, m_encodingBuffer);
		part.replace(m_encodingBuffer.copy(true));
	  }
	}
  }

  private void replace(QName name, TypedValue value) {
	Integer temp = (Integer)m_partsMap.get(name);
	if(temp != null)
	{
	  int index = temp.intValue();
	  assert((index >= 0) && (index < m_parts.size())) :
		"HttpGetRequest::replace(): index out of bounds.";
	  HttpReplacementPart part = (HttpReplacementPart)m_parts.get(index);
	  if(part != null)
	  {
		part.replace(value);
	  }
	}
  }

  private void serialize(InputSequence in, URLEncodingBuffer out)
		throws TLException {
	// A null sequence writes nothing.
	if(in != null) {
	  // The serializer is created on the first call with that call's buffer and reused by every
	  // later call.
	  if(m_serializer == null) {
		m_serializer = new OutputSequenceSerializer(null, out);
	  }
	  try{
			in.storeAll(m_serializer, 0);
	  }catch(RuntimeException e){
			// Any unchecked failure during serialization is reported as binary content not being
			// supported in a GET request.
			throw WSDLException.httpGetRequestBinaryNotSupported();
	  }
	}
  }
}
