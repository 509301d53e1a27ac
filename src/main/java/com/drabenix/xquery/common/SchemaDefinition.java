package com.drabenix.xquery.common;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;

/**
 * The structure of the documents of a queriable as a tree of meta nodes, and the axis lookups
 * over it. Generated code calls it through <code>invokeinterface</code>, so it must stay an
 * interface.
 */
public interface SchemaDefinition {

	/**
	 * The wildcard name <code>*:*</code>: the name of the root meta node and the "no name
	 * filter" marker of the lookups.
	 */
	public static final QName ANY = new QName(new CharString("*"), new CharString("*"));

	/**
	 * The master root above every document, compared by identity.
	 */
	public static final MetaNode PSEUDO_ROOT = new AbstractMetaNode();

	/**
	 * Returns the meta node with the given handle.
	 */
	MetaNode getMetaNode(int handle);

	/**
	 * Returns the root meta node.
	 */
	MetaNode getRoot();

	/**
	 * Returns the number of meta nodes.
	 */
	int getNodeCount();

	/**
	 * Adds to the iterator the meta nodes reached from <code>base</code> along the axis that
	 * match the name and the type.
	 *
	 * @param schemaIterator Receives the meta nodes found.
	 * @param axis The axis (see <code>AxisTypes</code>).
	 * @param name The name test, or <code>ANY</code>.
	 * @param typeTest The type test, or null.
	 * @param base The meta node the axis starts from.
	 */
	void getMetaNodes(SchemaIterator schemaIterator, int axis, QName name, SchemaComponent typeTest, MetaNode base);

	/**
	 * Adds to the iterator the binary meta nodes of the given content type reached from
	 * <code>base</code> along the axis.
	 */
	void getBinaryMetaNodes(SchemaIterator schemaIterator, int axis, CharSequence contentType, MetaNode base);

	/**
	 * Adds the matching children of <code>base</code>.
	 */
	void getChildNodes(SchemaIterator schemaIterator, QName name, SchemaComponent typeTest, MetaNode base);

	/**
	 * Adds the matching attributes of <code>base</code>.
	 */
	void getAttributeNodes(SchemaIterator schemaIterator, QName name, SchemaComponent typeTest, MetaNode base);

	/**
	 * Adds the parent of <code>base</code> if it matches.
	 */
	void getParentNodes(SchemaIterator schemaIterator, QName name, SchemaComponent typeTest, MetaNode base);

	/**
	 * Adds <code>base</code> itself if it matches.
	 */
	void getSelfNode(SchemaIterator schemaIterator, QName name, SchemaComponent typeTest, MetaNode base);

	/**
	 * Adds the matching descendants of <code>base</code>, and <code>base</code> itself when
	 * <code>includeSelf</code> is set.
	 */
	void getDescendantNodes(SchemaIterator schemaIterator, QName name, SchemaComponent typeTest, MetaNode base, boolean includeSelf);

	/**
	 * Adds the matching ancestors of <code>base</code>, and <code>base</code> itself when
	 * <code>includeSelf</code> is set.
	 */
	void getAncestorNodes(SchemaIterator schemaIterator, QName name, SchemaComponent typeTest, MetaNode base, boolean includeSelf);
}
