package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.ResolvableItemType;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * Represents the part of an operation message
 */
public class NamedSequenceType extends SequenceType
{
	/**
	 * Indicates the element type.
	 */
	public static final int ELEMENT = 1;

	/**
	 * Indicates the schema type.
	 */
	public static final int TYPE = 2;

	/**
	 * Indicates no part type.
	 */
	public static final int NONE = 0;

	/**
	 * Constructs the part name with the given name and type.
	 *
	 * @param lexical The lexical form used as the alias of this type.
	 * @param name The name of the part.
	 * @param type The type of part. Legal values are: {@link #ELEMENT} and {@link #TYPE}
	 * @param dataType The type of the part. Value can be null.
	 * @param itemType The resolvable item type.
	 * @param multiplicity The occurrence indicator of the part.
	 */
	public NamedSequenceType(CharArrayReference lexical, QName name, int type, QName dataType, ResolvableItemType itemType, int multiplicity)
	{
		// The item type and occurrence indicator go to SequenceType; the part kind and names are
		// kept here.
		super(itemType, multiplicity);

		assert name != null : "NamedSequenceType::NamedSequenceType(): name is null";
		// Only ELEMENT or TYPE are accepted here; NONE is never assigned by this constructor.
		assert(ELEMENT == type) || (TYPE == type) : "NamedSequenceType::NamedSequenceType(): invalid part type";

		m_name = name;
		m_dataType = dataType;
		m_type = type;

		// The lexical form becomes the alias of this sequence type.
		setAlias(lexical);
	}

	/**
	 * @return The name of the part.
	 */
	public QName getName()
	{
		return m_name;
	}

	/**
	 * @return The type of the part. Legal values are: {@link #NONE}, {@link #ELEMENT} and {@link #TYPE}
	 */
	public int getType()
	{
		return m_type;
	}

	/**
	 * @return May return null if the data type was not resolvable.
	 */
	public QName getDataType()
	{
		return m_dataType;
	}

	/** The name of the part */
	private QName m_name;

	/** The type of this part */
	private int m_type;

	/** The data type of this part */
	private QName m_dataType;
}
