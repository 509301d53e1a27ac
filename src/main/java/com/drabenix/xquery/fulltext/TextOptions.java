package com.drabenix.xquery.fulltext;

/**
 * Immutable options; DEFAULT turns off both special-character handling and stemming.
 */
public final class TextOptions {

  // FIELDS =====================================================================

  private final boolean m_handleSpecialCharacters;

  private final boolean m_isWithStemming;

  // CONSTANT ===================================================================

  public static final TextOptions DEFAULT = new TextOptions(false, false);

  // CONSTRUCTOR ================================================================

  public TextOptions(
      final boolean handleSpecialCharacters,
      final boolean withStemming) {
    m_handleSpecialCharacters = handleSpecialCharacters;
    m_isWithStemming = withStemming;
  }

  // ACCESSOR(S) ================================================================

  /**
   * Tells whether or not the underlying implementation attach meaning to
   * symbols such as operators, delimiters and numbers.
   */
  public final boolean handleSpecialCharacters() {
    return m_handleSpecialCharacters;
  }

  public final boolean isWithStemming() {
    return m_isWithStemming;
  }

}
