package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreBinary;

/**
 * Represents a clause which produces a binary node.
 */
public class BinaryNodeExpression extends NodeExpression {

	public BinaryNodeExpression(Sequence value) {
		super(value);
		// The occurrence indicator used for a node is -3.
		setSequenceType(new SequenceType(new Binary(), SequenceType.ZERO_OR_ONE));
	}

	/**
	 * public constructor
	 * 
	 */
	public BinaryNodeExpression(Sequence value, CharArrayReference contentType) {
		super(value);
		m_contentType = contentType;
		setSequenceType(new SequenceType(new Binary(contentType), SequenceType.ZERO_OR_ONE));
	}

	/**
	 * Copy constructor
	 * 
	 */
	private BinaryNodeExpression(BinaryNodeExpression binaryNodeExpression) {
		super(binaryNodeExpression);
		m_contentType = binaryNodeExpression.m_contentType;
	}

	/**
	 * Returns the string type when fn:data is applied, otherwise the node's
	 * sequence type.
	 */
	public SequenceType getSequenceType() {
		// When fn:data is applied the result is a string, not a binary node.
		return m_fnData ? FNDATA_TYPE
				: m_sequenceType;
	}

	/***************************************************************************
	 * DOMNode interface implementation
	 **************************************************************************/

	/**
	 * return back the node type
	 * 
	 */
	public int getNodeType() {
		// 18 is outside the standard DOM node types and is used here for binary nodes.
		return 18;
	}

	/***************************************************************************
	 * Expression abstract interface implementation
	 **************************************************************************/

	/**
	 * this method is used to translate an expression
	 */
	public final Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException {
		// The state is pushed so the storeAsText and storeAsBinary changes below are undone by
		// popState at the end.
		executionPlan.pushState();
		executionPlan.storeAsText(false);

		boolean isBinaryOutput = executionPlan.isBinaryOutput();

		Provider store;

		// if we are already in a binary node we don't bother composing another
		// layer
		if (!isBinaryOutput) {
			executionPlan.addComposition();

			executionPlan.increaseScope();
			StoreBinary physicalStoreBinary = new StoreBinary(getLexicalValue(), executionPlan.getDepth(), m_contentType);
			executionPlan.add(physicalStoreBinary);
			// The flag is set after the start marker is added, so the value composed next is
			// stored as binary data.
			executionPlan.storeAsBinary(true);

			store = getValue().compose(executionPlan, contextStep);

			// The end marker must be added before the scope is decreased, so it pairs with the
			// start at the same depth.
			executionPlan.add(physicalStoreBinary.getEnd());
			executionPlan.decreaseScope();
		} else {
			store = getValue().compose(executionPlan, contextStep);
		}

		executionPlan.popState();

		return store;
	}

	/***************************************************************************
	 * Object interface implementation
	 **************************************************************************/

	/**
	 * return back a copy of the this object
	 */
	public Sequence copy() {
		return new BinaryNodeExpression(this);
	}

	/***************************************************************************
	 * Private data members
	 **************************************************************************/

	private CharSequence m_contentType;

	/***************************************************************************
	 * static final references
	 **************************************************************************/

	private static final SequenceType FNDATA_TYPE = new SequenceType(BaseAtomicType.XS_STRING,
			SequenceType.EXACTLY_ONE);

}
