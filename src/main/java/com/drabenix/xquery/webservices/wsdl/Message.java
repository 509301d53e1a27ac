package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.xml.QName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a <code>message</code> element of a WSDL document, containing a list of named parts.
 *
 */
public class Message
{
	/**
	 * Starts with an empty part list; getParts and add rely on the list being non-null.
	 */
	public Message(QName name)
	{
		assert name != null : "Message::Message(): name is null";
		m_name = name;
		m_parts = new ArrayList();
	}

	public QName getName() {return m_name;}

	/**
	 * Adds a part to this message.
	 */
	public void add(NamedSequenceType part)
	{
		if (part != null)
		{
			m_parts.add(part);
		}
	}

	public List getParts()
	{
		// Recreates the list if it is missing, so callers never receive null.
		if (m_parts == null)
		{
			m_parts = new ArrayList();
		}

		return m_parts;
	}

	public void clear()
	{
		// Replaces the list rather than clearing it, so a list that an earlier getParts call
		// returned keeps its contents.
		m_parts = new ArrayList();
	}

	public List getPartNames()
	{
		List partNames = new ArrayList();

		int size = m_parts.size();
		for (int i = 0; i < size; i++)
		{
			NamedSequenceType part = (NamedSequenceType) m_parts.get(i);
			// Names stay aligned by index with parts, and a null part yields a null name.
			partNames.add(part != null ? part.getName() : null);
		}

		return partNames;
	}

	public void resolve() {}

	/** The name of this message */
    private QName m_name;

	/** All message parts */
	private List m_parts;
}
