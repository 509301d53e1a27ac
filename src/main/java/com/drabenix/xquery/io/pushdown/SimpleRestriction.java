/*
 * Holds one comparison restriction: a set of field columns on the left, a typed constant on the
 * right, a data type code, an operator code, an axis, and whether the comparison is general or
 * value. CLASS, CONSTRUCTOR and INCLUDE_META_NODE describe the class, its seven-argument
 * constructor and includeMetaNode for the codegen package, so an instance can be built and then
 * given columns one by one. After construction, the accessors read the parts, and setOperator and
 * setRightHandSide replace the operator and constant. The class can also throw operand errors for
 * value comparisons and record index usage in the dynamic context's optimization record.
 */
package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TimeZoned;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.optimizer.OptimizationRecord;

public class	SimpleRestriction
{
	/**
	 * Used only by notifyOfIndexUsage, to reach the optimization record.
	 */
	private final DynamicContext			m_dynamicContext;
	protected final String						m_lexical;
	protected final boolean						m_isGeneral;
	protected final FieldSet					m_fieldSet;
	/**
	 * Not final because setRightHandSide can replace the constant; m_operator likewise changes
	 * through setOperator.
	 */
	protected TypedValue						m_typedValue;
	protected final int							m_dataType;
	protected int								m_operator;
	protected final int							m_axis;

	public	static final ClassInfo		CLASS =
												new ClassInfo(SimpleRestriction.class);

	/**
	 * The parameter types match the constructor's parameter list in order, so the two must change
	 * together.
	 */
	public	static final ConstructorInfo	CONSTRUCTOR =
		new ConstructorInfo(
			SimpleRestriction.class,
			new Class[]
			{
				DynamicContext.class,
				String.class,
				boolean.class,
				TypedValue.class,
				int.class,
				int.class,
				int.class
			}
		);

	public	static final MethodInfo			INCLUDE_META_NODE		=
												new MethodInfo(SimpleRestriction.class,
													"includeMetaNode", int.class, void.class);


	public SimpleRestriction(
		DynamicContext	dynamicContext,
		String			lexical,
		boolean			isGeneral,
		TypedValue		typedValue,
		int				dataType,
		int				operator,
		int				axis)
	{
		// These are assertions only; with assertions off, a null typedValue fails on the getTypeId
		// call below.
		assert lexical != null :
						"SimpleRestriction(): lexical is null.";
		assert typedValue != null :
						"SimpleRestriction(): typedValue is null.";

		m_dynamicContext		= dynamicContext;
		m_lexical				= lexical;
		m_isGeneral				= isGeneral;
		// Starts with no columns; includeMetaNode adds them.
		m_fieldSet				= new FieldSet();
		m_typedValue			= typedValue;
		m_dataType				= dataType;
		m_operator				= operator;
		m_axis					= axis;

		// When the constant's type has a dynamic cast, the value is treated as TimeZoned and asked
		// to infer its timezone, so such values must implement TimeZoned.
		if (TypeUtility.castIsDynamic(m_typedValue.getTypeId()))
			((TimeZoned) m_typedValue).inferTimezone();
		
	}
	public String toString()
	{
		StringBuffer	buf			= new StringBuffer();
		BitVector.Iterator	fieldsIter;
		int				i;

		buf.append("simple-restriction of [");
		buf.append(m_lexical);
		buf.append("] -- fields are (");
		fieldsIter = m_fieldSet.getFields();
		// The first field goes in without a separator and the loop adds a comma before each later
		// one, stopping when next() returns a negative index; fields 2 and 5 print as "(2,5)".
		buf.append(fieldsIter.next());
		for (i = fieldsIter.next(); i >= 0; i = fieldsIter.next())
		{
			buf.append(',');
			buf.append(i);
		}
		buf.append("), constant is ");
		buf.append(m_typedValue);
		buf.append(", data type is ");
		// The data type and operator codes index the NAMES arrays directly, so they must lie
		// within those arrays' bounds.
		buf.append(DataTypes.NAMES[m_dataType]);
		buf.append(", operator is ");
		buf.append(Operators.NAMES[m_operator]);
		buf.append('(');
		buf.append(m_isGeneral ? "general" : "value");
		buf.append(')');

		return	buf.toString();
	}
	public final String getLexical()
	{
		return	m_lexical;
	}
	public final boolean isGeneral()
	{
		return	m_isGeneral;
	}
	public final FieldSet	getLeftHandSide()
	{
		return	m_fieldSet;
	}
	public final TypedValue	getRightHandSide()
	{
		return	m_typedValue;
	}
	public final void	setOperator(int operator)
	{
		m_operator	= operator;
	}
	public final void	setRightHandSide(TypedValue typedValue)
	{
		m_typedValue	= typedValue;
	}
	public final int	getDataType()
	{
		return	m_dataType;
	}
	public final int	getOperator()
	{
		return	m_operator;
	}
	/**
	 * The column must be non-negative.
	 */
	public final void	includeMetaNode(int column)
	{
		assert column >= 0 :
				"SimpleRestriction::includeMetaNode(): index is negative.";

		m_fieldSet.include(column);
	}
	public final int	getAxis()
	{
		return	m_axis;
	}
	/**
	 * Always throws, built from the lexical form of the restriction, so a call never returns
	 * normally.
	 */
	public final void		issueValueEmptyException() throws TLException
	{
		throw
			DynamicException.valueCompareOperandNotSingle(
											m_lexical);
	}
	public final void		issueValueNotSingleException() throws TLException
	{
		throw
			DynamicException.valueCompareOperandNotSingle(
											m_lexical);
	}
	/**
	 * Records an "index-usage" event for this restriction's lexical text, with detail text made of
	 * the index name, " - ", and the name of the data type code.
	 */
	public final void	notifyOfIndexUsage(String indexName, int dataType)
			throws TLException
	{
		m_dynamicContext.getOptimizationRecord().onOptimization("index-usage",
													m_lexical,
													OptimizationRecord.INDEX_OPTIMIZATION,
													indexName + " - " +
													DataTypes.NAMES[dataType]);
	}
}
