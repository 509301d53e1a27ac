package com.drabenix.xquery.webservices.soap;

import com.drabenix.util.CharArrayReference;

/**
 * SOAP fault entry identified by its fault name.
 */
public class SOAPFault extends AbstractSOAPEntry
{
	private CharArrayReference m_faultName;
	
	/**
	 * The fault name may be null; nothing here checks it.
	 */
	public SOAPFault(CharArrayReference faultName)
	{
		m_faultName = faultName;
	}
	
	public CharArrayReference getFaultName()
	{
		return m_faultName;
	}
}
