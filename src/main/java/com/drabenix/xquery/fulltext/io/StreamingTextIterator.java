package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.io.NodeIterator;

/**
 * Breaks the text of a node sequence into words, carrying a word that runs across node boundaries
 * in a buffer until its end is found; boundaries are reported through the mark methods.
 */
public final class StreamingTextIterator extends BaseTextIterator
{
    //  -- Static Data ------------------------------------------------------------------------------------------------

    // -- Constants --
    public static final ClassInfo CLASS =
        new ClassInfo(StreamingTextIterator.class);

    public static final ConstructorInfo CONSTRUCTOR =
        new ConstructorInfo(StreamingTextIterator.class, new Class[] { FullTextModel.class,
                                                                       NodeIterator.class } );

    //  -- Object Data ------------------------------------------------------------------------------------------------

    private final NodeIterator m_nodeIterator;

    /**
     * Collects the pieces of a word split across nodes; cleared at the start of each findNextWord,
     * so a word returned from it is only valid until the next call.
     */
    private final UnsyncStringBuffer m_buffer;
    
    /**
     * m_current and m_end are absolute indexes into m_text, while m_textReference is addressed
     * relative to m_offset.
     */
    private CharArrayReference m_textReference;
    private char[] m_text;
    private int m_offset;
    private int m_current;
    private int m_end;

    // -- Booleans --
    private boolean m_markNextAsStartOfSentence;
    private boolean m_markNextAsStartOfParagraph;
    /**
     * Set by the mark methods; tells findNextWord that text ending at a node edge closes the word
     * instead of continuing into the next node.
     */
    private boolean m_isCurrentWordComplete;

    //  -- Methods ----------------------------------------------------------------------------------------------------

    public StreamingTextIterator(FullTextModel fullTextModel, NodeIterator nodeIterator)
    {
        super(fullTextModel);
        m_nodeIterator = nodeIterator;
        m_buffer = new UnsyncStringBuffer();
    }

    /**
     * Only empties the current range, so the next findNextWord pulls a new node; the node iterator
     * and flags stay as they are.
     */
    public void refresh() throws TLException
    {
        m_current = 0;
        m_end = 0;
    }

    public void reset() throws TLException
    {
        m_nodeIterator.resetSequence();
        release();
        m_text = null;
        m_current = 0;
        m_end = 0;
    }

    /**
     * Returns the next word, or null once the nodes run out with nothing buffered.
     */
    protected CharArrayReference findNextWord(TextBreak textBreak) throws TLException
    {
        m_buffer.clear();
        m_isCurrentWordComplete = false;

        CharArrayReference word = null;
        int wordStart = -1;

        while (word == null)
        {
            // -- No words in the current node of text, and we aren't immediately
            //    after a completed word, keep searching...

            while (m_current >= m_end)
            {
                // A paragraph start takes priority over a sentence start, and only one of them is
                // reported per pass.
                if (m_markNextAsStartOfParagraph)
                {
                    if (textBreak != null)
                        textBreak.markAsStartOfParagraph();
                    m_markNextAsStartOfParagraph = false;
                }
                else if (m_markNextAsStartOfSentence)
                {
                    if (textBreak != null)
                        textBreak.markAsStartOfSentence();
                    m_markNextAsStartOfSentence = false;
                }

                // nextNode is expected to call assign, which resets m_current and m_end for the
                // new text.
                if (!m_nodeIterator.nextNode(m_fullTextModel))
                {
                    // -- There are no more nodes, we're completely done.
                    m_text = null;
                    break;
                }

                // A buffered word is returned when a boundary closed it and the new node brought
                // no text.
                if (m_buffer.length() > 0  &&  m_current == m_end  &&  m_isCurrentWordComplete)
                    return m_buffer;
            }

            // -- Is there any text to look for words in?
            if (m_text == null)
            {
                // -- Can't just return null, need to return any word we might have been in the
                //    middle of.
                if (m_buffer.length() > 0)
                    word = m_buffer;
                return word;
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
                        if (m_isCurrentWordComplete)
                        {
                            if (m_buffer.length() > 0)
                            {
                                // Completes a buffered word with the tail of this node before
                                // returning the buffer.
                                m_buffer.append(m_text, m_offset, m_end - m_offset);
                                word = m_buffer;
                            }
                            else
                                word = m_textReference.getSubSequence(wordStart - m_offset, m_current - m_offset);

                            // A word ending at a completed node edge makes the next word a
                            // sentence start.
                            m_markNextAsStartOfSentence = true;
                        }
                        else
                        {
                            int start = (m_buffer.length() > 0) ? m_offset : wordStart;
                            m_buffer.append(m_text, start, m_end - start);
                        }
                    }
                    break;
                }

                m_current = m_ftLanguage.findNextWordEnd(textBreak, m_text, m_current, m_end);
    
                // -- Check if we've found the whole word.
                if (m_current < m_end)
                {
                    if (m_buffer.length() > 0)
                    {
                        // An ambiguous boundary where the word ends right at the node start means
                        // the last buffered char overlaps; dropping it avoids counting it twice.
                        if (textBreak.wasLastWordBoundaryAmbiguous())
                        {
                            if (m_current == m_offset)
                                m_buffer.deleteLastChar();	// Overlapping node boundary at start of buffered word.
                            textBreak.reset(false);
                        }

                        // The buffer always holds a carried-over word here, so it continues from
                        // m_offset, the start of this node, not from wordStart.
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

    protected final NodeIterator getNodeIterator()
    {
        return m_nodeIterator;
    }

    protected final void markWordBoundary()
    {
        m_isCurrentWordComplete = true;
    }

    protected final void markSentenceBoundary()
    {
        m_isCurrentWordComplete = true;
        m_markNextAsStartOfSentence = true;
    }

    protected final void markParagraphBoundary()
    {
        m_isCurrentWordComplete = true;
        m_markNextAsStartOfParagraph = true;
    }

    /**
     * Makes the given text the current range; m_end = offset + length, e.g. offset 4 and length 3
     * give a range 4..7.
     */
    protected final void assign(CharArrayReference text)
    {
        m_textReference = text;
        m_text = text.getArray();
        m_offset = text.getOffset();
        m_current = m_offset;
        m_end = m_current + text.getLength();
    }
}
