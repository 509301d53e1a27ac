/*
 * Reduces an English word to its stem by running six suffix-stripping steps in a fixed order over
 * state shared with the base class. A step tests an ending with endsWithSuffix, which ignores case
 * in the word, leaves m_offset on the last letter before the ending when it matches, and leaves
 * m_offset unchanged when it does not. Measures and vowel tests then look only at letters 0 to
 * m_offset. A step either lowers m_end in place or writes a new ending through replaceSuffix,
 * which first moves the word into the stemmer's own buffer; most drops also lower m_unmodified.
 */
package com.drabenix.xquery.fulltext.stemming;

import com.drabenix.util.CharArrayReference;

/**
 * Stemmer, implementing the Porter Stemming Algorithm.
 *
 * The Stemmer transforms a word into its root form by running the steps
 * step1() through step6() on the working word.  The caller's word is only
 * copied into the stemmer's own buffer when a suffix has to be replaced.
 */
public final
class PorterEnglishStemmer
extends BasePorterStemmer
{
    /**
     * isConsonant() returns true if the character at stem's offset is a consonant.
     *
     * A consonant will be one of the non-vowels, with the exception of 'y', which
     * counts as a consonant only at the start of the word or after a vowel.
     */

    protected
    final
    boolean
    isConsonant( CharArrayReference   word,
                 int                  offset )
    {
        switch (word.charAt(offset))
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
                // A 'y' takes the opposite of the letter before it, recursing left through runs of
                // 'y': it is a vowel in "by", a consonant in "toy", and a consonant at offset 0.
                return ((0 == offset) || !isConsonant(word, offset - 1));
            }

            default:
            {
                return true;
            }
        }
    }

    /**
     * step1() gets rid of plurals and -ed or -ing endings.
     *
     * e.g.
     *    caresses  ->  caress
     *    ponies    ->  poni
     *    sties     ->  sti
     *    caress    ->  caress
     *    cats      ->  cat
     *
     *    feed      ->  feed
     *    agreed    ->  agree
     *    disabled  ->  disable
     *
     *    matting   ->  mat
     *    mating    ->  mate
     *    meeting   ->  meet
     *    milling   ->  mill
     *    messing   ->  mess
     *
     *    meetings  ->  meet
     */
    private
    final
    void
    step1()
    {
        char              c;

        // When reached from the base stem(), the word has at least three letters, so m_end - 1
        // below is a valid index.
        c = m_working.charAt(m_end);
        if (c == 's' || c == 'S')
        {
            // "sses" only lowers m_end by two in place, with no copy: "caresses" becomes "caress".
            if (endsWithSuffix("sses"))
            {
                /*
                 *  sses     ->  ss
                 */
                m_end -= 2;
            }
            else if (endsWithSuffix("ies"))
            {
                /*
                 *  ies      ->  i
                 */
                replaceSuffix("i");
            }
            else
            {
                /*
                 * ss               ->  ss
                 * s                ->
                 */
                char nextToLast = m_working.charAt(m_end - 1);
                // A lone trailing 's' is dropped, but a doubled one is kept: "cats" becomes "cat",
                // while "caress" is unchanged.
                if (nextToLast != 's' && nextToLast != 'S')
                {
                    m_end--;
                    m_unmodified--;
                }
            }
        }

        // This test runs on the word as the plural rule left it, so "meetings" first loses its 's'
        // and then its "ing". For "eed", the measure covers the letters before the ending:
        // "agreed" has "agr" with measure 1 and drops its 'd', while "feed" has "f" with measure 0
        // and is unchanged.
        if (endsWithSuffix("eed"))
        {
            /*
             *   (m > 0) eed      ->  ee
             */
            if (measureConsonantSequences() > 0)
            {
                m_end--;
                m_unmodified--;
            }
        }
        else if ((endsWithSuffix("ed") || endsWithSuffix("ing"))
                 && isVowelInStem())
        {
            /*
             *   (*v*) ed         ->
             *   (*v*) ing        ->
             */
            m_end = m_offset;
            // The stem now ends just before the removed ending. Failed suffix tests below leave
            // m_offset equal to m_end, so the measure and the replaceSuffix("e") further down act
            // on the whole stem.
            m_unmodified = m_offset + 1;
            // "mating" becomes "mat" and then "mate" here. "hoping" becomes "hop", which matches
            // none of these endings and no double consonant, has measure 1 and ends
            // consonant-vowel-consonant, so it becomes "hope".
            if (endsWithSuffix("at"))
            {
                /* at               ->  ate     */
                replaceSuffix("ate");
            }
            else if (endsWithSuffix("bl"))
            {
                /* bl               ->  ble     */
                replaceSuffix("ble");
            }
            else if (endsWithSuffix("iz"))
            {
                /* iz               ->  ize     */
                replaceSuffix("ize");
            }
            else if (isDoubleConsonant(m_working, m_end))
            {
                m_end--;
                m_unmodified--;

                // One letter of the pair is dropped and the remaining letter is checked; for l, s
                // or z the drop is undone. So "milling" stays "mill" and "messing" stays "mess",
                // while "matting" becomes "mat".
                c = m_working.charAt(m_end);
                switch (c)
                {
                    case 'L' :
                    case 'S' :
                    case 'Z' :
                    case 'l' :
                    case 's' :
                    case 'z' :
                    {
                        m_end++;
                        m_unmodified++;
                        break;
                    }

                    default :
                }
            }
            else if (measureConsonantSequences() == 1
                     && isConsonantVowelConsonant(m_end))
            {
                /* (m == 1 and *o) -> e */
                replaceSuffix("e");
            }
        }
    }

    /**
     * step2() turns terminal y to i when there is another vowel in the stem.
     */
    private
    final
    void
    step2()
    {
        // The vowel test covers only the letters before the 'y': "happy" becomes "happi", but
        // "sky" keeps its 'y' because "sk" has no vowel.
        if (endsWithSuffix("y") && isVowelInStem())
        {
            replaceSuffix("i");
        }
    }

    /**
     * step3() maps double suffices to single ones.
     * So, -ization ( = -ize + -ation) maps to -ize etc.
     *
     * Note that the string before the suffix must give measureConsonantSequences()>0.
     *
     */
    private
    final
    void
    step3()
    {
        // The guard keeps m_end - 1 a valid index for the switch below.
        if (m_end <= 0)
        {
            return;
        }

        // The next-to-last letter picks the group of endings to try. Within a group the longer
        // ending comes first, so "relational" matches "ational" and becomes "relate" ("rel" has
        // measure 1), rather than matching "tional".
        switch (m_working.charAt(m_end - 1))
        {
            case 'a' :
            {
                if (endsWithSuffix("ational"))
                {
                    /* ational     ->  ate */
                    replaceSuffixConditional("ate");
                    break;
                }

                if (endsWithSuffix("tional"))
                {
                    /* tional      ->  tion */
                    replaceSuffixConditional("tion");
                    break;
                }

                return;
            }
            case 'c' :
            {
                if (endsWithSuffix("enci"))
                {
                    /* enci        ->  ence */
                    replaceSuffixConditional("ence");
                    break;
                }

                if (endsWithSuffix("anci"))
                {
                    /* anci        ->  ance */
                    replaceSuffixConditional("ance");
                    break;
                }

                return;
            }
            case 'e' :
            {
                if (endsWithSuffix("izer"))
                {
                    /* izer        ->  ize */
                    replaceSuffixConditional("ize");
                    break;
                }

                return;
            }
            case 'g' :
            {
                if (endsWithSuffix("logi"))
                {
                    /* logi        ->  log */
                    replaceSuffixConditional("log");
                    break;
                }

                return;
            }
            case 'l' :
            {
                if (endsWithSuffix("bli"))
                {
                    /* bli         ->  ble */
                    replaceSuffixConditional("ble");
                    break;
                }

                if (endsWithSuffix("alli"))
                {
                    /* alli        ->  al */
                    replaceSuffixConditional("al");
                    break;
                }

                if (endsWithSuffix("entli"))
                {
                    /* entli       ->  ent */
                    replaceSuffixConditional("ent");
                    break;
                }

                if (endsWithSuffix("eli"))
                {
                    /* eli         ->  e */
                    replaceSuffixConditional("e");
                    break;
                }

                if (endsWithSuffix("ousli"))
                {
                    /* ousli       ->  ous */
                    replaceSuffixConditional("ous");
                    break;
                }

                return;
            }
            case 'o' :
            {
                // "ization" has to be tried before "ation", which it also ends with; otherwise
                // "ization" would become "izate" instead of "ize".
                if (endsWithSuffix("ization"))
                {
                    /* ization     ->  ize */
                    replaceSuffixConditional("ize");
                    break;
                }

                if (endsWithSuffix("ation"))
                {
                    /* ation       ->  ate */
                    replaceSuffixConditional("ate");
                    break;
                }

                if (endsWithSuffix("ator"))
                {
                    /* ator        ->  ate */
                    replaceSuffixConditional("ate");
                    break;
                }

                return;
            }
            case 's' :
            {
                if (endsWithSuffix("alism"))
                {
                    /* alism        ->  al */
                    replaceSuffixConditional("al");
                    break;
                }

                if (endsWithSuffix("iveness"))
                {
                    /* iveness      ->  ive */
                    replaceSuffixConditional("ive");
                    break;
                }

                if (endsWithSuffix("fulness"))
                {
                    /* fulness      ->  ful */
                    replaceSuffixConditional("ful");
                    break;
                }

                if (endsWithSuffix("ousness"))
                {
                    /* ousness      ->  ous */
                    replaceSuffixConditional("ous");
                    break;
                }

                return;
            }
            case 't' :
            {
                if (endsWithSuffix("aliti"))
                {
                    /* aliti       ->  al */
                    replaceSuffixConditional("al");
                    break;
                }

                if (endsWithSuffix("iviti"))
                {
                    /* iviti       ->  ive */
                    replaceSuffixConditional("ive");
                    break;
                }

                if (endsWithSuffix("biliti"))
                {
                    /* biliti      ->  ble */
                    replaceSuffixConditional("ble");
                    break;
                }

                return;
            }

            default :
            {
                return;
            }
        }
    }

    /**
     * step4() deals with -ic-, -ful, -ness etc., similar strategy to step3
     */
    private
    final
    void
    step4()
    {
        // Unlike step3 and step5, this step switches on the last letter itself.
        switch (m_working.charAt(m_end))
        {
            case 'e' :
            {
                if (endsWithSuffix("icate"))
                {
                    /* icate        ->  ic */
                    replaceSuffixConditional("ic");
                    break;
                }

                if (endsWithSuffix("ative"))
                {
                    /* ative        ->  */
                    replaceSuffixConditional("");
                    break;
                }

                if (endsWithSuffix("alize"))
                {
                    /* alize        ->  al */
                    replaceSuffixConditional("al");
                    break;
                }

                return;
            }
            case 'i' :
            {
                if (endsWithSuffix("iciti"))
                {
                    /* iciti        ->  ic */
                    replaceSuffixConditional("ic");
                    break;
                }

                return;
            }
            case 'l' :
            {
                if (endsWithSuffix("ical"))
                {
                    /* ical         ->  ic */
                    replaceSuffixConditional("ic");
                    break;
                }

                // An empty replacement still goes through replaceSuffix, which sets m_end to
                // m_offset. For example, "hopefulness" is cut to "hopeful" by step3, and here
                // "hope" (measure 1) loses "ful".
                if (endsWithSuffix("ful"))
                {
                    /* ful          ->  */
                    replaceSuffixConditional("");
                    break;
                }

                return;
            }
            case 's' :
            {
                if (endsWithSuffix("ness"))
                {
                    /* ness         ->  */
                    replaceSuffixConditional("");
                    break;
                }

                return;
            }
            default :
            {
            }
        }
    }

    /**
     * step5() takes off -ant, -ence etc., in context <c>vcvc<v>.
     */
    private
    final
    void
    step5()
    {
        char                 c;

        // The guard keeps m_end - 1 a valid index for the switch.
        if (m_end <= 0)
        {
            return;
        }

        // Each case only finds the ending and breaks; removal is decided once after the switch.
        // Cases that match nothing return with the word unchanged.
        switch (m_working.charAt(m_end - 1))
        {
            case 'A' :
            case 'a' :
            {
                if (endsWithSuffix("al"))
                {
                    break;
                }

                return;
            }
            case 'C' :
            case 'c' :
            {
                if (endsWithSuffix("ance"))
                {
                    break;
                }

                if (endsWithSuffix("ence"))
                {
                    break;
                }

                return;
            }
            case 'E' :
            case 'e' :
            {
                if (endsWithSuffix("er"))
                {
                    break;
                }

                return;
            }
            case 'I' :
            case 'i' :
            {
                if (endsWithSuffix("ic"))
                {
                    break;
                }

                return;
            }
            case 'L' :
            case 'l' :
            {
                if (endsWithSuffix("able"))
                {
                    break;
                }

                if (endsWithSuffix("ible"))
                {
                    break;
                }

                return;
            }
            case 'N' :
            case 'n' :
            {
                if (endsWithSuffix("ant"))
                {
                    break;
                }

                if (endsWithSuffix("ement"))
                {
                    break;
                }

                if (endsWithSuffix("ment"))
                {
                    break;
                }

                if (endsWithSuffix("ent"))
                {
                    break;
                }

                return;
            }

            // -ion is only removed after 's' or 't'
            case 'O' :
            case 'o' :
            {
                // For a word that is just "ion", m_offset is -1, so there is no preceding letter
                // to check. If "ion" does not follow 's' or 't', the "ou" test below fails too and
                // the step returns.
                if (endsWithSuffix("ion")
                    && m_offset >= 0)
                {
                    c = m_working.charAt(m_offset);

                    if (c == 's'
                        || c == 'S'
                        || c == 't'
                        || c == 'T')
                    {
                        break;
                    }
                }

                if (endsWithSuffix("ou"))
                {
                    break;
                }

                return;
            }
            case 'S' :
            case 's' :
            {
                if (endsWithSuffix("ism"))
                {
                    break;
                }

                return;
            }
            case 'T' :
            case 't' :
            {
                if (endsWithSuffix("ate"))
                {
                    break;
                }

                if (endsWithSuffix("iti"))
                {
                    break;
                }

                return;
            }
            case 'U' :
            case 'u' :
            {
                if (endsWithSuffix("ous"))
                {
                    break;
                }

                return;
            }
            case 'V' :
            case 'v' :
            {
                if (endsWithSuffix("ive"))
                {
                    break;
                }

                return;
            }
            case 'Z' :
            case 'z' :
            {
                if (endsWithSuffix("ize"))
                {
                    break;
                }

                return;
            }
            default :
            {
                return;
            }
        }

        // The ending is removed only if the letters before it have measure above 1. "adoption"
        // leaves "adopt", with vowel-consonant groups a-d and o-pt giving 2, so it becomes
        // "adopt". "nation" leaves "nat" with measure 1 and is kept.
        if (measureConsonantSequences() > 1)
        {
            m_end = m_offset;
            m_unmodified = m_offset + 1;
        }
    }

    /**
     * step6() removes a terminal -e and reduces a terminal -ll to -l
     * if the measure of the root is large enough.
     */
    private
    final
    void
    step6()
    {
        char c;
        int i;

        i = m_end;

        // m_offset is set to the last letter so the measure covers the whole word. A trailing 'e'
        // does not change the count, since an ending vowel run adds nothing.
        m_offset = i;

        c = m_working.charAt(i);

        //   (m>1) e     ->
        //   (m==1 and not *o) e ->

        if (c == 'e' || c == 'E')
        {
            int               measure;

            measure = measureConsonantSequences();

            // "probate" has measure 2 and loses its 'e'. "rate" has measure 1, and r-a-t before
            // the 'e' is consonant-vowel-consonant, so it is kept. "cease" has measure 1 but no
            // such pattern before the 'e', so it becomes "ceas".
            if (measure > 1
                || measure == 1
                   && !isConsonantVowelConsonant(i - 1))
            {
                m_end--;
                // m_unmodified drops by one here, as m_end does.
                m_unmodified--;
            }
        }

        // The last letter is read again because the 'e' may have just been dropped. "controll" has
        // measure 2 and becomes "control", while "roll" has measure 1 and is unchanged.
        c = m_working.charAt(m_end);

        if ((c == 'l' || c == 'L')
            && isDoubleConsonant(m_working, m_end)
            && measureConsonantSequences() > 1)
        {
            m_end--;
            m_unmodified--;
        }
    }

    /**
     * stem() runs all steps of the algorithm on the word
     * currently stored in m_working.
     */
    protected
    void
    stem()
    {
        // The body runs once, and the break ends the loop. Each step reads the m_end, m_offset and
        // buffer left by the step before it, so their order matters.
        for (;;)
        {
            step1();
            step2();
            step3();
            step4();
            step5();
            step6();

            break;
        }
    }
}
