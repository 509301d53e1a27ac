/*
 * Describes a comparison that may be pushed down to an input. It records the source text, whether
 * the comparison is general or value, data type and operator codes, an axis code for each side,
 * and the fields each side refers to. Both field sets start empty and are filled through
 * includeMetaNodeLeft and includeMetaNodeRight. toString reports the fields together with the
 * names of the data type and operator. The issue methods throw the dynamic error built from the
 * lexical text.
 */
package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.error.DynamicException;

public class BinaryRestriction
{
	public BinaryRestriction(String lexical,
	                         boolean isGeneral,
	                         int dataType,
	                         int operator,
	                         int axisLeft,
	                         int axisRight)
	{
		assert (lexical != null) : "BinaryRestriction(): lexical is null.";

		m_lexical = lexical;
		m_isGeneral = isGeneral;
		m_fieldSetLeft = new FieldSet();
		m_fieldSetRight = new FieldSet();
		m_dataType = dataType;
		m_operator = operator;
		m_axisLeft = axisLeft;
		m_axisRight = axisRight;

		return;
	}

	public String toString()
	{
		BitVector.Iterator i;
		StringBuffer b;
		int p;

		b = new StringBuffer();
		b.append("binary-restriction of [");
		b.append(m_lexical);
		b.append("] -- fields are (");
		// Each side's list is written as its first field, then every later field after a comma;
		// for example, fields 2 and 5 give (2,5). The loop ends when the iterator returns a
		// negative value.
		i = m_fieldSetLeft.getFields();
		b.append(i.next());
		for (p = i.next(); p >= 0; p = i.next())
		{
			b.append(',');
			b.append(p);
		}
		b.append("), (");
		i = m_fieldSetRight.getFields();
		b.append(i.next());
		for (p = i.next(); p >= 0; p = i.next())
		{
			b.append(',');
			b.append(p);
		}
		b.append("), data type is ");
		// The codes are used as indexes into the NAMES tables, so a data type or operator code
		// outside their range makes toString throw.
		b.append((Object)DataTypes.NAMES[m_dataType]);
		b.append(", operator is ");
		b.append((Object)Operators.NAMES[m_operator]);
		b.append('(');
		b.append((m_isGeneral) ? "general" : "value");
		b.append(')');

		return (b.toString());
	}

	public final String getLexical()
	{
		return (m_lexical);
	}

	public final boolean isGeneral()
	{
		return (m_isGeneral);
	}

	public FieldSet getLeftHandSide()
	{
		return (m_fieldSetLeft);
	}

	public FieldSet getRightHandSide()
	{
		return (m_fieldSetRight);
	}

	/**
	**	Get the data type used to evaluate the restriction.
	*/
	public final int getDataType()
	{
		return (m_dataType);
	}

	/**
	**	Get the operator associated with this restriction.
	*/
	public final int getOperator()
	{
		return (m_operator);
	}

	public void includeMetaNodeLeft(int index)
	{
		assert (index >= 0) : "BinaryRestriction::includeMetaNodeLeft(): index is negative.";

		// The first index is kept as a single field, and a second call turns the set into a bit
		// vector holding both.
		m_fieldSetLeft.include(index);

		return;
	}

	public void includeMetaNodeRight(int index)
	{
		assert (index >= 0) : "BinaryRestriction::includeMetaNodeRight(): index is negative.";

		m_fieldSetRight.include(index);

		return;
	}

	public final void issueValueEmptyException()
		throws TLException
	{
		throw DynamicException.valueCompareOperandNotSingle(m_lexical);
	}

	public final void issueValueNotSingleException()
		throws TLException
	{
		// Reports that an operand of the value comparison was not a single item, naming the
		// comparison by its lexical text.
		throw DynamicException.valueCompareOperandNotSingle(m_lexical);
	}

	public final int getAxisLeft()
	{
		return (m_axisLeft);
	}

	public final int getAxisRight()
	{
		return (m_axisRight);
	}

	/**
	 * The references are final, but both field sets stay mutable and are handed out as-is by the
	 * getters, so callers change this restriction's own sets.
	 */
	protected final String m_lexical;
	protected final boolean m_isGeneral;
	protected final FieldSet m_fieldSetLeft;
	protected final FieldSet m_fieldSetRight;
	protected final int m_dataType;
	protected final int m_operator;
	protected final int m_axisLeft;
	protected final int m_axisRight;

	static Class binaryRestrictionClass;

	/**
	**	Load a class by name, turning a missing class into an error.
	*/
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
