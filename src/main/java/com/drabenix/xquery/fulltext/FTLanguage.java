package com.drabenix.xquery.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * Interface for language utility used for full text searching.
 */
public interface FTLanguage
{
  /**
   * Returns the global ID of the language pack.
   *
   * @return Global ID of this pack.
   */
  public abstract int getGlobalId();

  /**
   * Finds the beginning of the next word.
   * 
   * @param textBreak Object that determines breaks in text.
   * @param sourceCharacters Source text.
   * @param startIndex Search start index.
   * @param length Text length.
   *
   * @return Position of the next word start.
   */
  public abstract int findNextWordStart(TextBreak textBreak, char[] sourceCharacters, int startIndex, int length);

  /**
   * Finds the end of the next word.
   * 
   * @param textBreak Object that determines breaks in text.
   * @param sourceCharacters Source text.
   * @param startIndex Search start index.
   * @param length Text length.
   *
   * @return Position of the next word end.
   */
  public abstract int findNextWordEnd(TextBreak textBreak, char[] sourceCharacters, int startIndex, int length);

  /**
   * Character used to designate new word.
   *
   * @return Word mark character.
   */
  public abstract char getWordMark();

  /**
   * Character used to designate new sentence.
   *
   * @return Sentence mark character.
   */
  public abstract char getSentenceMark();

  /**
   * Character used to designate new paragraph.
   *
   * @return Paragraph mark character.
   */
  public abstract char getParagraphMark();

  /**
   * Get stemming utility.
   *
   * @return Stemming methodology.
   */
  public abstract FTStemmer getStemmer();

  /**
   * Normalize word.
   * 
   * @param accumulator Space to accumulate results in.
   * @param word Indices for word.
   */
  public abstract CharArrayReference normalize(UnsyncStringBuffer accumulator, CharArrayReference word);
}
