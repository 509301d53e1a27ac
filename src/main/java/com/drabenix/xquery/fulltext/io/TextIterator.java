package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.fulltext.TextOptions;
import com.drabenix.xquery.fulltext.WordIterator;
import com.drabenix.xquery.io.NodeIterator;

/**
 * Word iterator over a node sequence that receives node text through an inner output sequence and
 * joins words split across text nodes.
 */
public class TextIterator implements WordIterator
{
    //  -- Static Data ------------------------------------------------------------------------------------------------

    // -- Constants --
    public static final ClassInfo CLASS =
        new ClassInfo(TextIterator.class);

    public static final ConstructorInfo CONSTRUCTOR =
        new ConstructorInfo(TextIterator.class, NodeIterator.class);

    //  -- Object Data ------------------------------------------------------------------------------------------------

    private final NodeIterator m_nodeIterator;

    /**
     * Receives the text of each node from m_nodeIterator and forwards it to assign.
     */
    private final TextSequence m_textSequence;

    /**
     * Word fetched early by hasNext, handed out by the next call to next without being released.
     */
    private CharArrayReference m_savedFromHasNext;

    /**
     * Released on the following next call, so each returned word is valid only until next is
     * called again.
     */
    private CharArrayReference m_lastWordReturned;

    private final UnsyncStringBuffer m_buffer;
    
    private CharArrayReference m_textReference;
    private char[] m_text;
    private int m_offset;
    private int m_current;
    private int m_end;
    /**
     * Depth of the last stored text; Integer.MAX_VALUE makes the first text always count as
     * complete.
     */
    private int m_depth;

    // -- Booleans --
    private boolean m_isComplete;
    private boolean m_markNextAsStartOfSentence;

    private FTLanguage m_ftLanguage;

    //  -- Methods ----------------------------------------------------------------------------------------------------

    public TextIterator(NodeIterator nodeIterator)
    {
        m_nodeIterator = nodeIterator;
        m_textSequence = new TextSequence();
        m_buffer = new UnsyncStringBuffer();
        m_depth = Integer.MAX_VALUE;
    }

    public final void initialize(QueryRuntime runtime, TextOptions options, FTLanguage language)
    {
        m_ftLanguage = language;
    }

    /**
     * Resets the depth too, so the first text after a refresh is again treated as complete.
     */
    public void refresh() throws TLException
    {
        m_current = 0;
        m_end = 0;
        m_depth = Integer.MAX_VALUE;
    }

    /**
     * Fetches ahead at most once; repeated calls return the same answer until next consumes the
     * word.
     */
    public final boolean hasNext(TextBreak textBreak) throws TLException
    {
        if (m_savedFromHasNext == null)
            m_savedFromHasNext = findNextWord(textBreak);
        return (m_savedFromHasNext != null);
    }

    public final CharArrayReference next(TextBreak textBreak) throws TLException
    {
        // The previous word is released before anything else, so callers must not keep it across
        // calls.
        if (m_lastWordReturned != null)
        {
            m_lastWordReturned.release();
            m_lastWordReturned = null;
        }

        CharArrayReference result;
        if (m_savedFromHasNext != null)
        {
            // A word saved by hasNext is handed out now and recorded for release on the next call.
            result = m_savedFromHasNext;
            m_savedFromHasNext = null;
        }
        else
        {
            result = findNextWord(textBreak);
        }
        m_lastWordReturned = result;
        return result;
    }

    public final void reset() throws TLException
    {
        m_nodeIterator.resetSequence();
        release();
        m_text = null;
        m_current = 0;
        m_end = 0;
    }

    public final void release()
    {
        if (m_savedFromHasNext != null)
            m_savedFromHasNext.release();
        m_savedFromHasNext = null;
        if (m_lastWordReturned != null)
        {
            m_lastWordReturned.release();
            m_lastWordReturned = null;
        }
    }

    protected final NodeIterator getNodeIterator()
    {
        return m_nodeIterator;
    }

