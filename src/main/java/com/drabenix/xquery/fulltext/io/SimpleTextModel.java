package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;

/**
 * A fulltext model that feeds the text of a single node to the text
 * iterator. Once the kind of the first node is known, events for nodes
 * of other kinds are ignored; text inside an element is passed on
 * without marking any boundaries.
 *
 * <p>
 * A single instance of this class is used to perform fulltext processing
 * over multiple nodes. To reuse the model for a new node, use the {@link
 * #refresh()} method.
 */
public class SimpleTextModel extends FullTextModel {

    // Kind code of the node being processed, or -1 before the first event
    private int m_currentNodeType;

	private boolean m_isExhausted;

	public void initialize(QueryRuntime runtime,
						   BaseTextIterator baseTextIterator) {
		super.initialize(runtime, baseTextIterator);
		refresh();
	}

	public void refresh() {
		m_currentNodeType = -1;
		m_isExhausted = false;
	}

    public boolean isMoreDataRequired() {
		return !m_isExhausted;
	}

    public final void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		// The first event fixes the node kind; events of other kinds after it are ignored until
		// refresh.
		if (m_currentNodeType < 0 || m_currentNodeType == 2) {
			m_currentNodeType = 2;
			m_isExhausted = isComplete;
			m_baseTextIterator.assign(value);
		}
	}

    public final void storeCData(CharArrayReference data, int depth, boolean isComplete) throws TLException {
		// Text or CDATA directly after an element start is accepted; the kind then becomes text,
		// so any later element event is ignored.
		if (m_currentNodeType < 0 || m_currentNodeType == 1 || m_currentNodeType == 3) {
			m_currentNodeType = 3;
			m_isExhausted = isComplete;
			m_baseTextIterator.assign(data);
		}
	}

    public final void storeComment(CharArrayReference data, int depth, boolean isComplete) throws TLException {
		if (m_currentNodeType < 0 || m_currentNodeType == 8) {
			m_currentNodeType = 8;
			m_isExhausted = isComplete;
			m_baseTextIterator.assign(data);
		}
	}

    public final void storeElement(CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean isNil) throws TLException {
		// An element only records its kind; its text children supply the content, with no
		// boundaries marked between them.
		if (m_currentNodeType < 0) {
			m_currentNodeType = 1;
		}
	}

    public final void storePI(CharArrayReference target, CharArrayReference data, int depth, CharArrayReference whiteSpace, boolean isComplete) throws TLException {
		if (m_currentNodeType < 0 || m_currentNodeType == 7) {
			m_currentNodeType = 7;
			m_isExhausted = isComplete;
			m_baseTextIterator.assign(data);
		}
	}

    public final void storeText(CharArrayReference data, int depth, boolean isComplete) throws TLException {
		if (m_currentNodeType < 0 || m_currentNodeType == 1 || m_currentNodeType == 3) {
			m_currentNodeType = 3;
			m_isExhausted = isComplete;
			m_baseTextIterator.assign(data);
		}
	}

    public final void storeTypedValue(TypedValue value) throws TLException {
		if (m_currentNodeType < 0 || m_currentNodeType == 16) {
			m_currentNodeType = 16;
			// A typed value is always the whole content, so no more data is needed after it.
			m_isExhausted = true;
			m_baseTextIterator.assign(value);
		}
	}

	/**
	 * Class and constructor descriptors for generated code; the class is loaded by name once and
	 * cached in simpleTextModelClass.
	 */
	public static final ClassInfo CLASS = new ClassInfo(SimpleTextModel.simpleTextModelClass == null ? SimpleTextModel.simpleTextModelClass = loadClass("com.drabenix.xquery.fulltext.io.SimpleTextModel") : SimpleTextModel.simpleTextModelClass);
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(SimpleTextModel.simpleTextModelClass == null ? SimpleTextModel.simpleTextModelClass = loadClass("com.drabenix.xquery.fulltext.io.SimpleTextModel") : SimpleTextModel.simpleTextModelClass);
	static Class simpleTextModelClass;
}
