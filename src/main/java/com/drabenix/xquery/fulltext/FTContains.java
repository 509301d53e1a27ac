package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.fulltext.operand.FTOperand;

/**
 * An object of this type contains all state needed for a single active call of the contains function: the match set,
 * the text break detector, the query operand and a reusable word.
 */
public final class FTContains
{
  /**
   * Per-instance match set.
   */
  private final FTMatchSet m_ftMatchSet;

  /**
   * Per-instance object for determining breaks in text (word/sentence/paragraph).
   */
  private final TextBreak m_textBreak;

  /**
   * Instance of a complete query to use for matching with this containment relationship.
   */
  private final FTOperand m_ftOperand;

  /**
   * Cached answer to whether query contains exclusions.
   */
  private final boolean m_checkWordExclusions;

  /**
   * Per-instance word.
   */
  private final Word m_word;

  /**
   * ClassInfo for FTContains.
   */
  public static final ClassInfo CLASS = new ClassInfo(FTContains.class$com$rdta$xquery$fulltext$FTContains != null ? FTContains.class$com$rdta$xquery$fulltext$FTContains : (class$com$rdta$xquery$fulltext$FTContains = class$("com.drabenix.xquery.fulltext.FTContains")));

  /**
   * Constructor for FTContains.
   */
  public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(FTContains.class$com$rdta$xquery$fulltext$FTContains != null ? FTContains.class$com$rdta$xquery$fulltext$FTContains : (class$com$rdta$xquery$fulltext$FTContains = class$("com.drabenix.xquery.fulltext.FTContains")), FTContains.class$com$rdta$xquery$fulltext$operand$FTOperand != null ? FTContains.class$com$rdta$xquery$fulltext$operand$FTOperand : (class$com$rdta$xquery$fulltext$operand$FTOperand = class$("com.drabenix.xquery.fulltext.operand.FTOperand")));

  /**
   * MethodInfo for contains.
   */
  public static final MethodInfo CONTAINS = new MethodInfo(FTContains.class$com$rdta$xquery$fulltext$FTContains != null ? FTContains.class$com$rdta$xquery$fulltext$FTContains : (class$com$rdta$xquery$fulltext$FTContains = class$("com.drabenix.xquery.fulltext.FTContains")), "contains", FTContains.class$com$rdta$xquery$fulltext$WordIterator != null ? FTContains.class$com$rdta$xquery$fulltext$WordIterator : (class$com$rdta$xquery$fulltext$WordIterator = class$("com.drabenix.xquery.fulltext.WordIterator")), FTContains.class$com$rdta$xml$types$XSBoolean != null ? FTContains.class$com$rdta$xml$types$XSBoolean : (class$com$rdta$xml$types$XSBoolean = class$("com.drabenix.xml.types.XSBoolean")));

  /**
   * MethodInfo for reset.
   */
  public static final MethodInfo RESET = new MethodInfo(FTContains.class$com$rdta$xquery$fulltext$FTContains != null ? FTContains.class$com$rdta$xquery$fulltext$FTContains : (class$com$rdta$xquery$fulltext$FTContains = class$("com.drabenix.xquery.fulltext.FTContains")), "reset", Void.TYPE);

  /**
   * MethodInfo for BIND.
   */
  public static final MethodInfo BIND = new MethodInfo(FTContains.class$com$rdta$xquery$fulltext$FTContains != null ? FTContains.class$com$rdta$xquery$fulltext$FTContains : (class$com$rdta$xquery$fulltext$FTContains = class$("com.drabenix.xquery.fulltext.FTContains")), "bind", new Class[] { Integer.TYPE, FTContains.class$com$rdta$xml$types$TypedValue != null ? FTContains.class$com$rdta$xml$types$TypedValue : (class$com$rdta$xml$types$TypedValue = class$("com.drabenix.xml.types.TypedValue")) }, Void.TYPE);

  /**
   * MethodInfo for UPDATE.
   */
  public static final MethodInfo UPDATE = new MethodInfo(FTContains.class$com$rdta$xquery$fulltext$FTContains != null ? FTContains.class$com$rdta$xquery$fulltext$FTContains : (class$com$rdta$xquery$fulltext$FTContains = class$("com.drabenix.xquery.fulltext.FTContains")), "update", Void.TYPE);

