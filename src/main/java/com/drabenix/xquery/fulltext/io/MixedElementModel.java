/*
 * Turns an element stream into buffered text for a BaseTextIterator, choosing word, sentence or
 * paragraph marks from element depths. m_contentDepth tracks where text was last seen and
 * m_elementDepth the depth at or above which text starts a new word. An element met at the same
 * depth as text switches to mixed content, where inline elements join their text to the
 * surrounding words. Elements in m_paraElements, given to the constructor or read from the
 * PARAGRAPH_BOUNDARIES option, start paragraphs. refresh resets the depth state and is called by
 * initialize.
 */
package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.test.XQueryTestOptions;

public class MixedElementModel
    extends FullTextModel {

    //
    // Data
    //

    private int m_elementDepth;
    /**
     * Depth of the most recent text deeper than m_elementDepth; Integer.MAX_VALUE until such text
     * is seen.
     */
    private int m_contentDepth;
    private boolean m_isMixedContent;

    /**
     * Bits set at the unique ids of QNames that start a paragraph; null means no paragraph
     * elements.
     */
    private BitVector m_paraElements;
    /**
     * The iterator's word count at the moment the last text was stored.
     */
    private int m_lastWordIndex;
    /**
     * Content depth to fall back to when an element at the content depth follows text from which
     * no words were read.
     */
    private int m_lastContentDepth;

    //
    // Constructors
    //

    public MixedElementModel() {
        this(null);
    }
    public MixedElementModel(BitVector paraElements) {
        m_paraElements = paraElements;
    }

    //
    // FullTextModel methods
    //

    public void initialize(QueryRuntime queryRuntime, BaseTextIterator baseTextIterator) {
        super.initialize(queryRuntime, baseTextIterator);
        refresh();
        // An explicit set from the constructor takes precedence over the option.
        if (m_paraElements == null) {
            CharArrayReference paragraphBoundaries = queryRuntime.getOption(XQueryTestOptions.PARAGRAPH_BOUNDARIES);
            if (paragraphBoundaries != null) {
                m_paraElements = new BitVector();
                QNameTable nameTable = queryRuntime.getNameTable();
                int length = paragraphBoundaries.length();
                // names are whitespace separated, optionally prefixed by a {namespace}
                for (int i = 0; i < length; i++) {
                    char c = paragraphBoundaries.charAt(i);
                    if (!CharacterClasses.isWhitespace(c)) {
                        CharArrayReference uri = null;
                        // For "{urn:x}para p", the braces give uri "urn:x" and i moves to 7, so
                        // the local name is "para"; i then lands on the space at 11 and the loop's
                        // i++ starts "p" with no namespace.
                        if (c == '{') {
                            int j = i;
                            while (++j < length && paragraphBoundaries.charAt(j) != '}');
                            uri = paragraphBoundaries.getSubSequence(i + 1, j);
                            i = j + 1;
                            c = paragraphBoundaries.charAt(i);
                        }
                        int j = i;
                        while (++j < length && !CharacterClasses.isWhitespace(paragraphBoundaries.charAt(j)));
                        CharArrayReference localName = paragraphBoundaries.getSubSequence(i, j);
                        QName name = nameTable.get(uri, localName);
                        m_paraElements.set(name.getUniqueId());
                        i = j;
                    }
                }
            }
        }
    }

    public void refresh() {
        // MAX_VALUE makes the first element shallower than the content depth, so it takes the
        // sentence-boundary branch.
        m_elementDepth = Integer.MAX_VALUE;
        m_contentDepth = Integer.MAX_VALUE;
        m_lastContentDepth = m_contentDepth;
        m_isMixedContent = false;
    }

    public boolean isMoreDataRequired() {
        return true;
    }

    //
    // OutputSequence methods
    //

    public final void storeElement(CharArrayReference namePrefix,
                                   QName name,
                                   int elementDepth,
                                   ElementAnnotation elementAnnotation,
                                   boolean isNilled) throws TLException {
        // At the content depth, an unchanged word count since the last text rolls m_contentDepth
        // back to m_lastContentDepth; otherwise the current depth is saved as that fallback.
        if (elementDepth == m_contentDepth) {
            if (m_lastWordIndex == m_baseTextIterator.getWordCount()) {
                m_contentDepth = m_lastContentDepth;
            }
            else {
                m_lastContentDepth = m_contentDepth;
            }
        }
        if (m_paraElements != null && m_paraElements.test(name.getUniqueId())) {
            m_baseTextIterator.markParagraphBoundary();
            m_isMixedContent = false;
            m_elementDepth = elementDepth;
        }
        else if (m_isMixedContent) {
            // Only an element at or above m_elementDepth ends mixed content; deeper inline
            // elements add no mark, so their text joins the surrounding words.
            if (elementDepth <= m_elementDepth) {
                m_elementDepth = elementDepth;
                m_isMixedContent = false;
                m_baseTextIterator.markWordBoundary();
            }
        }
        else if (elementDepth == m_contentDepth) {
            // For example, after an element at depth 2 sets m_contentDepth to 1 and text at depth
            // 3 raises it to 3, an element at depth 3 lands here, sets m_elementDepth to 2 and
            // lets its text at depth 4 join without a mark.
            m_elementDepth = elementDepth - 1;
            m_isMixedContent = true;
        }
        else if (elementDepth < m_contentDepth) {
            m_elementDepth = elementDepth;
            // m_contentDepth is set below the element's depth, so it only rises again when text
            // deeper than m_elementDepth arrives.
            m_contentDepth = elementDepth - 1;
            m_baseTextIterator.markSentenceBoundary();
        }
    }

    public void storeText(CharArrayReference text, int elementDepth, boolean isComplete) throws TLException {
        // Text at or above m_elementDepth starts a new word; deeper text records its depth for
        // storeElement.
        if (elementDepth <= m_elementDepth) {
            m_baseTextIterator.markWordBoundary();
        }
        else {
            m_contentDepth = elementDepth;
        }
        // Recorded before appending, for the word-count check in storeElement.
        m_lastWordIndex = m_baseTextIterator.getWordCount();
        m_baseTextIterator.assign(text);
    }

    public void storeCData(CharArrayReference text, int elementDepth, boolean isComplete) throws TLException {
        storeText(text, elementDepth, isComplete);
    }

    public void setComplete() throws TLException {
        // Ends the stream with a word mark, so the last stored text is followed by a boundary like
        // any earlier word.
        m_baseTextIterator.markWordBoundary();
    }

	////////
    // Bytecode methods
	////////

    public static final ClassInfo CLASS = new ClassInfo(loadClass("com.drabenix.xquery.fulltext.io.MixedElementModel"));
    /**
     * Describes the no-argument constructor, which leaves the paragraph set to be read from the
     * runtime option.
     */
    public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(loadClass("com.drabenix.xquery.fulltext.io.MixedElementModel"));

    /**
     * Same wrapper as in AtomizedTextIterator: a missing class surfaces as NoClassDefFoundError
     * during static initialization.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
