package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;

/**
 * A cache that takes the node identities of the items it stores from their input sequence.
 */
public interface NodeIdentity {

	/**
	 * The class constant used by generated code.
	 */
	public static final ClassInfo CLASS = new ClassInfo(NodeIdentity.class);

	/**
	 * setUniqueIdFromInputSequence(InputSequence)
	 */
	public static final MethodInfo SET_UNIQUE_ID_FROM_INPUT_SEQUENCE = new MethodInfo(
		NodeIdentity.class, "setUniqueIdFromInputSequence",
		InputSequence.class,
		void.class);

	/**
	 * Takes the identity of the next stored node from the current item of the sequence.
	 */
	void setUniqueIdFromInputSequence(InputSequence inputSequence) throws TLException;
}