  /**
   * Constructor
   *
   * @param ftOperand query tree
   */
  public FTContains(FTOperand ftOperand)
  {
    m_ftMatchSet = new FTMatchSet();
    m_textBreak = new TextBreak();
    m_ftOperand = ftOperand;
    // Cached once because the operand tree is fixed for this instance; contains() uses it to pick
    // the exclusion-aware loop, whose assertion forbids calling the plain loop on an operand with
    // negative matches.
    m_checkWordExclusions = ftOperand.checkNegativeMatches();
    m_word = new Word();
  }

  /**
   * Test a sequence of words and return a boolean indicating whether the FTOperand constructor argument matched
   * the words.
   * 
   * @param wordIterator Previously initialized to span a raw sequence of words.
   */
  public final XSBoolean contains(WordIterator wordIterator) throws TLException
  {
    XSBoolean result;

    // The plain loop stops at the first match, which would miss a later exclusion, so operands
    // with negative matches must take the slower path that scans for disqualifying matches.
    if (m_checkWordExclusions) {
      result = containsWithExclusions(wordIterator, m_ftMatchSet, m_textBreak, m_ftOperand, m_word);
    }
    else {
      result = contains(wordIterator, m_ftMatchSet, m_textBreak, m_ftOperand, m_word);
    }

    return result;
  }

  /**
   * Resets the object so that it can be reused with a new word iterator.
   */
  public final void reset()
  {
    // Only the usage counter is cleared; tokens already released to the set stay pooled for reuse,
    // and the operand is reset separately at the start of each contains call.
    m_ftMatchSet.reset();
  }

  /**
   * Bind a value to the associated variable.
   */
  public final void bind(int boundVariableId, TypedValue typedValue) throws TLException
  {
    m_ftOperand.bind(boundVariableId, typedValue);
  }

  /**
   * Forwards an update to the query operand.
   */
  public final void update()
  {
    m_ftOperand.update();
  }

  /**
   * Test a sequence of raw words for a single matching word.
   * 
   * @param wordIterator Previously initialized to span a raw sequence of words.
   * @param word Word to look for.
   * @param ftComparator Comparison method for filtered words.
   */
  public static final XSBoolean containsWord(WordIterator wordIterator, TypedValue word, FTComparator ftComparator) throws TLException
  {
    XSBoolean result;

    assert wordIterator != null : "FTContains::containsWord(): wordIterator is null.";
    assert word != null : "FTContains::containsWord(): word is null.";
    assert ftComparator != null : "FTContains::containsWord(): ftComparator is null.";

    // An empty or zero-length search word yields XSBoolean.EMPTY rather than FALSE, so callers can
    // tell "nothing to search for" from "not found".
    if (word.isEmpty() || word.length() == 0) {
      result = XSBoolean.EMPTY;
    }
    else {
      // No TextBreak is passed because a single-word match ignores sentence and paragraph
      // boundaries.
      CharArrayReference wordMatch = wordIterator.next(null);

      while (wordMatch != null) {
        if (ftComparator.equals(word, wordMatch)) {
          break;
        }

        wordMatch = wordIterator.next(null);
      }

      result = XSBoolean.getBoolean(wordMatch != null);
    }

    return result;
  }

