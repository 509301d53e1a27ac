package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an entry in the portType element within a WSDL document.
 *
 */
public class PortType
{
	/**
	 * Constructor.
	 *
	 * @param name Name of the port type.
	 */
	public PortType(QName name)
	{
		assert name != null : "PortType::PortType(): name is null.";

		m_name = name;
		m_operations = new ArrayList();
		m_operationsMap = new HashMap();
	}

	public QName getName()
	{
		return m_name;
	}

	/**
	 * Adds an operation to the port type.
	 * @param operation The binding operation to be added to the port type.
	 */
	public void add(Operation operation)
	{
		if (operation != null)
		{
			m_operations.add(operation);
			// The list keeps insertion order while the map serves key lookups; the map holds
			// the composite key and, when not already taken, the simple key.
			m_operationsMap.put(operation.createKey(true), operation);
			CharArrayReference simpleKey = operation.createKey(false);
			if (!m_operationsMap.containsKey(simpleKey))
			{
				m_operationsMap.put(simpleKey, operation);
			}
		}
	}

	/**
	 * Returns the corresponding operation within this port type that matches the given operation.
	 *
	 * @param operation The operation.
	 * @return The corresponding operation within this port type or null if one was not found.
	 */
	public Operation getCorrespondingOperation(Operation operation)
	{
		// The composite key is tried first, and the simple key is used if that fails.
		CharArrayReference key = operation.createKey(true);
		Operation op = (Operation) m_operationsMap.get(key);

		if (op == null)
		{
			key = operation.createKey(false);
			op = (Operation) m_operationsMap.get(key);
		}

		return op;
	}

	public List getOperations()
	{
		return m_operations;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object object)
	{
		boolean isEqual = false;

		if (object instanceof PortType)
		{
			PortType portType = (PortType) object;
			// Port types are equal when their names are equal.
			isEqual = m_name.equals(portType.m_name);
		}

		return isEqual;
	}

	/** The name of this port type. */
	private QName m_name;

	/** All operations. */
	private List m_operations;

	/** The operation map. */
	private Map m_operationsMap;
}
