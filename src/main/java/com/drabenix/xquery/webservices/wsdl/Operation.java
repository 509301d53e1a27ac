package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;

import java.util.List;

/**
 * Represents an entry in the portType element within a WSDL document.
 *
 */
public class Operation
{
	/**
	 * Constructor.
	 *
	 * @param name Name of the operation.
	 */
	public Operation(CharArrayReference name, boolean isAbstract)
	{
		this(name, isAbstract, null);
	}

	/**
	 * Constructor.
	 *
	 * @param name Name of the operation.
	 */
	public Operation(CharArrayReference name, boolean isAbstract, Object extension)
	{
		assert name != null : "The name parameter can not be null";

		m_name = name;
		m_isAbstract = isAbstract;
		m_extension = extension;
		m_faultCount = 0;
	}

	/**
	 * This method can return the composite or simple key used to identify the operation.
	 *
	 * @param isComposite when set to true, the message input name will be used as part of the unique key.
	 * @return The unique key as either composite or simple.
	 */
	public final CharArrayReference createKey(boolean isComposite)
	{
		// only recreate if the key values should change.
		if ((m_key == null) || (isComposite != m_isCompositeKey))
		{
			// The extra 4 characters leave room for the brackets around the input name.
			int initialSize = (m_name.length() + ((m_inputName != null) ? m_inputName.getLocalName().length() : 0)) + 4;
			UnsyncStringBuffer value = new UnsyncStringBuffer(initialSize);

			// Key format: "name" for the simple key and "name[inputLocalName]" for the composite
			// key.
			value.append(m_name);

			// Without an input name, the composite key has the same text as the simple key.
			if (isComposite && (m_inputName != null))
			{
				value.append('[');
				value.append(m_inputName.getLocalName());
				value.append(']');
			}

			// set the key and indicate what type of key it is.
			m_key = value;
			// Only the most recent key form is cached, and setting the input name later does not
			// refresh it.
			m_isCompositeKey = isComposite;
		}

		return m_key;
	}

	/**
	 * @return true if the operation is defined as abstract, false otherwise.
	 */
	public boolean isAbstract()
	{
		return m_isAbstract;
	}

	/**
	 * Sets the input binding for this operation.
	 * @param input The input binding.
	 */
	public void setInput(MessageBinding input)
	{
		m_input = input;
	}

	/**
	 * Sets the name of the input.
	 * @param inputName The name of the input.
	 */
	public final void setInputName(QName inputName)
	{
		// The input name may be set only once, because a composite key may already have been
		// created from it.
		assert m_inputName == null : "Operation::setInputName(): name is already set.";
		m_inputName = inputName;
	}

	/**
	 * @return The input message binding for the operation.
	 */
	public MessageBinding getInput()
	{
		return m_input;
	}

	/**
	 * Sets the output binding for this operation.
	 * @param output The output.
	 */
	public void setOutput(MessageBinding output)
	{
		m_output = output;
	}

	/**
	 * @return The output message binding for the operation.
	 */
	public MessageBinding getOutput()
	{
		return m_output;
	}

	public void addFault(MessageBinding fault)
	{
		if (fault != null)
		{
			checkFaultCapacity();
			// m_faults may hold trailing null slots past m_faultCount, and getFaults returns the
			// whole array.
			m_faults[m_faultCount++] = fault;
		}
	}

	/**
	 * @return null if no faults are defined.
	 */
	public MessageBinding[] getFaults()
	{
		return m_faults;
	}

	/**
	 * @return The name of the operation.
	 */
	public CharArrayReference getName()
	{
		return m_name;
	}

	/**
	 * Sets the extension data for this object.
	 *
	 * @param extension  Any implementation specific data.
	 */
	public void setExtension(Object extension)
	{
		m_extension = extension;
	}

	/**
	 * @return the extension data associated with this object.
	 */
	public Object getExtension()
	{
		return m_extension;
	}

	/**
	 * @return the port type containing this operation.
	 */
	public QName getPortTypeName()
	{
		return m_portTypeName;
	}

	/**
	 * @param portType The port type containing this operation.
	 */
	public void setPortTypeName(QName portType)
	{
		m_portTypeName = portType;
	}

	/**
	 * @return the parameter order attribute for this operation
	 */
	public CharArrayReference[] getParameterOrder()
	{
		return m_paramOrder;
	}