  /**
   * Test a sequence of raw words for matching phrase matches.
   * 
   * @param wordIterator Iterating raw search text.
   * @param match Words of the phrase to look for.
   * @param ftComparator Stemming comparison.
   * @param textBreak Object that determines breaks in raw text.
   */
  public static final XSBoolean containsPhrase(WordIterator wordIterator, WordIterator match, FTComparator ftComparator, TextBreak textBreak) throws TLException
  {
    XSBoolean result;

    assert wordIterator != null : "FTContains::containsPhrase(): wordIterator is null.";
    assert match != null : "FTContains::containsPhrase(): word is null.";
    assert textBreak != null : "FTContains::containsPhrase(): textBreak is null.";
    assert ftComparator != null : "FTContains::containsPhrase(): ftComparator is null.";

    // Either an empty text or an empty phrase gives EMPTY; checking here means the loop below
    // always starts with a non-null word and phrase word.
    if (!wordIterator.hasNext(null) || !match.hasNext(null)) {
      result = XSBoolean.EMPTY;
    }
    else {
      CharArrayReference wordMatch = wordIterator.next(textBreak);
      CharArrayReference word = match.next(null);

      boolean atStart = true;

      while (wordMatch != null && word != null) {
        if (ftComparator.equals(wordMatch, word)) {
          // A phrase may not cross a sentence break: after the first word, a matching word that
          // opens a new sentence restarts the phrase instead of extending it.
          if (atStart || !textBreak.isStartOfSentence()) {
            word = match.next(null);

            if (word == null) {

              // found
              break;
            }

            atStart = false;
          }
          else {

            // start over, retrying the same word against the start of the phrase
            atStart = true;
            // The continue skips advancing the text, so the same text word is compared again
            // against the first phrase word; it may begin a new phrase.
            match.reset();

            word = match.next(null);

            continue;
          }
        }
        else if (!atStart) {

          // try from the top on this word
          atStart = true;
          // After a partial mismatch the phrase restarts and the text does not move on, so the
          // mismatched word is retried against the first phrase word.
          match.reset();

          word = match.next(null);

          continue;
        }

        // The break flags are cleared before each read so isStartOfSentence() reflects only the
        // word just fetched.
        textBreak.reset(true);
        wordMatch = wordIterator.next(textBreak);
      }

      // The phrase matched only when its iterator was exhausted; running out of text first leaves
      // word non-null and gives FALSE.
      result = XSBoolean.getBoolean(word == null);
    }

    return result;
  }

  /**
   * Test a sequence of raw words for matching proximity matches.
   * 
   * @param wordIterator Indicates words to match.
   * @param ftMatchSet Match set for this search.
   * @param textBreak Determines breaks in text.
   * @param ftOperand What the caller wants to match.
   * @param word Reusable word.
   */
  public static final XSBoolean contains(WordIterator wordIterator, FTMatchSet ftMatchSet, TextBreak textBreak, FTOperand ftOperand, Word word) throws TLException
  {
    XSBoolean result;

    assert wordIterator != null : "FTContains::contains(): wordIterator is null.";
    assert ftMatchSet != null : "FTContains::contains(): ftMatchSet is null.";
    assert textBreak != null : "FTContains::contains(): textBreak is null.";
    assert ftOperand != null : "FTContains::contains(): ftOperand is null.";
    assert !ftOperand.checkNegativeMatches() : "FTContains::contains(): this version does not consider exclusions. Use containsWithNegativeMatches.";
    assert word != null : "FTContains::contains(): word is null.";

    // Operand, break state and iterator are all rewound before scanning, so one FTContains can be
    // reused for many texts.
    ftOperand.reset(ftMatchSet);
    textBreak.reset(true);
    wordIterator.refresh();

    if (!wordIterator.hasNext(null)) {
      // EMPTY is returned only while the match set has never counted a non-empty scan; after one,
      // empty text gives FALSE.
      result = ftMatchSet.isInitialUsage() ? XSBoolean.EMPTY : XSBoolean.FALSE;
    }
    else {
      CharArrayReference chars = wordIterator.next(textBreak);
      int index = 0;
      int sentence = 0;
      int paragraph = 0;

      FTMatchToken match = null;

      // Counted only once text is known to be non-empty, which is what makes later empty texts
      // report FALSE instead of EMPTY.
      ftMatchSet.bumpUsageCount();

      while (chars != null) {
        word.assume(chars);

        if (textBreak != null) {
          // A paragraph start also begins a sentence, so both counters advance; e.g. two
          // paragraphs of one sentence each end with paragraph 2 and sentence 2.
          if (textBreak.isStartOfParagraph()) {
            paragraph++;
            sentence++;

            textBreak.reset(true);
          }
          else if (textBreak.isStartOfSentence()) {
            sentence++;

            textBreak.reset(true);
          }
        }

        // Indices passed here are the running counts for the current word; word and sentence
        // counts start at zero and the first break makes them one.
        match = ftOperand.matchWord(ftMatchSet, paragraph, sentence, index, word);

        // end at first match
        if (match != null) {
          break;
        }

        chars = wordIterator.next(textBreak);
        index++;
      }

      // at end give a last chance
      if (match == null) {
        // A null word signals end of text so operands that defer a decision, such as proximity,
        // can report a final match.
        match = ftOperand.matchWord(ftMatchSet, paragraph, sentence, index, null);
      }

      result = XSBoolean.getBoolean(match != null);
    }

    return result;
  }

