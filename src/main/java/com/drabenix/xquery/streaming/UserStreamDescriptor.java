package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;

import java.io.IOException;
import java.io.InputStream;

public class UserStreamDescriptor implements StreamDescriptor
{
	private CharArrayReference m_uri;
	private final int m_index;
	/**
	 * Offset where the index digits start after the prefix: 4 + 3 = 7.
	 */
	private static final int USER_PROTOCOL_LENGTH =
		"user".length() +
    "://".length();

	public UserStreamDescriptor(QueryRuntime queryRuntime,
								CharArrayReference uri)
	{
		assert queryRuntime != null : "UserStreamDescriptor(): queryRuntime is null.";
		assert uri != null : "UserStreamDescriptor(): uri is null.";
		
		m_uri = uri;
		m_index = SimpleIntParser.parseInt(uri,USER_PROTOCOL_LENGTH, uri.length() - USER_PROTOCOL_LENGTH);
	}

	public UserStreamDescriptor(QueryRuntime queryRuntime, int index)
	{
		assert queryRuntime != null : "UserStreamDescriptor(): queryRuntime is null.";
		
		m_uri = new UnsyncStringBuffer().append("user").append("://").append(index);
		m_index = index;
	}

	public final StreamDescriptor newInstance
	(
  	final boolean forDocument
	)
	{
		return this;
	}
	
	public boolean isDocument()
	{
		return true;
	}
	
	public final CharArrayReference getOriginatingURI()
	{
		return m_uri;
	}
	
	public CharArrayReference getDocumentURI()
	{
		return m_uri;
	}

	public InputStream getStream(QueryRuntime queryRuntime) throws TLException
	{
		assert queryRuntime != null : "UserStreamDescriptor::getStream(): queryRuntime is null.";
		
		InputStream inputStream = null;
		
		try
		{
			// An index of 0 or below cannot name a stream and is reported as a malformed URI. An
			// index above the count raises userStreamNotPresent.
			if (m_index > 0)
			{
				if (m_index <= queryRuntime.getUserStreamCount())
				{
					inputStream = queryRuntime.getUserStream(m_index);
				}
				else
				{
					throw StreamException.userStreamNotPresent(m_index);
				}
			}
			else
			{
				throw StreamException.malformedURI
				(
					m_uri,
					new IndexOutOfBoundsException()
				);
			}
		}
		catch (NumberFormatException nfe)
		{
			throw StreamException.malformedURI(m_uri,nfe);
		}
		catch(IOException ioe)
		{
			throw StreamException.uriNotLoaded(m_uri,ioe);
		}
		
		return inputStream;
	}
	
	public final
	boolean isWellFormed()
	{
		final boolean result;
		
		result = true;
		
		return result;
	}

	/**
	 * Left empty because the streams come from the runtime, which keeps responsibility for them.
	 */
	public void close(final InputStream inputStream) throws TLException {}
	
	public boolean exists(final QueryRuntime queryRuntime) throws TLException
	{
		assert queryRuntime != null : "UserStreamDescriptor::exists(): queryRuntime is null.";
		
		// user stream indices are 1-based, as in getStream
		return ((m_index > 0) && m_index <= queryRuntime.getUserStreamCount());
	}
	
	public final 
	CharArrayReference getTransformation(final QueryRuntime queryRuntime)
	{
		// Read from the runtime option. A non-null value makes XMLInputSequence pick a
		// TransformationProvider for this descriptor.
		return (CharArrayReference) queryRuntime.getOption(XQueryOptions.INBOUND_TRANSFORMATION);
	}


public void targetDocument(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException
{
	return;

	
}
}
