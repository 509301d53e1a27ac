package com.drabenix.util.regexp;

import com.drabenix.util.CharArrayReference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The state of matching a regular expression against an input: the input searched last, where
 * the last match found starts and ends, and what its groups captured. One state serves one
 * search at a time; it keeps its matcher for reuse.
 */
public class RegularMatchState
{
    /**
     * This field contains the matcher of the last search, or null.
     */
    private Matcher m_matcher;

    /**
     * This field contains the pattern of the matcher.
     */
    private Pattern m_pattern;

    /**
     * This field contains the input of the last search, or null.
     */
    private CharArrayReference m_input;

    /**
     * This field contains the start of the last match found.
     */
    private int m_startIndex;

    /**
     * This field contains the end of the last match found.
     */
    private int m_endIndex;

    /**
     * Returns where the last match found starts, relative to the input.
     * @return int
     */
    public final int getStartIndex()
    {
        return m_startIndex;
    }

    /**
     * Returns where the last match found ends (exclusive), relative to the input.
     * @return int
     */
    public final int getEndIndex()
    {
        return m_endIndex;
    }

    /**
     * Searches a range of an input and records the match.
     * @param pattern the pattern
     * @param input the input
     * @param sequence the characters of the input
     * @param from where the search begins
     * @param to where the range ends
     * @return boolean true if a match was found
     */
    final boolean find(Pattern pattern, CharArrayReference input, CharSequence sequence, int from, int to)
    {
        // The matcher is reused only for the same pattern instance; reset keeps the bound settings
        // made below and clears the region.
        if (m_matcher != null && m_pattern == pattern) {
            m_matcher.reset(sequence);
        } else {
            m_pattern = pattern;
            m_matcher = pattern.matcher(sequence);
            // Lookarounds and word boundaries see the characters outside the region.
            m_matcher.useTransparentBounds(true);
            // '^' and '$' do not match at the region's ends, only at the input's.
            m_matcher.useAnchoringBounds(false);
        }
        m_input = input;
        // Must follow the reset, which restores the whole input as the region; from and to must
        // satisfy 0 <= from <= to <= length, or region throws.
        m_matcher.region(from, to);
        // On failure the earlier start and end are left as they were.
        if (!m_matcher.find()) {
            return false;
        }
        // Matcher indices count from the start of the sequence, so they are relative to the input.
        m_startIndex = m_matcher.start();
        m_endIndex = m_matcher.end();
        return true;
    }

    /**
     * Forgets the input and the last match.
     */
    final void clear()
    {
        m_input = null;
        m_startIndex = 0;
        m_endIndex = 0;
    }

    /**
     * Returns the input of the last search.
     * @return CharArrayReference the input, or null
     */
    final CharArrayReference getInput()
    {
        return m_input;
    }

    /**
     * Returns the number of capturing groups of the pattern.
     * @return int
     */
    final int getGroupCount()
    {
        // Valid only after a search; before the first one there is no matcher.
        return m_matcher.groupCount();
    }

    /**
     * Returns where a group of the last match starts.
     * @param group the group number; 0 is the whole match
     * @return int the start, or -1 if the group captured nothing
     */
    final int getGroupStart(int group)
    {
        // Valid only after a search that returned true; otherwise the matcher throws.
        return m_matcher.start(group);
    }

    /**
     * Returns where a group of the last match ends.
     * @param group the group number; 0 is the whole match
     * @return int the end, or -1 if the group captured nothing
     */
    final int getGroupEnd(int group)
    {
        return m_matcher.end(group);
    }
}
