package com.drabenix.xquery.join;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.io.InputSequence;

/**
 * A queriable that can load a document or a collection restricted by a join with another
 * sequence, when both sides are compatible (for example in the same store).
 */
public interface JoinCompatible {

	/**
	 * The internal name of this interface, for the constant pool.
	 */
	public static final CharArrayReference CP_NAME = CodeGenerator.internalizeClassName(JoinCompatible.class);

	/**
	 * The name of <code>joinDocument</code>.
	 */
	public static final CharArrayReference JOIN_DOC_METHOD = new CharString("joinDocument");

	/**
	 * The name of <code>joinCollection</code>.
	 */
	public static final CharArrayReference JOIN_COLL_METHOD = new CharString("joinCollection");

	/**
	 * The descriptor of <code>joinDocument</code>.
	 */
	public static final CharArrayReference JOIN_DOC_SIG = MethodDescriptor.getSignature(
		JoinCompatible.class, "joinDocument",
		new Class[] { InputSequence.class, QueryRuntime.class });

	/**
	 * The descriptor of <code>joinCollection</code>.
	 */
	public static final CharArrayReference JOIN_COLL_SIG = MethodDescriptor.getSignature(
		JoinCompatible.class, "joinCollection",
		new Class[] { InputSequence.class, QueryRuntime.class });

	/**
	 * Tells whether a join with the other queriable can be pushed down.
	 */
	boolean isCompatible(JoinCompatible joinCompatible);

	/**
	 * Loads the document restricted by the join with the input.
	 */
	InputSequence joinDocument(InputSequence input, QueryRuntime queryRuntime) throws TLException;

	/**
	 * Loads the collection restricted by the join with the input.
	 */
	InputSequence joinCollection(InputSequence input, QueryRuntime queryRuntime) throws TLException;

	/**
	 * Tells whether the queriable is a document.
	 */
	boolean isDocument();

	/**
	 * Tells whether the queriable is a collection.
	 */
	boolean isCollection();
}
