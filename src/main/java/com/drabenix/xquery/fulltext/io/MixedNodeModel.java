/*
 * Receives parse events for one node at a time and feeds that node's text to the base text
 * iterator, deciding where word, sentence and paragraph boundaries fall. The first store call
 * after refresh fixes the node kind, and later events of another kind are dropped, except that
 * text and CDATA inside an element are passed on. For attributes, comments, processing
 * instructions, lone text and typed values, the value goes straight through and isComplete ends
 * the node. For elements, storeElement compares depths to choose boundaries, and
 * isMoreDataRequired stays true until refresh. initialize must run first, because it supplies the
 * iterator and the set of paragraph elements.
 */
package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.test.XQueryTestOptions;

/**
 * A fulltext model that feeds the text of a node, including mixed element
 * content, to the text iterator and marks word, sentence and paragraph
 * boundaries between pieces of content.
 * <p>
 * A single instance of this class is used to perform fulltext processing
 * over multiple nodes. To reuse the model for a new node, use the {@link
 * #refresh()} method.
 */
public class MixedNodeModel extends FullTextModel {

    // Kind code of the node being processed, or -1 before the first event
    private int m_currentNodeType;
	/**
	 * Taken from isComplete of the node's last event, or set to true for a typed value; it is
	 * never set for an element.
	 */
	private boolean m_isExhausted;
	/**
	 * Text or CDATA at this depth or shallower starts a new word; it is Integer.MAX_VALUE after
	 * refresh, so the first content always does.
	 */
	private int m_elementDepth;
	/**
	 * Depth of the latest text or CDATA inside the element, which storeElement compares against to
	 * tell a sibling of that text from an enclosing level.
	 */
	private int m_contentDepth;
	/**
	 * True once an element appears at the same depth as preceding text (inline markup in mixed
	 * content), whose text must not break the surrounding word.
	 */
	private boolean m_isMixedContent;

	/**
	 * Unique ids of the element names that start a paragraph; while this is null, no paragraph
	 * boundary is ever marked.
	 */
	private BitVector m_paraElements;

	public MixedNodeModel() {
		this(null);
	}

	/**
	 * A non-null set passed here is kept, and initialize then skips reading the runtime option.
	 */
	public MixedNodeModel(BitVector paraElements) {
		m_paraElements = paraElements;
	}

    public void initialize(QueryRuntime runtime,
						   BaseTextIterator baseTextIterator) {
		super.initialize(runtime, baseTextIterator);
		refresh();
		
		//
		// Populate set of para-boundary elements
		//
		if (m_paraElements == null) {
			// The option holds whitespace-separated names, each optionally led by a braced part;
			// for example, "{urn:a}p div" yields the pairs (urn:a, p) and (null, div).
			CharArrayReference boundaries = runtime.getOption(XQueryTestOptions.PARAGRAPH_BOUNDARIES);
			if (boundaries != null) {
				m_paraElements = new BitVector();
				QNameTable names = runtime.getNameTable();
				int end = boundaries.length();
				CharArrayReference prefix, suffix;
				int start = 0;
				while (start < end) {
					char ch = boundaries.charAt(start);
					if (CharacterClasses.isWhitespace(ch)) {
						start += 1;
						continue;
					}

					if (ch == '{') {
						// Parse namespace
						int next = start;
						while (++next < end && (ch = boundaries.charAt(next)) != '}');
						prefix = boundaries.getSubSequence(start + 1, next);
						start = next + 1;
						ch = boundaries.charAt(start);
					}
					else {
						prefix = null;
					}

					// Parse local name
					int next = start;
					while (++next < end && !CharacterClasses.isWhitespace(boundaries.charAt(next)));
					suffix = boundaries.getSubSequence(start, next);
					// The name is resolved through the runtime's name table, so the bit set is
					// keyed by the same unique ids that storeElement tests.
					QName qname = names.get(prefix, suffix);
					m_paraElements.set(qname.getUniqueId());
					start = next;
				}
			}
		}
	}

    public void refresh() {
		m_elementDepth = Integer.MAX_VALUE;
		m_contentDepth = Integer.MAX_VALUE;
		m_isMixedContent = false;
		m_currentNodeType = -1;
		m_isExhausted = false;
    }