	/**
	 * Sets the ordered set of parameters in this operation.
	 * 
	 * @param paramOrder the set of parameters in order.
	 */
	public void setParameterOrder(CharArrayReference[] paramOrder)
	{
		m_paramOrder = paramOrder;
	}

	public List getOutputPartNames()
	{
		// Only abstract (portType) operations carry the output message whose parts are listed; a
		// missing output yields null.
		assert m_isAbstract : "Operation::getOutputPartNames(): operation is not abstract.";
		
		List partNames = null;
		Message outputMsg = (m_output != null) ? m_output.getMessage() : null;

		if (outputMsg != null)
		{
			partNames = outputMsg.getPartNames();
		}

		return partNames;
	}

	/**
	 * Determines if the given operation is equal to this one.
	 *
	 * @param object The operation to be checked.
	 * @return true iff the given operation is equivalent to this operation based on the operations name.
	 */
	public boolean equals(Object object)
	{
		if (object instanceof Operation)
		{
			Operation op = (Operation) object;
			// Equality depends only on the operation name, so the same name with different input
			// names compares equal.
			return op.m_name.equals(m_name);
		}

		return false;
	}

	/**
	 * Sorts the parameters into the order specified by the parameter order attribute.
	 */
	public void sortParameters()
	{
		if (m_paramOrder == null)
		{
			return;
		}

		if (m_input != null)
		{
			Message inputMsg = m_input.getMessage();
			if (inputMsg == null)
			{
				return;
			}

			List params = inputMsg.getParts();
			if (params.size() == 0)
			{
				return;
			}

			// The message is cleared and refilled in parameterOrder; the list taken before
			// clearing still holds the original parts.
			inputMsg.clear();

			for (int i = 0; i < m_paramOrder.length; i++)
			{
				CharArrayReference partName = m_paramOrder[i];

				int partSize = params.size();
				for (int m = 0; m < partSize; m++)
				{
					NamedSequenceType part = (NamedSequenceType) params.get(m);
					// The first part whose local name matches is moved; names with no match are
					// skipped, and parts not named in the order are dropped.
					if ((part != null) && (part.getName().getLocalName().equals(partName)))
					{
						inputMsg.add(part);
						params.remove(m);
						break;
					}
				}
			}
		}
	}

	/**
	 * Sets the QName for this operation.
	 *
	 * @param qName The qualified name to reference this operation by.
	 */
	public void setQName(QName qName)
	{
		assert qName != null : "Operation::setQName(): name is null.";
		m_qName = qName;
	}

	/**
	 * @return Returns the QName representing this operation.
	 */
	public QName getQName()
	{
		return m_qName;
	}

	/**
	 * @return The input parameter size.
	 */
	public final int getInputSize()
	{
		// Requires both an input and its message to be set.
		return m_input.getMessage().getParts().size();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public final String toString()
	{
		return m_name.toString();
	}

	/**
	 * Ensures that there is capacity for storing a fault.
	 */
	private final void checkFaultCapacity()
	{
		if (m_faults == null)
		{
			m_faults = new MessageBinding[DEFAULT_ERROR_COUNT];
		}
		else if (m_faultCount == m_faults.length)
		{
			// The array grows by five slots each time it fills, so 5 becomes 10, then 15.
			MessageBinding[] faults = new MessageBinding[m_faults.length + DEFAULT_ERROR_COUNT];
			System.arraycopy(m_faults, 0, faults, 0, m_faults.length);
			m_faults = faults;
		}
	}

	/** The name of the operation uniquely identifies this operation */
	private CharArrayReference m_name;

	/** The QName of this operation */
	private QName m_qName;

	/** The operation is abstract */
	private boolean m_isAbstract;

	/** Extension object */
	private Object m_extension;

	/** The input message for the operation */
	private MessageBinding m_input;

	/** The output message for the operation */
	private MessageBinding m_output;

	/** The fault message for the operation */
	private MessageBinding[] m_faults;

	/** Current number of faults in the m_fault array list */
	private int m_faultCount;

	/** The port type containing this operation */
	private QName m_portTypeName;

	/** The order of the message parts */
	private CharArrayReference[] m_paramOrder;

	/** The unique key identifying this operation */
	private CharArrayReference m_key;

	/** True iff the composite key is being used */
	private boolean m_isCompositeKey;

	/** The name of the input */
	private QName m_inputName;

	/** The default number of faults for this operations. */
	private final static int DEFAULT_ERROR_COUNT = 5;
}
