package com.drabenix.xquery.fulltext.stemming;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTStemmer;
import com.drabenix.xquery.fulltext.Word;

/**
 * Abstract common base for the Porter stemmers.
 */
abstract
class
BasePorterStemmer
implements FTStemmer
{
    /**
     * Views m_stemmed; it is repositioned to the stem's extent whenever m_working points at it.
     */
    protected final  CharArraySequence    m_charArraySequence; // Pair(m_stemmed, 0, 0)
    protected        CharArrayReference   m_working;           // Input/output word
    protected             char[]               m_stemmed   = new char[BUFFER_SIZE];
    protected        int                  m_length;             // Size of word
    protected        int                  m_offset;
    /**
     * m_end is the index of the last stem character, so the stem length is m_end + 1.
     */
    protected        int                  m_end;                // Stemmed ends here
    /**
     * Offset where the stem begins to differ from the caller's word; it is handed to
     * Word.stemAs().
     */
    protected        int                  m_unmodified;         // Unmodified end offset

    /* initial size and growth step of the stem buffer -- chars */
    private final static int    BUFFER_SIZE            = 128;

    protected
    BasePorterStemmer()
    {
        m_charArraySequence = new CharArraySequence(m_stemmed, 0, 0);
    }

    public final
    CharArrayReference
    stem( FTComparator         comparator,
          CharArrayReference   wsForm )
    {
        // Each call resets all state, so one instance is not reentrant and must not be shared
        // across threads.
        m_length     = wsForm.length();
        m_working    = wsForm;
        m_end        = m_length - 1;
        m_unmodified = m_length;

        // Words of three characters or fewer are never stemmed: "sea" gives m_end 2, but "is"
        // gives 1.
        if (m_end > 1)
        {
            stem();
        }

        if (m_end + 1 != m_length)
        {
            // The stem is a pure truncation of the caller's word, so a subsequence of it is
            // returned without copying.
            if (m_working == wsForm)
            {
                m_working = m_working.getSubSequence(0, m_end + 1);
            }

            else
            {
                /* m_working is our own buffer: trim it to the stem */
                m_charArraySequence.reposition(0, m_end + 1);
            }
        }
        else if (m_working != wsForm)
        {
            /* m_working is our own buffer: set its extent to the stem */
            m_charArraySequence.reposition(0, m_end + 1);
        }

        // When the word was copied, the returned reference is the stemmer's own buffer, which the
        // next call overwrites.
        return m_working;
    }

    public final
    void
    stem( FTComparator         comparator,
          Word                 word )
    {
        CharArrayReference            wsBasis;

        wsBasis = word.getBasis();
        wsBasis = stem(comparator, wsBasis);

        // The word keeps its stem, so a stem in the stemmer's own buffer is copied out of it.
        word.stemAs(wsBasis == m_charArraySequence ? wsBasis.copy(true) : wsBasis, m_unmodified);
    }

    // isConsonant() returns true if the character at stem's offset is a consonant.
    //
    // A consonant will be one of the non-vowels, with the exception of 'y', which
    // counts as a consonant only at the start of the word or after a vowel.
    protected
    boolean
    isConsonant( CharArrayReference   stem,
                 int                  offset )
    {
        switch (stem.charAt(offset))
        {
            case 'A':
            case 'E':
            case 'I':
            case 'O':
            case 'U':
            case 'a':
            case 'e':
            case 'i':
            case 'o':
            case 'u':
            {
                return false;
            }

            case 'Y':
            case 'y':
            {
                // A 'y' counts as a consonant only at the start or when the preceding character is
                // a vowel; this recurses left through runs of 'y'.
                return ((0 == offset) || !isConsonant(stem, offset - 1));
            }

            default:
            {
                return true;
            }
        }
    }

    // isDoubleConsonant() returns true if the character at offset is a consonant
    // and the previous character is the same consonant.
    protected
    final
    boolean
    isDoubleConsonant( CharArrayReference  stem,
                       int                 offset )
    {
        if (offset < 1)
        {
            return false;
        }

        if (stem.charAt(offset) != stem.charAt(offset - 1))
        {
            return false;
        }

        return isConsonant(stem, offset);
    }

    // isVowelInStem() returns true if the working stem contains a vowel in
    // positions 0 through m_offset inclusive.  m_offset index to be the last valid
    // character in the stem.
    protected
    final
    boolean
    isVowelInStem()
    {
        boolean       vowel = false;

        // The scan covers positions 0 through m_offset, so m_offset must already be set by
        // endsWithSuffix() or the caller.
        for (int i = 0; i <= m_offset; i++)
        {
            if (!isConsonant(m_working, i))
            {
                vowel = true;
                break;
            }
        }

        return vowel;
    }

    // measureConsonantSequences() measures the number of consonant sequences
    // between 0 and m_offset. if c is a consonant sequence and v
    // a vowel sequence, and <..> indicates arbitrary presence,
    //
    // <c><v>       gives 0
    // <c>vc<v>     gives 1
    // <c>vcvc<v>   gives 2
    // <c>vcvcvc<v> gives 3
    //
    protected
    final
    int
    measureConsonantSequences()
    {
        int  n = 0;
        int  i = 0;

        for (;;)
        {
            // Skip the leading consonants; a word with no vowel has measure 0.
            if (i > m_offset)
            {
                return n;
            }

            if (!isConsonant(m_working, i))
            {
                i++;
                break;
            }

            i++;
        }

        for (;;)
        {
            for (;;)
            {
                if (i > m_offset)
                {
                    return n;
                }

                if (isConsonant(m_working, i))
                {
                    i++;
                    break;
                }

                i++;
            }

            // Each completed vowel run followed by a consonant counts as one VC pair: "trouble"
            // (stem "troubl") gives 1.
            n++;

            for (;;)
            {
                if (i > m_offset)
                {
                    return n;
                }

                if (!isConsonant(m_working, i))
                {
                    i++;
                    break;
                }

                i++;
            }
        }
    }

    // isConsonantVowelConsonant(i) determines whether m_working[i - 2], m_working[i - 1],
    // and m_working[i] form a consonant - vowel - consonant sequence where the last
    // consonant is not in the set {'W', 'X', 'Y'}.
    //
    // It returns true when c-v-c
    protected
    final
    boolean
    isConsonantVowelConsonant( int                  i )
    {
        char                     c;    /* Utility variable */

        if (i >= 2
            && isConsonant(m_working, i)
            && !isConsonant(m_working, i - 1)
            && isConsonant(m_working, i - 2))
        {
            c = m_working.charAt(i);

            if (c == 'w' || c == 'W'
                || c == 'x' || c == 'X'
                || c == 'y' || c == 'Y')
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    // Returns true if the m_working ends with the specified string
    // sets m_offset to m_end - the length of the string.
    protected
    final
    boolean
    endsWithSuffix( String                   suffix )
    {
        int                      len;
        int                      pos;
        boolean                  rslt;
        char                     c1, c2;

        len  = suffix.length();
        // pos is negative when the suffix is longer than the stem, and the match then fails
        // without touching m_offset.
        pos  = m_end - len + 1;
        rslt = pos >= 0;

        if (rslt)
        {
            for (int i = 0; i < len; i++)
            {
                c1 = m_working.charAt(pos + i);
                c2 = suffix.charAt(i);

                // The suffix is lower case, so a word character matches either exactly or after
                // lowercasing; upper-case suffixes would never match.
                if (c1 != c2 && Character.toLowerCase(c1) != c2)
                {
                    rslt = false;
                    break;
                }
            }
        }

        if (rslt)
        {
            // On a match m_offset is the last index before the suffix; for "cats" and "s", m_end 3
            // gives m_offset 2.
            m_offset = m_end - len;
        }

        return rslt;
    }

    // replaces the suffix of the current word between m_offset + 1 and m_end
    // with the specified suffix.  Adjusts m_end and m_unmodified
    // accordingly.
    protected
    final
    void
    replaceSuffix( String                    suffix )
    {
        int                      len;          /*   Length of string */

        len = suffix.length();

        // The caller's word is never written to; the first replacement switches m_working to the
        // stemmer's own buffer.
        if (m_working != m_charArraySequence)
        {
            /*
               m_working is the caller's word; copy the stem into our own
               buffer before modifying it.
             */
            copy(m_working, len);
        }
        else
        {
            /*
               Our own copy is already in effect.  Simply ensure our capacity.
             */
            ensureCapacity(m_offset + len);
            m_charArraySequence.retarget(m_stemmed);
        }

        // Writes at the buffer's own offset plus m_offset + 1, straight after the kept stem.
        suffix.getChars(0,
                        len,
                        m_working.getArray(),
                        m_working.getOffset() + m_offset + 1);

        m_end        = m_offset + len;
        // Everything from m_offset + 1 on may now differ from the caller's word.
        m_unmodified = m_offset + 1;
    }

    private
    final
    void
    copy( CharArrayReference     source,
          int                    len )  // Specialized for replaceSuffix()
    {
        // Must be set before ensureCapacity(), which may swap m_stemmed for a larger array.
        m_working = m_charArraySequence;

        ensureCapacity(m_offset + len + 1);
        // The window spans the whole buffer while the stem is built in it.
        m_charArraySequence.retarget(m_stemmed);
        // Only the stem part, indices 0 through m_offset, is copied; the suffix is written
        // afterwards.
        System.arraycopy(source.getArray(), source.getOffset(), m_stemmed, 0, m_offset + 1);
    }

    private
    final
    void
    ensureCapacity( int count ) // Specialized for replaceSuffix()
    {
        // A request equal to the current length still grows the buffer, which keeps one spare
        // character.
        if (count < m_stemmed.length)
        {
            return;
        }

        int                      capacity;
        char[]                   newBuffer;

        capacity = m_stemmed.length;

        while (capacity < count)
        {
            // Grows in steps of 128: a request of 300 from 128 gives 384.
            capacity += BUFFER_SIZE;
        }

        newBuffer = new char[capacity];
        System.arraycopy(m_stemmed, 0, newBuffer, 0, m_stemmed.length);
        m_stemmed = newBuffer;
    }

    // Replaces the suffix of working stem between m_offset + 1 and m_end
    // with the specified suffix, if the measure of the string, otherwise
    // unchanged, will be greater than 0.  I.e., the string remains unchanged
    // if replacing the suffix would result in the measure of the resultant string
    // equals 0.
    protected
    final
    void
    replaceSuffixConditional(String          suffix)
    {
        // The measure is taken over 0 through m_offset, the stem without its suffix, so this
        // depends on the endsWithSuffix() call just made.
        if (measureConsonantSequences() > 0)
        {
            replaceSuffix(suffix);
        }
    }

    protected abstract void stem();
}
