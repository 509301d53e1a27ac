package com.drabenix.util.regexp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.ArrayList;
import java.util.List;

/**
 * The replacement of fn:replace, made of literal text and references to captured groups ($N),
 * and the builder of the result. For each input: {@link #target} names the match state, then for
 * each match {@link #append} adds the text before it and {@link #replace} its replacement, and
 * {@link #construct} adds the text after the last match and returns the result.
 */
public class ReplacementPattern
{
    /**
     * This field contains the parts: String for literal text, Integer for a group reference.
     */
    private final List m_parts = new ArrayList();

    /**
     * This field contains the match state the group references read.
     */
    private RegularMatchState m_state;

    /**
     * This field contains the result built so far.
     */
    private final StringBuffer m_result = new StringBuffer();

    /**
     * Adds literal text, taken from a range of the replacement string.
     * @param replacement the replacement string
     * @param start the start of the range
     * @param end the end of the range (exclusive)
     */
    public final void addStatic(CharArrayReference replacement, int start, int end)
    {
        assert replacement != null : "ReplacementPattern::addStatic(): replacement is null.";
        // An empty range adds no part, so replace() only ever sees literal parts that have text.
        if (end > start) {
            m_parts.add(new String(replacement.getArray(), replacement.getOffset() + start, end - start));
        }
    }

    /**
     * Adds a reference to a captured group.
     * @param group the number N of "$N"; 0 is the whole match
     */
    public final void addDynamic(int group)
    {
        m_parts.add(Integer.valueOf(group));
    }

    /**
     * Starts a new result for the matches recorded in a match state.
     * @param state the match state
     */
    public final void target(RegularMatchState state)
    {
        assert state != null : "ReplacementPattern::target(): state is null.";
        m_state = state;
        // The previous input's matches and result are dropped here, so nothing carries over from
        // one input to the next.
        m_state.clear();
        m_result.setLength(0);
    }

    /**
     * Adds unmatched input text to the result.
     * @param input the input
     * @param offset the offset of the text, relative to the input
     * @param length the length of the text
     */
    public final void append(CharArrayReference input, int offset, int length)
    {
        m_result.append(input.getArray(), input.getOffset() + offset, length);
    }

    /**
     * Adds the replacement of the current match to the result. For "$N" with S groups: N = 0 is
     * the whole match, N &lt;= S the text of group N (empty if it captured nothing), N &lt;= 9 an
     * empty string, and otherwise the last digit of N is literal text and the rule applies to N
     * without it.
     */
    public final void replace()
    {
        assert m_state != null : "ReplacementPattern::replace(): no target.";
        CharArrayReference input = m_state.getInput();
        int groupCount = m_state.getGroupCount();
        for (int i = 0; i < m_parts.size(); i++) {
            Object part = m_parts.get(i);
            if (part instanceof String) {
                m_result.append((String) part);
                continue;
            }
            int group = ((Integer) part).intValue();
            String digits = "";
            // Digits are moved off the end only while N names no group and has two or more digits,
            // so a single digit is never split. With 1 group, "$12" becomes group 1 followed by
            // the literal "2"; with 2 groups, "$5" stays 5 and adds nothing.
            while (group > groupCount && group > 9) {
                digits = (group % 10) + digits;
                group /= 10;
            }
            // A group beyond the count (only possible for N up to 9) or one with a negative start
            // adds no text, but any digits split off above are still appended.
            if (group <= groupCount && m_state.getGroupStart(group) >= 0) {
                int start = m_state.getGroupStart(group);
                m_result.append(input.getArray(), input.getOffset() + start, m_state.getGroupEnd(group) - start);
            }
            m_result.append(digits);
        }
    }

    /**
     * Completes the result with the input text after the last match, and returns it. The
     * result is a new string, so the pattern can build the next one.
     * @return CharArrayReference the result
     */
    public final CharArrayReference construct()
    {
        // Without a target there is no input to finish, so the result holds only the text appended
        // so far.
        CharArrayReference input = (m_state != null) ? m_state.getInput() : null;
        if (input != null) {
            int end = m_state.getEndIndex();
            append(input, end, input.getLength() - end);
            m_state.clear();
        }
        // Emptying the buffer after copying it lets the next target() or construct() start from
        // nothing.
        CharArrayReference result = new CharString(m_result.toString());
        m_result.setLength(0);
        return result;
    }
}