  /**
   * Test a sequence of raw words for matching proximity matches, honoring word exclusions.
   * 
   * @param wordIterator Previously initialized to span a raw sequence of words.
   * @param ftMatchSet Match set for this search.
   * @param textBreak Determines breaks in raw text.
   * @param ftOperand What the caller wants to match.
   * @param word Reusable word.
   */
  public static final XSBoolean containsWithExclusions(WordIterator wordIterator, FTMatchSet ftMatchSet, TextBreak textBreak, FTOperand ftOperand, Word word) throws TLException
  {
    XSBoolean result;

    assert wordIterator != null : "FTContains::containsWithExclusions(): wordIterator is null.";
    assert ftMatchSet != null : "FTContains::containsWithExclusions(): ftMatchSet is null.";
    assert textBreak != null : "FTContains::containsWithExclusions(): textBreak is null.";
    assert ftOperand != null : "FTContains::containsWithExclusions(): ftOperand is null.";
    assert word != null : "FTContains::containsWithExclusions(): word is null.";

    ftOperand.reset(ftMatchSet);
    textBreak.reset(true);
    wordIterator.refresh();

    if (!wordIterator.hasNext(null)) {
      result = ftMatchSet.isInitialUsage() ? XSBoolean.EMPTY : XSBoolean.FALSE;
    }
    else {
      CharArrayReference chars = wordIterator.next(textBreak);

      int index = 0;
      int sentence = 0;
      int paragraph = 0;

      FTMatchToken match = null;
      boolean found = false;

      ftMatchSet.bumpUsageCount();

      main:
        while (chars != null) {
          word.assume(chars);

          if (textBreak != null) {
            if (textBreak.isStartOfParagraph()) {
              paragraph++;
              sentence++;

              textBreak.reset(true);
            }
            else if (textBreak.isStartOfSentence()) {
              sentence++;

              textBreak.reset(true);
            }
          }

          match = ftOperand.matchWord(ftMatchSet, paragraph, sentence, index, word);

          if (match != null) {
            // An exclusion anywhere in the chain disqualifies the whole text immediately, even if
            // earlier words matched.
            if (match.isAnyWordExclusion()) {

              // immediate disqualification
              found = false;
              break;
            }

            found = true;

            // look for any subsequent matches that would disqualify us
            for (match = ftOperand.subsequentMatch(ftMatchSet); match != null && !match.isAnyWordExclusion(); match =
                  ftOperand.subsequentMatch(ftMatchSet)) {
              // do nothing
            }

            if (match != null && match.isAnyWordExclusion()) {

              // disqualified
              found = false;

              break main;
            }
          }

          chars = wordIterator.next(textBreak);
          index++;
        }

      // maybe the end of the document will match
      if (match == null) {
        // Only reached when no match is pending; an end-of-text exclusion, in the first match
        // or a subsequent one, clears an earlier positive result.
        match = ftOperand.matchWord(ftMatchSet, paragraph, sentence, index, null);
        found = found || match != null;

        for ( ; found && match != null; match = ftOperand.subsequentMatch(ftMatchSet)) {
          found = match.isAnyWordExclusion() == false;
        }
      }

      result = XSBoolean.getBoolean(found);
    }

    return result;
  }

  /**
   * class$ utility.
   */
  static Class class$(String className)
  {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException exception) {
      throw new NoClassDefFoundError(exception.getMessage());
    }
  }

  /**
   * <code>Class</code> for <code>com.drabenix.xquery.fulltext.FTContains</code>
   */
  static Class class$com$rdta$xquery$fulltext$FTContains;

  /**
   * class$ for com.drabenix.xquery.fulltext.operand.FTOperand
   */
  static Class class$com$rdta$xquery$fulltext$operand$FTOperand;

  /**
   * <code>Class</code> for <code>com.drabenix.xquery.fulltext.WordIterator</code>
   */
  static Class class$com$rdta$xquery$fulltext$WordIterator;

  /**
   * <code>Class</code> for <code>com.drabenix.xml.types.XSBoolean</code>
   */
  static Class class$com$rdta$xml$types$XSBoolean;

  /**
   * <code>Class</code> for <code>com.drabenix.xml.types.TypedValue</code>
   */
  static Class class$com$rdta$xml$types$TypedValue;
}