    public boolean isMoreDataRequired() {
		return !m_isExhausted;
	}

    public final void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		if (m_currentNodeType < 0 || m_currentNodeType == 2) {
			m_currentNodeType = 2;
			m_isExhausted = isComplete;
			m_baseTextIterator.assign(value);
		}
	}

    public final void storeCData(CharArrayReference data, int depth, boolean isComplete) throws TLException {
		if (m_currentNodeType < 0 || m_currentNodeType == 3) {
			m_currentNodeType = 3;
			m_isExhausted = isComplete;
			m_baseTextIterator.assign(data);
		}
		else if (m_currentNodeType == 1) {
			m_contentDepth = depth;
			if (depth <= m_elementDepth) {
				m_baseTextIterator.markWordBoundary();
			}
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

    /**
     * Worked example after refresh. A root element at depth 1 takes the last branch, setting
     * elementDepth to 1 and contentDepth to 0 and marking a sentence boundary. Text at depth 2
     * then sets contentDepth to 2. A child element at depth 2 matches contentDepth and turns on
     * mixed mode with elementDepth 1, so neither the child nor its text marks a boundary. In mixed
     * mode, only an element at or above elementDepth ends the run, with a word boundary. Paragraph
     * elements are tested first and override all of this.
     */
    public final void storeElement(CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean isNil) throws TLException {
		if (m_currentNodeType < 0 || m_currentNodeType == 1) {
			m_currentNodeType = 1;

			// Check whether this is a para-boundary element
			if (m_paraElements != null && m_paraElements.test(name.getUniqueId())) {
				m_baseTextIterator.markParagraphBoundary();
				m_isMixedContent = false;
				m_elementDepth = depth;
			}
			else if (m_isMixedContent) {
				if (depth <= m_elementDepth) {
					m_elementDepth = depth;
					m_isMixedContent = false;
					m_baseTextIterator.markWordBoundary();
				}
			}
			else if (depth == m_contentDepth) {
				m_elementDepth = depth - 1;
				m_isMixedContent = true;
			}
			else if (depth < m_contentDepth) {
				m_elementDepth = depth;
				m_contentDepth = depth - 1;
				m_baseTextIterator.markSentenceBoundary();
			}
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
		if (m_currentNodeType < 0 || m_currentNodeType == 3) {
			m_currentNodeType = 3;
			m_isExhausted = isComplete;
			m_baseTextIterator.assign(data);
		}
		else if (m_currentNodeType == 1) {
			m_contentDepth = depth;
			if (depth <= m_elementDepth) {
				m_baseTextIterator.markWordBoundary();
			}
			m_baseTextIterator.assign(data);
		}
	}

    public final void storeTypedValue(TypedValue value) throws TLException {
		if (m_currentNodeType < 0 || m_currentNodeType == 16) {
			m_currentNodeType = 16;
			m_isExhausted = true; // Always only one
			m_baseTextIterator.assign(value);
		}
	}

    /**
     * Marks a word boundary so the word still open at the end of the node is treated as finished.
     */
    public final void setComplete() throws TLException {
        m_baseTextIterator.markWordBoundary();
	}

	/**
	 * The class is looked up by name once and cached in mixedNodeModelClass, which CONSTRUCTOR
	 * then reuses.
	 */
	public static final ClassInfo CLASS = new ClassInfo(MixedNodeModel.mixedNodeModelClass == null ? MixedNodeModel.mixedNodeModelClass = loadClass("com.drabenix.xquery.fulltext.io.MixedNodeModel") : MixedNodeModel.mixedNodeModelClass);
	/**
	 * A missing class becomes NoClassDefFoundError, an unchecked error, so the lookup can run
	 * inside static field initializers.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(MixedNodeModel.mixedNodeModelClass == null ? MixedNodeModel.mixedNodeModelClass = loadClass("com.drabenix.xquery.fulltext.io.MixedNodeModel") : MixedNodeModel.mixedNodeModelClass);
	/**
	 * This field has no initializer, so the value cached while CLASS was initialized above is not
	 * reset when this declaration is reached.
	 */
	static Class mixedNodeModelClass;
}
