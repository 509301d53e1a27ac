package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a binding element within a WSDL document.
 *
 */
public class Binding
{
	/**
	 * Constructor
	 *
	 * @param name  Name of the binding.
	 */
	public Binding(QName name, QName type)
	{
		assert name != null : "Binding::Binding(): name is null";
		assert type != null : "Binding::Binding(): type is null";

		m_name = name;
		m_type = type;
		// Maps the key returned by createKey(true) to the operation; adding a second operation
		// with the same key replaces the first.
		m_operations = new HashMap();
	}

	/**
	 * Sets the binding extension return if any.	
	 * @param extension The extension or null if none was specified.
	 */
	public void setBindingExtension(BindingExtension extension)
	{
		m_extension = extension;
	}

	/**
	 * @return If the binding was of the soap variety it will return the extension for further processing.
	 */
	public BindingExtension getBindingExtension()
	{
		return m_extension;
	}

	/**
	 * Adds an operation to the binding.
	 * @param operation The binding operation to be added to the binding.
	 */
	public void addOperation(Operation operation)
	{
		if (operation != null)
		{
			// Operations are stored only under their composite key, so lookups must try both key
			// forms.
			m_operations.put(operation.createKey(true), operation);
		}
	}

	/**
	 * @return Collection of all operations.
	 */
	public Collection getOperations()
	{
		return m_operations.values();
	}

	/**
	 * Checks if the given operation is contained in the binding.
	 * @param operation The operation to find within this binding.
	 * @return true iff the binding contains the given operation.
	 */
	public boolean contains(Operation operation)
	{
		// A name-only key also matches an operation stored without an input name, because its
		// composite key has the same text.
		return m_operations.containsKey(operation.createKey(true)) || m_operations.containsKey(operation.createKey(false));
	}

	/**
	 * Returns the corresponding operation within this binding that matches the given abstract operation.
	 *
	 * @param operation The abstract operation.
	 * @return The corresponding operation within this binding or null if one was not found.
	 */
	public Operation getCorrespondingOperation(Operation operation)
	{
		// The composite key is tried first so that overloaded operations with distinct input names
		// resolve exactly; the simple key serves as a fallback.
		CharArrayReference key = operation.createKey(true);
		Operation op = (Operation) m_operations.get(key);

		if (op == null)
		{
			key = operation.createKey(false);
			op = (Operation) m_operations.get(key);
		}

		return op;
	}

	/**
	 * @return The name of this binding.
	 */
	public QName getName()
	{
		return m_name;
	}

	/**
	 * @return The type of this binding.
	 */
	public QName getType()
	{
		return m_type;
	}

	/** The name of this binding */
	private final QName m_name;

	/** The type of this binding */
	private final QName m_type;

	/** The binding extension */
	private BindingExtension m_extension;

	/** All operations for this binding keyed by operation name */
	private final Map m_operations;
}
