/*
 * Extends TextIterator with a TypedValueNodeIterator as its node source, so that words come from
 * the typed value of an Item. bind stores the item and calls refresh, which resets the base state
 * and rebinds the node iterator to the item's typed value; refresh therefore needs bind to have
 * run first. The static CLASS, CONSTRUCTOR and BIND descriptors expose the class, its constructor
 * and bind(Item) to the codegen package.
 */
package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.Item;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.TypedValueNodeIterator;

/**
 * A text iterator over the typed value of a bound item.
 */
public class SequencedTextIterator extends TextIterator {

	private Item m_item;

	private final TypedValueNodeIterator m_typedValueNodeIterator;

	public SequencedTextIterator() {
		super(new TypedValueNodeIterator());
		// The iterator is kept in a typed field so refresh can rebind it directly; the cast holds
		// because the constructor handed this same iterator to the superclass.
		m_typedValueNodeIterator = (TypedValueNodeIterator) getNodeIterator();
	}

	public void refresh() throws TLException {
		super.refresh();
		m_typedValueNodeIterator.bind(m_item.getTypedValue());
	}

	public final void bind(Item item) throws TLException {
		m_item = item;
		refresh();
	}

	public static final ClassInfo CLASS = new ClassInfo(SequencedTextIterator.sequencedTextIteratorClass == null ? SequencedTextIterator.sequencedTextIteratorClass = loadClass("com.drabenix.xquery.fulltext.io.SequencedTextIterator") : SequencedTextIterator.sequencedTextIteratorClass);
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(SequencedTextIterator.sequencedTextIteratorClass == null ? SequencedTextIterator.sequencedTextIteratorClass = loadClass("com.drabenix.xquery.fulltext.io.SequencedTextIterator") : SequencedTextIterator.sequencedTextIteratorClass);
	static Class sequencedTextIteratorClass;

	public static final MethodInfo BIND = new MethodInfo(SequencedTextIterator.sequencedTextIteratorClass == null ? SequencedTextIterator.sequencedTextIteratorClass = loadClass("com.drabenix.xquery.fulltext.io.SequencedTextIterator") : SequencedTextIterator.sequencedTextIteratorClass, "bind", SequencedTextIterator.itemClass == null ? SequencedTextIterator.itemClass = loadClass("com.drabenix.xml.types.Item") : SequencedTextIterator.itemClass, void.class);
	static Class itemClass;
}
