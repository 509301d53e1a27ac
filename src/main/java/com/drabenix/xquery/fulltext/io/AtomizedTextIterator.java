/*
 * Turns bound XML input into a flat character buffer and splits it into words. A bind call clears
 * the buffer and hands the input to the FullTextModel, which calls back assign and the mark
 * methods to append text and language-specific boundary marks. findNextWord then walks the buffer
 * from m_offset using the FTLanguage word-start and word-end searches. reset and refresh only
 * rewind m_offset, so the same buffered text can be split again. The static descriptors name this
 * class, its constructor and both bind overloads for the codegen ClassInfo and MethodInfo types.
 */
package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.io.InputSequence;

public class AtomizedTextIterator extends BaseTextIterator {

    /**
     * Accumulates the text and boundary marks appended since the last bind; findNextWord reads its
     * backing array directly.
     */
    private final UnsyncStringBuffer m_buffer;
    /**
     * Scan position in m_buffer; after each call of findNextWord it sits at the end of the last
     * word found.
     */
    private int m_offset;

    public AtomizedTextIterator(FullTextModel fullTextModel) {
        super(fullTextModel);

        // create a buffer for storing the text
        m_buffer = new UnsyncStringBuffer();
    }

    public void reset() throws TLException {
        m_offset = 0;
    }

    public final void refresh() throws TLException {
        // reset the stream state
        m_offset = 0;
    }

    protected CharArrayReference findNextWord(TextBreak textBreak) throws TLException {
        CharArrayReference nextToken = null;

        // Array and length are read once per call, so text appended while scanning is not seen
        // until the next call.
        char[] buffer = m_buffer.getArray();
        int length = m_buffer.length();

        // if there is no current word, then find one
        int wordStart = -1;
        // Loops until a word is found or the buffer is exhausted; when no word start remains,
        // m_offset reaches length and null is returned.
        while (nextToken == null && m_offset < length) {
            m_offset = m_ftLanguage.findNextWordStart(textBreak, buffer, m_offset, length);
            if (m_offset < length) {
                // if found, set the next offset
                wordStart = m_offset < length ? m_offset : -1;
                // The end search begins one past the start, so a word has at least one character.
                // For example, if the language reports a start at 0 in "ab cd" and an end at 2,
                // the token is "ab" and the next call resumes at 2.
                m_offset = m_ftLanguage.findNextWordEnd(textBreak, buffer, wordStart + 1, length);

                // pull the next token
                nextToken = m_buffer.getSubSequence(wordStart, m_offset);
            }
        }
        return nextToken;
    }

	////////
    // Bind methods
    ////////

    public final void bind(TypedValue value) throws TLException {
        // Clearing discards the previous input; the value then goes through the model as a single
        // storeText call at depth 0 with isComplete true.
        m_buffer.clear();
        m_fullTextModel.storeText(value, 0, true);
    }

    public final void bind(InputSequence sequence) throws TLException {
        // clear the text buffer
        m_buffer.clear();
        // The model is passed as the sink for the sequence's events; its overridden store methods
        // append text and marks through assign and the mark methods.
        sequence.storeAll(m_fullTextModel, 0);
    }

	////////
    // Model methods
    ////////

    protected final void markWordBoundary() {
        // Marks are appended as characters obtained from the FTLanguage, so boundaries live in the
        // same buffer that findNextWord scans.
        m_buffer.append(m_ftLanguage.getWordMark());
    }

    protected final void markSentenceBoundary() {
        m_buffer.append(m_ftLanguage.getSentenceMark());
    }

    protected final void markParagraphBoundary() {
        m_buffer.append(m_ftLanguage.getParagraphMark());
    }

    protected final void assign(CharArrayReference data) {
        m_buffer.append(data);
    }

	////////
    // Bytecode methods
    ////////

    public static final ClassInfo CLASS = new ClassInfo(loadClass("com.drabenix.xquery.fulltext.io.AtomizedTextIterator"));
    public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(loadClass("com.drabenix.xquery.fulltext.io.AtomizedTextIterator"),
                                                                          loadClass("com.drabenix.xquery.fulltext.io.FullTextModel"));

    public static final MethodInfo BIND_SEQUENCE = new MethodInfo(loadClass("com.drabenix.xquery.fulltext.io.AtomizedTextIterator"),
                                                                  "bind",
                                                                  loadClass("com.drabenix.xquery.io.InputSequence"),
                                                                  Void.TYPE);

    public static final MethodInfo BIND_VALUE = new MethodInfo(loadClass("com.drabenix.xquery.fulltext.io.AtomizedTextIterator"),
                                                               "bind",
                                                               loadClass("com.drabenix.xml.types.TypedValue"),
                                                               Void.TYPE);

    /**
     * Turns the checked ClassNotFoundException into an Error so the static field initializers
     * above can call it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
