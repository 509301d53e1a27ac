package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * The central pull sequence: a forward-only cursor over XDM items.
 * <p>
 * The lifecycle is <code>create</code>, <code>includeMetaNode</code>, <code>start</code>,
 * then <code>next</code>/<code>hasNext</code> over the items, and finally <code>end</code>.
 * On each item the sequence exposes its typed value, its node identity and its accessor
 * properties, and it can copy the current item to an <code>OutputSequence</code>.
 * Generated code calls it through <code>invokeinterface</code>, so it must stay an interface.
 */
public interface InputSequence extends Item {

	/**
	 * The class constant used by generated code.
	 */
	public static final ClassInfo CLASS = new ClassInfo(InputSequence.class);

	/**
	 * getItemType()
	 */
	public static final MethodInfo GET_ITEM_TYPE = new MethodInfo(
		InputSequence.class, "getItemType",
		ItemType.class);

	/**
	 * getUniqueId()
	 */
	public static final MethodInfo GET_UNIQUE_ID = new MethodInfo(
		InputSequence.class, "getUniqueId",
		UniqueId.class);

	/**
	 * next()
	 */
	public static final MethodInfo NEXT = new MethodInfo(
		InputSequence.class, "next",
		boolean.class);

	/**
	 * reset()
	 */
	public static final MethodInfo RESET = new MethodInfo(
		InputSequence.class, "reset",
		void.class);

	/**
	 * Prepares the sequence for the given axis and input mode.
	 *
	 * @param axis The axis or scope the sequence is created for.
	 * @param inputMode The input mode (see <code>InputMode</code>).
	 * @param isResetRequired Whether the sequence will be reset and read again.
	 */
	void create(int axis, int inputMode, boolean isResetRequired) throws TLException;

	/**
	 * Announces a meta node the consumer wants to see.
	 *
	 * @param parent The parent meta-node handle.
	 * @param index The meta-node handle.
	 */
	void includeMetaNode(int parent, int index) throws TLException;

	/**
	 * Creates a sequence ready to be read with the given settings, possibly this one.
	 */
	InputSequence load(int axis, int inputMode, boolean isResetRequired) throws TLException;

	/**
	 * Starts the iteration.
	 */
	void start() throws TLException;

	/**
	 * Tells whether another item follows the current one.
	 */
	boolean hasNext() throws TLException;

	/**
	 * Moves to the next item.
	 *
	 * @return false at the end of the sequence.
	 */
	boolean next() throws TLException;

	/**
	 * Copies the current item (and what follows, for sequences whose items are events)
	 * to the output sequence.
	 *
	 * @param outputSequence The target.
	 * @param depth The depth at which the item is stored.
	 */
	void storeAll(OutputSequence outputSequence, int depth) throws TLException;

	/**
	 * Copies the current item to a raw (binary) output sequence.
	 */
	void storeAsBinary(RawOutputSequence rawOutputSequence) throws TLException;

	/**
	 * Ends the iteration.
	 */
	void end() throws TLException;

	/**
	 * Resets the sequence so that it can be read again from the start.
	 */
	void reset();

	/**
	 * Tells whether the sequence holds no item.
	 */
	boolean isEmpty() throws TLException;

	/**
	 * Returns the typed value of the current item.
	 */
	TypedValue getTypedValue() throws TLException;

	/**
	 * Returns the node identity of the current item.
	 */
	UniqueId getUniqueId() throws TLException;

	/**
	 * Returns the type of the current item.
	 */
	ItemType getItemType() throws TLException;

	/**
	 * Stores the named property of the sequence into <code>result</code>.
	 */
	void getProperty(TypedValue result, QName name) throws TLException;

	/**
	 * Stores the document URI of the current node (dm:document-uri) into <code>result</code>.
	 */
	void getDocumentURI(XSString result) throws TLException;

	/**
	 * Stores the node kind of the current node (dm:node-kind) into <code>result</code>.
	 */
	void getNodeKind(XSString result) throws TLException;

	/**
	 * Stores the name of the current node (dm:node-name) into <code>result</code>.
	 */
	void getNodeName(XSQName result) throws TLException;
}
