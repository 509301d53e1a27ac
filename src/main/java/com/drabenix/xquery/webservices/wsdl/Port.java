package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

/**
 * Represents a port element within a WSDL service.
 *
 */
public class Port
{
	/**
	 * Both names may be null, since nothing here checks them.
	 */
	public Port (QName name, QName binding)
	{
		m_name = name;
		m_binding = binding;
	}

	public QName getName()
	{
		return m_name;
	}

	public QName getBinding()
	{
		return m_binding;
	}

	/**
	 * The address stays null until it is set.
	 */
	public void setAddress(CharArrayReference address)
	{
		m_address = address;
	}

	public CharArrayReference getAddress()
	{
		return m_address;
	}

	/** The name of this port definition */
	private QName m_name;

	/** The binding type associated with this port definition */
	private QName m_binding;

	/** The address of the service */
	private CharArrayReference m_address;
}
