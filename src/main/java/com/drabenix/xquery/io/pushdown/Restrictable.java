package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * A sequence that accepts restrictions pushed down to it. Generated code calls it through
 * <code>invokeinterface</code>, so it must stay an interface.
 */
public interface Restrictable {

	/**
	 * The class constant used by generated code.
	 */
	public static final ClassInfo CLASS = new ClassInfo(Restrictable.class);

	/**
	 * restrict(int, SimpleRestriction)
	 */
	public static final MethodInfo RESTRICT_SIMPLE = new MethodInfo(
		Restrictable.class, "restrict",
		new Class[] { int.class, SimpleRestriction.class },
		void.class);

	/**
	 * Removes duplicate items.
	 */
	void distinct() throws TLException;

	/**
	 * Keeps only items for which the fields exist.
	 *
	 * @param orGroup The or-group of the restriction.
	 */
	void exists(int orGroup, FieldSet fieldSet) throws TLException;

	/**
	 * Keeps only items for which the fields are empty.
	 *
	 * @param orGroup The or-group of the restriction.
	 */
	void empty(int orGroup, FieldSet fieldSet) throws TLException;

	/**
	 * Adds a comparison of a field with a value.
	 *
	 * @param orGroup The or-group of the restriction.
	 */
	void restrict(int orGroup, SimpleRestriction restriction) throws TLException;

	/**
	 * Adds a comparison of two fields.
	 *
	 * @param orGroup The or-group of the restriction.
	 */
	void restrict(int orGroup, BinaryRestriction restriction) throws TLException;
}
