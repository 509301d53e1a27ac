/*
 * Describes a single document reached through a java.net URL. On first use getStream turns the
 * stored string into a URL, opens a connection and returns its input stream, and later calls on
 * the same instance reuse that connection. newInstance copies only the URL, so each copy opens its
 * own connection. No transformation or document targeting is applied, and existence is not
 * checked.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public 
class URLDescriptor 
  implements StreamDescriptor
{
	private CharArrayReference m_url;

	//connection reused across getStream calls
private URLConnection m_connection;
	
	public
	URLDescriptor(final CharArrayReference uri)
		throws MalformedURLException
	{
		assert (uri != null) :
			"URLDescriptor(): uri is null.";
		
		m_url = uri;
	}

	public
	URLDescriptor(final String uri)
		throws MalformedURLException
	{
		assert (uri != null) :
			"URLDescriptor(): uri is null.";
		
		m_url = new CharString(uri);
	}

	protected
	URLDescriptor(final URLDescriptor urlDescriptor)
	{
		m_url = urlDescriptor.m_url;
	}


  public final StreamDescriptor newInstance
  (
		final boolean forDocument
  )
  {
		final URLDescriptor result;
		
		result = new URLDescriptor(this);
		
		return result;
  }
	
	public final boolean isDocument()
	{
		final boolean result;
		
		result = true;
		
		return result;
	}

public final CharArrayReference getOriginatingURI()
	{
		return m_url;
	}

	
	public final CharArrayReference getDocumentURI()
	{
		return m_url;
	}
	
	public
	InputStream getStream(final QueryRuntime queryRuntime)
  throws TLException
	{
		final InputStream result;
		
		try
		{
      if (m_connection != null)
        result = m_connection.getInputStream();
      else
      {
        final URL url;
		
			  // A string that java.net.URL rejects raises MalformedURLException and is reported as
			  // a malformed URI. Connection and read failures are reported as a URI that could not
			  // be loaded.
			  url = new URL(m_url.toString());
			  m_connection = url.openConnection();
        result = m_connection.getInputStream();
      }
		}
		  catch (final MalformedURLException mue)
		{
			throw QueryIOException.malformedUri(mue,m_url.toString());
		}
		catch (final IOException ioe)
		{
			throw QueryIOException.uriNotLoaded(ioe,m_url.toString());
		}
		
		return result;
	}
	
	public final
	boolean isWellFormed()
	{
		final boolean result;
		
		result = true;
		
		return result;
	}

	/**
	 * Close failures are swallowed, so releasing a stream never throws for this descriptor.
	 */
	public
	void close(final InputStream inputStream)
		throws TLException
	{
		try {
			inputStream.close();
		} catch (final IOException ioe) {
			// ignored
		}
	}
	
	/**
	 * Returns true without contacting the URL, so a missing resource shows up only when getStream
	 * fails.
	 */
	public boolean exists(QueryRuntime queryRuntime)
		throws TLException
	{
		return true;
	}
	
	public final 
	CharArrayReference getTransformation(final QueryRuntime queryRuntime)
	{
		return null;
	}


public void targetDocument(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException
{
	return;
}
}
