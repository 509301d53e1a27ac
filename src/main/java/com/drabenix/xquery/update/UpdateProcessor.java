/*
 * Declares the contract for an object that applies node updates (insert beside or inside a node,
 * delete, replace, replace value and rename), each aimed at a target node by its UniqueId and
 * reporting errors as TLException. It also declares hooks for setup with a QueryRuntime, binding
 * to context items, start and end, and bracketing an update, plus queries for document order and
 * the failed-update count. Beside the abstract methods it keeps a ClassInfo and MethodInfo
 * constants that record each method's name, parameter classes and return class for the codegen
 * types.
 */
package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;

public interface UpdateProcessor {
	
	/**
	 * Descriptor of this interface type itself, used alongside the MethodInfo constants below.
	 */
	static final ClassInfo CLASS = new ClassInfo(UpdateProcessor.class);
	
	/**
	 * Each MethodInfo gives the declaring class, the method name, its parameter classes and then
	 * its return class: one class for a single parameter, an array for several, and only the
	 * return class when there are none.
	 */
	static final MethodInfo BIND_TO = new MethodInfo(UpdateProcessor.class, "bindTo", InputSequence.class, void.class);
	static final MethodInfo DELETE = new MethodInfo(UpdateProcessor.class, "delete", UniqueId.class, void.class);
	static final MethodInfo END = new MethodInfo(UpdateProcessor.class, "end", void.class);
	static final MethodInfo INITIALIZE = new MethodInfo(UpdateProcessor.class, "initialize", QueryRuntime.class, void.class);
	/**
	 * The boolean parameter here lines up with afterSibling in insert, and in INSERT_CHILD with
	 * asLast.
	 */
	static final MethodInfo INSERT = new MethodInfo(UpdateProcessor.class, "insert", new Class[] { UniqueId.class, InputSequence.class, boolean.class }, void.class);
	static final MethodInfo INSERT_CHILD = new MethodInfo(UpdateProcessor.class, "insertChild", new Class[] { UniqueId.class, InputSequence.class, boolean.class }, void.class);
	static final MethodInfo RENAME = new MethodInfo(UpdateProcessor.class, "rename", new Class[] { UniqueId.class, QName.class }, void.class);
	static final MethodInfo REPLACE = new MethodInfo(UpdateProcessor.class, "replace", new Class[] { UniqueId.class, InputSequence.class }, void.class);
	static final MethodInfo REPLACE_VALUE = new MethodInfo(UpdateProcessor.class, "replaceValue", new Class[] { UniqueId.class, TypedValue.class }, void.class);
	/**
	 * Both replaceValue overloads share one name, so this descriptor differs from REPLACE_VALUE
	 * only by its InputSequence parameter class.
	 */
	static final MethodInfo REPLACE_VALUE_SEQUENCE = new MethodInfo(UpdateProcessor.class, "replaceValue", new Class[] { UniqueId.class, InputSequence.class }, void.class);
	static final MethodInfo START = new MethodInfo(UpdateProcessor.class, "start", void.class);
	static final MethodInfo BEGIN_UPDATE = new MethodInfo(UpdateProcessor.class, "beginUpdate", void.class);
	static final MethodInfo END_UPDATE = new MethodInfo(UpdateProcessor.class, "endUpdate", void.class);
	
	/**
	 * Unlike the others, this descriptor's return class is int, matching countFailedUpdates.
	 */
	static final MethodInfo COUNT_FAILED_UPDATES = new MethodInfo(UpdateProcessor.class, "countFailedUpdates", int.class);
	
	void initialize(QueryRuntime queryRuntime) throws TLException;
	
	void bindTo(InputSequence contextItems) throws TLException;
	
	void start() throws TLException;
	
	void end() throws TLException;

	/**
	 * When afterSibling is true the new nodes go after the target node, otherwise before it.
	 */
	void insert(UniqueId nodeId, InputSequence nodeSource, boolean afterSibling) throws TLException;
	
	/**
	 * When asLast is true the nodes become the last children of the target, otherwise the first.
	 */
	void insertChild(UniqueId nodeId, InputSequence nodeSource, boolean asLast) throws TLException;
	
	void delete(UniqueId nodeId) throws TLException;
	
	void replace(UniqueId nodeId, InputSequence replacementNodes) throws TLException;
	
	void replaceValue(UniqueId nodeId, TypedValue newValue) throws TLException;
	
	/**
	 * Overload taking the new value as a sequence rather than a single TypedValue.
	 */
	void replaceValue(UniqueId nodeId, InputSequence replacementValue) throws TLException;
	
	void rename(UniqueId nodeId, QName newName) throws TLException;

	void beginUpdate() throws TLException;
	
	void endUpdate() throws TLException;
	
	boolean isDocumentOrderRequired();
	
	int countFailedUpdates();
	
}
