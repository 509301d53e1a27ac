package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds transport level information
 */
public class MessageHeader
{
	/**
	 * Constructor
	 */
	public MessageHeader()
	{
		// Keys are header names and values are header values; a value may be null.
		m_headers = new HashMap();
	}

	public void clear()
	{
		m_headers.clear();
	}

	/**
	 * Adds headers to this mesasge header.
	 *
	 * @param headers HTTP Headers to store in this object.
	 */
	public void addHeaders(Map headers)
	{
		assert headers != null : "MessageHeader::addHeaders(): headers is null.";
		
		// Expects String keys mapped to Lists of String values, as in HTTP header maps.
		Iterator iter = headers.keySet().iterator();
		StringBuffer buffer = new StringBuffer();

		while (iter.hasNext())
		{
			String key = (String) iter.next();
			if (key != null)
			{
				// The buffer is shared across keys, so it must be emptied before each header is
				// built.
				buffer.setLength(0); // reuse
				List values = (List) headers.get(key);

				if (values != null)
				{
					int size = values.size();
					for (int i = 0; i < size; i++)
					{
						// Multiple values are concatenated with no separator, so "a" and "b"
						// become "ab".
						buffer.append((String) values.get(i));
					}
				}

				if (buffer.length() > 0)
				{
					addHeader(new CharString(key), new CharString(buffer.toString()));
				}
				else
				{
					// A header with no values, or only empty ones, is still recorded but with a
					// null value.
					addHeader(new CharString(key), null);
				}
			}
		}
	}

	/**
	 * Adds the header with the given name and value to this mesasge header.
	 * @param name The header name.
	 * @param value The header value.
	 */
	public void addHeader(CharArrayReference name, CharArrayReference value)
	{
		// An existing header of the same name is replaced.
		m_headers.put(name, value);
	}

	public CharArrayReference getHeader(CharArrayReference name)
	{
		return(CharArrayReference) m_headers.get(name);
	}

	/**
	 * Provides an iterator over the header entries currently defined in this object.
	 * Entries map CharArrayReference names to CharArrayReference values.
	 *
	 * @return iterator over the header entries currently defined in this object.
	 */
	public final Iterator iterator()
	{
		return m_headers.entrySet().iterator();
	}

	/** Holds the header names mapped to their values. */
	private HashMap m_headers;
}