    /**
     * Same word splitting as the streaming variant; completeness comes from m_isComplete, which
     * assign derives from node depth.
     */
    protected CharArrayReference findNextWord(TextBreak textBreak) throws TLException
    {
        m_buffer.clear();

        CharArrayReference word = null;
        int wordStart = -1;

        while (word == null)
        {
            // -- No words in the current node of text, and we aren't immediately
            //    after a completed word, keep searching...

            while (m_current >= m_end)
            {
                if (m_markNextAsStartOfSentence)
                {
                    if (textBreak != null)
                        textBreak.markAsStartOfSentence();
                    m_markNextAsStartOfSentence = false;
                }

                if (!m_nodeIterator.nextNode(m_textSequence))
                {
                    // -- There are no more nodes, we're completely done.
                    m_text = null;
                    break;
                }

                // A buffered word is returned when the last stored text was complete and the new
                // node brought no text.
                if (m_buffer.length() > 0  &&  m_current == m_end  &&  m_isComplete)
                    return m_buffer;
            }

            // -- Is there any text to look for words in?
            if (m_text == null)
            {
                // -- Can't just return null, need to return any word we might have been in the
                //    middle of.
                if (m_buffer.length() > 0)
                    word = m_buffer;
                // Returns the buffered rest, or null when nothing is left.
                break;
            }

            // -- Note that if we get here, then 'm_current' may still point at the last word
            //    we found before updating 'm_text'. This is why we test it separately below.
            if (wordStart < 0)
            {
                // Only searched for a start while no word is open; a word carried over from a
                // previous node continues from the node's first char.
                m_current = m_ftLanguage.findNextWordStart(textBreak, m_text, m_current, m_end);
                wordStart = (m_current < m_end) ? m_current : -1;
            }

            while (true)
            {
                // -- Check if we've checked all the previous text and found the rest waiting for us
                //    in the next text.
                if (m_current > m_end)
                    break;

                // -- Check if we've reached the end of this portion of text.
                if (m_current == m_end)
                {
                    // -- The word we found may or may not be complete. We might just be at the end of this
                    //    portion of the text. If we are, then we cannot return this word, we need to move
                    //    on to the next portion of text and see if it continues; but we save this one in
                    //    our buffer ('m_buffer') so that when we find either the end or the word, we can just
                    //    assemble them both before returning.
                    if (wordStart >= 0)
                    {
                        if (m_isComplete)
                        {
                            if (m_buffer.length() > 0)
                            {
                                m_buffer.append(m_textReference, wordStart, m_end - wordStart);
                                word = m_buffer;
                            }
                            else
                                word = m_textReference.getSubSequence(wordStart - m_offset, m_current - m_offset);

                            m_markNextAsStartOfSentence = true;
                        }
                        else
                            m_buffer.append(m_textReference, wordStart, m_end - wordStart);
                    }
                    break;
                }

                m_current = m_ftLanguage.findNextWordEnd(textBreak, m_text, m_current, m_end);
    
                // -- Check if we've found the whole word.
                if (m_current < m_end)
                {
                    if (m_buffer.length() > 0)
                    {
                        if (textBreak.wasLastWordBoundaryAmbiguous())
                        {
                            // If the ambiguous boundary falls on the node start, the last buffered
                            // char overlaps it and is removed.
                            if (m_current == m_offset)
                                m_buffer.deleteLastChar();	// Overlapping node boundary at start of buffered word.
                            textBreak.reset(false);
                        }

                        word = m_buffer.append(m_text, m_offset, m_current - m_offset);
                    }
                    else
                        word = m_textReference.getSubSequence(wordStart - m_offset, m_current - m_offset);

                    break;
                }
            }
        }

        return word;
    }

    private final void assign(CharArrayReference value, int depth, boolean isComplete)
    {
        m_textReference = value;
        m_text = value.getArray();
        m_offset = value.getOffset();
        m_current = m_offset;
        m_end = m_current + value.getLength();
        // Text counts as complete only when it is no deeper than the previous text; going deeper
        // keeps the word open across the nested node.
        m_isComplete = (depth <= m_depth)  &&  isComplete;
        m_depth = depth;
    }

    private final class TextSequence extends AbstractOutputSequence
    {
        public final QNameTable getNameTable()
        {
            return null;
        }

        public final void storeElement(CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean nil) throws TLException
        {
            // An element at the same or a shallower depth ends a pending word by storing empty
            // text marked complete.
            if ((!m_isComplete)  &&  (depth <= m_depth))
                assign(CharArrayReference.NULL_REFERENCE, depth, true);
        }

        public final void storeText(CharArrayReference text, int depth, boolean isComplete) throws TLException
        {
            assign(text, depth, isComplete);
        }

        public final void storeCData(CharArrayReference cdata, int depth, boolean isComplete) throws TLException
        {
            assign(cdata, depth, isComplete);
        }

        public final void storeTypedValue(TypedValue value) throws TLException
        {
            // A typed value is always stored at depth 0 and complete, so it closes any word in
            // progress.
            assign(value, 0, true);
        }
    }
}
