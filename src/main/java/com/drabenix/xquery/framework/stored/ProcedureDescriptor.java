package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.ProcedureCall;

/**
 * Function descriptor for a stored procedure.
 */
public class ProcedureDescriptor
	extends FunctionDescriptor
	implements Decorator, Transformer
{
	//---Constants-----------------------------------------------------------------------------------------------------

	/**
	 * The any type.
	 */
	protected static final SequenceType[] ANY_TYPE =
	{
		new SequenceType(Item.ITEM, SequenceType.ZERO_OR_MORE)
	};

	//---Instance members----------------------------------------------------------------------------------------------

	/**
	 * The index of the procedure.
	 */
	protected int m_index;

	//---Generic constructors-------------------------------------------------------------------------------------------
	/**
	 * Creates a function descriptor from the given name and
	 *   stored procedure.
	 *
	 * @param name The qualified name of the procedure.
	 * @param procedure The stored procedure describing
	 *   the function to create.
	 * @param index The index of the procedure.
	 */
	public ProcedureDescriptor(
		final QName name,
		final StoredProcedure procedure,
		int index)
	{
		// The descriptor acts as its own decorator and transformer, so calls are resolved through
		// getBase, translateArgs and translate below.
		m_decorator = this;
		m_transformer = this;

		m_name = name;
		m_index = index;
		m_returnType = ANY_TYPE;
		// A procedure has a single signature, built from the types of its external variables, so
		// the argument count equals their number.
		m_signatures = new SequenceType[][] { procedure.getExternalVariableTypes() };
	}

	/**
	 * Constructs a function descriptor. This must not be used
	 *   in instances; its purpose is to simplify
	 *   specializations.
	 */
	protected ProcedureDescriptor()
	{
	}

	/**
	 * @return the index of the procedure
	 */
	public int getIndex()
	{
		return m_index;
	}

	/**
	 * @return m_name.getLocalName()
	 */
	public CharArrayReference getProcedureName()
	{
		return m_name.getLocalName();
	}

	//---Decorator implementation---------------------------------------------------------------------------------------

	/**
	 * @see com.drabenix.xquery.functions.Decorator#getBase(com.drabenix.xquery.compile.ArgumentList)
	 */
	public MetaReferenceSet getBase(
		final ArgumentList arguments)
		throws TLException
	{
		// Procedure results are not bound to any input document, so the virtual base is used.
		return StaticContext.getVirtualBase();
	}

	//---Transform implementation---------------------------------------------------------------------------------------

	/**
	 * @see com.drabenix.xquery.functions.Transformer#translateArgs(com.drabenix.xquery.plan.ExecutionPlan, com.drabenix.xquery.compile.ArgumentList, com.drabenix.xquery.compile.types.SequenceType[], SequenceType, com.drabenix.xquery.plan.physical.Provider)
	 */
	public Provider[] translateArgs(
		ExecutionPlan plan,
		ArgumentList arguments,
		final SequenceType[] signature,
		final SequenceType returnType,
		final Provider contextItemProvider)
		throws TLException
	{
		assert plan != null : "ExecutionPlan is null.";

		assert signature != null : "Signature is null.";

		// Each argument must line up with a type in the signature by position.
		assert arguments != null && arguments.getCount() == signature.length :
			"Arguments is null.";

		Provider[] providers;
		providers = new Provider[signature.length];

		// The loop runs from the last argument to the first, so Argument nodes are added to the
		// plan in reverse order, but each one is stored in providers at its own position.
		for (int i = signature.length - 1; i >= 0; --i)
		{
			Sequence sequence = arguments.argumentAt(i);
			SequenceType type = signature[i];

			int inputMode =
				FunctionCallExpression.argInputMode(sequence);
			Provider provider =
				sequence.translate(plan, contextItemProvider);

			Argument argument = new Argument(
				arguments.getOwner().getLexicalValue(),
				sequence.getLexicalValue(),
				provider,
				type,
				inputMode);
			// The procedure rewinds a bound sequence only if it is the argument's own, so the
			// argument keeps its items instead of handing on its provider's live sequence.
			argument.doNotOptimize();
			// An argument that reads whole nodes has its path read them whole too.
			if (inputMode == InputMode.NAVIGATE_ALL) argument.require(Provider.STORE_ALL);
			// The procedure rewinds its parameter after each read, so the argument's own
			// sequence keeps its nodes.
			argument.require(Provider.RESET);
			plan.add(argument);

			providers[i] = argument;
		}

		return providers;
	}

	/**
	 * @see com.drabenix.xquery.functions.Transformer#translate(com.drabenix.xquery.plan.ExecutionPlan, com.drabenix.xquery.compile.ArgumentList, com.drabenix.xquery.plan.physical.Provider[], com.drabenix.xquery.compile.types.SequenceType, com.drabenix.xquery.plan.physical.Provider)
	 */
	public Provider translate(final ExecutionPlan plan,
		final ArgumentList arguments,
		final Provider[] arg,
		final SequenceType returnType,
		final Provider contextItemProvider)
		throws TLException
	{
		// Always checks against the one stored signature, m_signatures[0], while the return type
		// comes from the caller rather than from m_returnType.
		ProcedureCall call =
			new ProcedureCall(
				arguments.getOwner().getLexicalValue(),
				m_name,
				arg,
				m_signatures[0],
				returnType);

		plan.add(call);

		return call;
	}
}
