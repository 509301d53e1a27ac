package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * One cached item (a node tree or an atomic value) of a cache, read through
 * <code>CacheSequence</code>s.
 */
public interface CacheEntry {

	/**
	 * The class constant used by generated code.
	 */
	public static final ClassInfo CLASS = new ClassInfo(CacheEntry.class);

	/**
	 * Returns the identifier of the entry.
	 */
	int getId();

	/**
	 * Adds a reference to the entry.
	 */
	void reference();

	/**
	 * Drops a reference to the entry; the last one frees it.
	 */
	void release();

	/**
	 * Resets the entry for reading from the start.
	 */
	void reset();

	/**
	 * Completes the entry after the last item was written.
	 */
	void flush();

	/**
	 * Moves to the next node of the entry that matches the name.
	 *
	 * @param name The name id to match.
	 * @param parent The sequence reading the parent node, or null.
	 * @param position The current position.
	 * @param idempotent Whether the call must have no side effects.
	 * @return The next position, offset by 2.
	 */
	int next(int name, CacheSequence parent, int position, boolean idempotent);

	/**
	 * Copies the node at the given position to the output sequence.
	 */
	void storeAll(int previous, int next, QueryRuntime queryRuntime, OutputSequence outputSequence, int depth) throws TLException;

	/**
	 * Copies the next node between the positions to the output sequence.
	 *
	 * @return The position after the node copied.
	 */
	int storeNext(QueryRuntime queryRuntime, OutputSequence outputSequence, int depth, int current, int end) throws TLException;

	/**
	 * Returns the type of the item at the given offset.
	 */
	ItemType getItemType(QueryRuntime queryRuntime, int offset);

	/**
	 * Binds the typed value to the value of the entry.
	 *
	 * @param queryRuntime Gives the schema type the value is annotated with.
	 * @param typedValue The value to bind.
	 * @param isTypeDynamic Whether the type is taken from the entry.
	 * @return The bound value.
	 */
	TypedValue bind(QueryRuntime queryRuntime, TypedValue typedValue, boolean isTypeDynamic);

	/**
	 * Returns the node identity of the entry.
	 */
	UniqueId getUniqueId();

	/**
	 * Stores the document URI of the current node into <code>result</code>.
	 */
	void getDocumentURI(XSString result) throws TLException;

	/**
	 * Stores the node kind of the current node into <code>result</code>.
	 */
	void getNodeKind(XSString result) throws TLException;

	/**
	 * Stores the name of the current node into <code>result</code>.
	 */
	void getNodeName(QueryRuntime queryRuntime, XSQName result) throws TLException;

	/**
	 * Returns an entry that shares this entry's data, positioned on a node of it.
	 */
	CacheEntry shadow(int position, int identifier);
}
