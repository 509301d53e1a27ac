package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

public class ServiceDefinition
{
	public ServiceDefinition()
	{
	}

	/**
	 * The first argument is the service name even though the parameter is called operationName.
	 */
	public ServiceDefinition(CharArrayReference operationName, CharArrayReference portName)
	{
		m_serviceName = operationName;
		m_portName = portName;
	}
	/**
	 * Sets the name of the service.
	 *
	 * @param operationName Name of the service.
	 */
	public void setServiceName(CharArrayReference operationName)
	{
		m_serviceName = operationName;
	}

	/**
	 * @return The qualified name of the service, or null if it has not been resolved.
	 */
	public QName getServiceName()
	{
		// Stays null until resolve has run.
		return m_serviceQName;
	}

	/**
	 * Sets the name of the service port for the service.
	 *
	 * @param servicePortName Name of the service port to invoke.
	 */
	public void setPortName(CharArrayReference servicePortName)
	{
		m_portName = servicePortName;
	}

	/**
	 * @return The name of the service port associated with the service.
	 */
	public QName getPortName()
	{
		return m_portQName;
	}

	/**
	 * Both local names are qualified with the target namespace, and a name that was never set
	 * resolves to null.
	 */
	public void resolve(CharArrayReference targetNamespace, QNameTable nameTable) throws TLException
	{
		m_serviceQName = (m_serviceName != null) ? nameTable.get(targetNamespace, m_serviceName) : null;
		m_portQName = (m_portName != null) ? nameTable.get(targetNamespace, m_portName) : null;
	}

	/** The name of the service.  xs:QName */
	private CharArrayReference m_serviceName;

	/** The fully qualified name of the service. */
	private QName m_serviceQName;

	/** The name of the service port.  xs:Name */
	private CharArrayReference m_portName;

	/** The fully qualified name of the service port. */
	private QName m_portQName;
}
