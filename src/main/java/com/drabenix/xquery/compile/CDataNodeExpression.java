/*
 * Builds the compile-time expression for a CDATA section. Translation first translates the value
 * expression, then adds a StoreCData step to the execution plan that reads from the value's
 * provider at the plan's current depth. The reported sequence type switches from the CDATA node
 * type to xs:string once fn:data has been applied.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreCData;

/**
 * Represents a clause which produces a CDATA section.
 */
public class CDataNodeExpression extends NodeExpression {

	/**
	 * public constructor
	 * 
	 */
	public CDataNodeExpression(Sequence value) {
		super(value);
	}

	/**
	 * Copy constructor
	 * 
	 */
	private CDataNodeExpression(CDataNodeExpression cdataExpression) {
		super(cdataExpression);
	}

	/***************************************************************************
	 * TypeExpression interface implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	public SequenceType getSequenceType() {
		// m_fnData is inherited state; after fn:data is applied, callers see the atomized string
		// type instead of the node type.
		return m_fnData ? FNDATA_TYPE : SEQUENCE_TYPE;
	}

	/***************************************************************************
	 * DOMNode interface implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc} CDATA section node type.
	 */
	public int getNodeType() {
		return 4;
	}

	/***************************************************************************
	 * Expression abstract interface implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	public final Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException {
		// The value is translated first, so its steps enter the plan before the StoreCData that
		// consumes them.
		Provider provider = getValue().translate(executionPlan, contextStep);

		executionPlan.add(new StoreCData(provider, executionPlan.getDepth(), m_lexicalValue));

		// The value's provider is returned rather than the StoreCData, which is registered on the
		// plan instead.
		return provider;
	}

	/***************************************************************************
	 * Object interface implementation
	 **************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	public Sequence copy() {
		// The copy holds no fields of its own, since this class keeps only static types.
		return new CDataNodeExpression(this);
	}

	/***************************************************************************
	 * static final references
	 **************************************************************************/

	private static final SequenceType SEQUENCE_TYPE = new SequenceType(SimpleNode.CDATA,
			-4);
	/**
	 * Both types are shared by every instance, so changing either would change the type that every
	 * CDATA expression reports.
	 */
	private static final SequenceType FNDATA_TYPE = new SequenceType(BaseAtomicType.XS_STRING,
			-4);

}
