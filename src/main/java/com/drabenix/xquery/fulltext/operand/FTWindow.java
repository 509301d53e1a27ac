/*
 * Applies a distance window to a full-text match. implMatch walks the token chain from the start
 * token and keeps the tokens with the lowest and highest word index. It then measures the span
 * between them in the unit fixed at construction, and returns the match unchanged only when that
 * span lies within the inclusive bounds, otherwise null. The bounds come from setBounds or bind,
 * and encode and equals both take the unit and bounds into account.
 */
package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.FTOperandFactory;

public final
class FTWindow
extends FTDecorator
{
    public static final int WORD_DISTANCE = 0;
    public static final int SENTENCE_DISTANCE = 1;
    public static final int PARAGRAPH_DISTANCE = 2;

    private final  int            m_type;
    /**
     * Inclusive limits on the measured span; both are 0 until setBounds or bind changes them.
     */
    private   int            m_lower;
    private   int            m_upper;

    public
    FTWindow( FTOperand          operand,
              int                type )
    {
        super(operand);

        assert type == WORD_DISTANCE
            || type == SENTENCE_DISTANCE
            || type == PARAGRAPH_DISTANCE : "FTWindow(): unrecognized type.";

        m_type = type;
    }

    public final
    FTMatchToken
    implMatch( FTMatchToken start )
      throws TLException
    {
        FTMatchToken        first;
        FTMatchToken        last;
        int            lowest;
        int            highest;
        int            temp;
        FTMatchToken        node;

        // Both ends start at the start token, so a one-token chain spans its phrase length in
        // words, or 1 sentence or paragraph.
        first = last = start;
        lowest  = first.getWord();
        highest = last.getWord();

        node = first.next();       // = last.next()

        while (node != null) {
            temp = node.getWord();
            // Only a strictly lower or higher word index moves an end, so on ties the earlier
            // token is kept.
            if (temp < lowest) {
                lowest = temp;
                first = node;
            }
            else if (temp > highest) {
                highest = temp;
                last = node;
            }

            node = node.next();
        }

        // Ends are chosen by word index for every unit; for sentence and paragraph windows their
        // sentence or paragraph numbers are then subtracted.
        temp = distance(first, last);

        if (temp >= m_lower && temp <= m_upper) {

            return start;
        }

        return null;
    }

    public final
    void
    encode( UnsyncStringBuffer        buf )
    {
        super.encode(buf);

        FTOperandFactory.encodeFTWindow(buf, m_type, m_lower, m_upper);
    }

    public final
    boolean
    equals( FTOperand              obj )
    {
        return  super.equals(obj)
            &&  m_type == ((FTWindow)obj).m_type
            &&  m_upper == ((FTWindow)obj).m_upper
            &&  m_lower == ((FTWindow)obj).m_lower;
    }

    public final
    boolean
    bind( int                position,
          TypedValue           value )
      throws TLException
    {
        boolean        result = false;

        // A bound equal to -position - 1 is a slot for that parameter: position 2 fills a bound of
        // -3 with the integer value. The lower bound is tested first, so one call fills at most
        // one of them; other positions go to the decorated operand.
        if (-position - 1 == m_lower) {
            result = true;
            m_lower = ((XSInteger)value).getIntegerValue();
        }
        else if (-position - 1 == m_upper) {
            result = true;
            m_upper = ((XSInteger)value).getIntegerValue();
        }
        else {
            result = super.bind(position, value);
        }

        return result;
    }

    public final
    void
    setBounds( int                lower,
               int                upper )
    {
        m_lower = lower;
        m_upper = upper;
    }

    private final
    int
    distance( FTMatchToken            first,
              FTMatchToken            last )
    {
        switch (m_type) {
            case WORD_DISTANCE :
            {
                // The window is the number of words the tokens cover. A token's word index is
                // that of its last word, so a word at 4 and a word at 9 need a window of 6.
                return last.getWord() - first.getWord() + first.getPhraseLength();
            }

            case SENTENCE_DISTANCE :
            {
                // Sentences covered: sentences 2 and 5 give 4, one sentence gives 1.
                return last.getSentence() - first.getSentence() + 1;
            }

            case PARAGRAPH_DISTANCE :
            {
                return last.getParagraph() - first.getParagraph() + 1;
            }

            default :
            {
                assert false : "FTDistance::distance(): unknown unit type.";
            }
        }

        // Reached only for an unknown unit with assertions disabled, giving a span of 0.
        return 0;
    }
}
