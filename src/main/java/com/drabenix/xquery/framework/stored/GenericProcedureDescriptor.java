package com.drabenix.xquery.framework.stored;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * Descriptor for a procedure that is not held in a procedure map, so its index is always
 * NONEXISTENT_INDEX and its return type is always the any type.
 */
public class GenericProcedureDescriptor
	extends ProcedureDescriptor
{
	/**
	 * Index used for procedures that are not held in a procedure map.
	 */
	public static final int NONEXISTENT_INDEX = -1;

	//--- Generic constructor -------------------------------------------------

	public GenericProcedureDescriptor(QName name)
	{
		m_name = name;
		m_index = NONEXISTENT_INDEX;
		m_decorator = this;
		m_transformer = this;
		m_returnType = ProcedureDescriptor.ANY_TYPE;
	}

	public final void setArgumentCount(int argumentCount)
	{
		// A count of zero gives a single empty signature; a negative count makes the array
		// allocation throw.
		SequenceType[] signature = new SequenceType[argumentCount];
		for (int i = 0; i < argumentCount; ++i)
		{
			signature[i] =
				new SequenceType(BaseAtomicType.XS_ANY_TYPE, SequenceType.ZERO_OR_MORE);
		}

		// Replaces any earlier signatures with exactly one, so only one arity is ever accepted.
		m_signatures = new SequenceType[][] { signature };
	}

	/**
	 * Generic procedures always report the any type,
	 * whatever the signature.
	 *
	 * @see com.drabenix.xquery.functions.FunctionDescriptor#getReturnType(SequenceType[])
	 */
	public final SequenceType getReturnType(SequenceType[] signature)
	{
		return ProcedureDescriptor.ANY_TYPE[0];
	}
}
