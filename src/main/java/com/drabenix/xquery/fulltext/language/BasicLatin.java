package com.drabenix.xquery.fulltext.language;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FTStemmer;
import com.drabenix.xquery.fulltext.FTUtility;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.fulltext.stemming.PorterEnglishStemmer;

/**
 * Default basic language implementation. This class is specialized to:
 * <ul><li>Recognize sentences using one of the punctuation marks
 *         '.'
 *         '!'
 *         '?'
 *         as a sentence terminator, unless the punctuation mark has a
 *         decimal digit on each side of it (to provide support for decimal
 *         points and dates).
 *     <li>Recognize paragraphs using the null character (i.e., '\0').
 *     <li>Recognize words as those characters that consist of Latin
 *         alphanumeric, dashes and apostrophes.
 *     <li>Use the US English stemmer.
 * </ul>
 */

public final class BasicLatin implements FTLanguage {
  /** Returns the unique identifier for this FTLanguage. */
  public int getGlobalId() { return UNIQUE_ID; }

  /**
   * Skips non-word characters from offset, recording sentence and paragraph breaks on textBreak
   * when one is given. Returns the index of the first word character, or length if none remains.
   */
  public final int findNextWordStart(final TextBreak textBreak,
                                     final char[] buffer,
                                     int offset,
                                     final int length) {
    while (offset < length) {
      final char testChar = buffer[offset];

      // If a text break object was given to us:
      if (textBreak != null) {
        // Check if this is a sentence ending character.
        if (isEndOfSentence(testChar)) {
          // A punctuation mark between two decimal digits (e.g., a decimal
          // point) doesn't end a sentence.
          if (offset > 0 && offset + 1 < length) {
            // A mark in "3.5" is skipped here, but one in "end.5" or "3.x" still ends a sentence,
            // since both neighbours must be digits.
            if (!CharacterClasses.isDecimalDigit(buffer[offset - 1]) ||
                !CharacterClasses.isDecimalDigit(buffer[offset + 1])) {
              textBreak.markAsStartOfSentence();
            }
          // At the edges of the buffer it always ends a sentence.
          } else textBreak.markAsStartOfSentence();
          // Punctuation is consumed here so the word-character test below never sees it.
          offset++;
          continue;
        }
        // Check if this is a paragraph ending character.
        if (testChar == '\0') {
          // Only '\0' marks a paragraph, matching getParagraphMark.
          textBreak.markAsStartOfParagraph();
          offset++;
          continue;
        }
      }

      // Stop at the first word character.
      if (CharacterClasses.isOfType(testChar, WORD_MASK)) break;

      offset++;
    }

    return offset;
  }

  /**
   * Returns the index just past the word that starts at offset. Dashes and apostrophes stay inside
   * a word only when a word character follows them, so "don't" is one word. textBreak is used
   * without a null check here, unlike in findNextWordStart.
   */
  public final int findNextWordEnd(final TextBreak textBreak,
                                   final char[] buffer,
                                   int offset,
                                   final int length) {
    char testChar;

    while (offset < length) {
      testChar = buffer[offset];

      // WORD_MASK does not cover '-' or '\'', so those are tested separately below.
      if (!CharacterClasses.isOfType(testChar, WORD_MASK)) {
        if (testChar == '-' || testChar == '\'') {
          // If there is no next character, then we are at the end of the
          // word.  Mark this word as ambiguous.
          if (offset + 1 == length) textBreak.markCurrentWordBoundaryAsAmbiguous();
          // If the next character is not a word character, then we reached
          // the end of the word (i.e., the previous word separator appeares
          // to be at the end of the word, like the '-' in Christmas-time-).
          else if (!CharacterClasses.isOfType(buffer[offset + 1], WORD_MASK))
            return offset;
        } else break;
      }
      // A dash or apostrophe at the last buffer position is kept in the word, and its boundary is
      // marked ambiguous because the next buffer may continue it.
      offset++;
    }

    return offset;
  }

  /**
   * Get the character used to mark word boundaries in a TextBreak object.
   * @return The character used to mark word boundaries, which for Latin
   *         languages is a space.
   */
  public final char getWordMark() { return ' '; }

  /**
   * Get the character used to mark sentence boundaries in a TextBreak object.
   * @return The character used to mark sentence boundaries, which for Latin
   *         languages is a period.
   */
  public final char getSentenceMark() { return '.'; }

  /**
   * Get the character used to mark paragraph boundaries in a TextBreak object.
   * @return The character used to mark paragraph boundaries, which for Latin
   *         languages is the null character.
   */
  public final char getParagraphMark() { return '\0'; }

  /**
   * Returns the stemmer used for this language.
   * @return The stemmer used for this language.
   */
  public final FTStemmer getStemmer() { return new PorterEnglishStemmer(); }

  /**
   * Returns the normalized Unicode character sequence from the character
   * sequence referenced by the given <code>word</code>. Normalization
   * by Basic Latin results in the following transformations:<ol>
   *   <li>Convert characters to lower case.
   *   <li>Remove the diacritic markers form Latin-1 characters.
   * </ol>
   * @param chars Character buffer used to store output when
   *              a transformation is performed.
   * @param word Character sequence to normalize.
   * @return A reference to the given Unicode character word if no
   *         transformation was performed. If a transformation did take
   *         place, an UnsyncStringBuffer is returned instead.
   */
  public CharArrayReference normalize(final UnsyncStringBuffer chars,
                                      CharArrayReference word) {
    char testChar;
    char lowerCased;
    // True means no character has changed yet, so the input can be returned without copying.
    boolean transformed = true;
    final int length = word.length();

    for (int i = 0; i < length; i++) {
      testChar = word.charAt(i);
      lowerCased = Character.toLowerCase(testChar);

      // testChar is overwritten with the normalized character, so the comparison sees the value
      // from before that assignment. For example, 'A' becomes 'a' and counts as changed, while 'a'
      // stays unchanged.
      if ((testChar != (testChar = FTUtility.normalizeDiacritic(lowerCased)))) {
        // If this is the first transformation performed during the
        // normalization up to now, then we have to clear the output buffer,
        // and copy all the previous input characters as they were.
        if (transformed) {
          transformed = false;
          chars.clear();
          // chars is cleared and filled with the prefix only on the first change. For "aBc" that
          // writes "a", then "b" and "c" are appended.
          chars.append(word, 0, i);
        }
        // Append this character to our output.
        chars.append(testChar);
      } else {
        // If a transformation was applied before, but not on this
        // character, we have to append the original character.
        if (!transformed) chars.append(testChar);
      }
    }
    // On return, chars holds the whole normalized word only when some character changed.
    if (!transformed) return chars;

    return word;
  }

  public static final BasicLatin getInstance() { return INSTANCE; }

  private static final boolean isEndOfSentence(final char testChar) {
    return testChar == '.' || testChar == '!' || testChar == '?';
  }

  private static final BasicLatin INSTANCE = new BasicLatin();
  public static final int UNIQUE_ID = 0;
  /**
   * The character-class mask that decides word characters for both scanning methods.
   */
  private static final short WORD_MASK = 513;
}
