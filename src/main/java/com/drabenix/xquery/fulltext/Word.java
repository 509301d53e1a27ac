package com.drabenix.xquery.fulltext;

import com.drabenix.util.CharArrayReference;

/**
 * Holds a word's original text and, after stemming, its stemmed form and root. Equality uses only
 * the original text.
 */
public class Word {

  // FIELDS =====================================================================

  private CharArrayReference m_original;
  /**
   * Null until a stemmer calls stemAs; assume resets it to null.
   */
  private CharArrayReference m_stemmed;
  /**
   * assume leaves the root unchanged, so getRoot may return the previous word's root when the
   * current word is not stemmed.
   */
  private CharArrayReference m_root;

  // CONSTRUCTOR ================================================================

  public Word() {
    // Empty
  }

  public Word(final CharArrayReference word) {
    assume(word);
  }

  // OBJECT OVERRIDE ============================================================

  public final String toString() {
    // Example output is "running[stemmed: run]". Without stemming it is just the original text.
    return new StringBuffer()
        .append((Object)m_original)
        .append(
            m_stemmed != null  ?
              new StringBuffer()
                  .append("[stemmed: ")
                  .append((Object)m_stemmed)
                  .append("]")
                  .toString()
              :
              "")
        .toString();
  }

  public final boolean equals(Object o) {
    return o instanceof Word && equals((Word)o);
  }

  public final boolean equals(Word o) {
    // Throws NullPointerException if either word was never assigned a value.
    return m_original.equals(o.m_original);
  }

  // ACCESSOR(S) ================================================================

  public final boolean isStemmed() {
    return m_stemmed != null;
  }

  public final CharArrayReference getRoot() {
    return m_root;
  }

  public final CharArrayReference getBasis() {
    return m_original;
  }

  public final CharArrayReference getStemmed() {
    return m_stemmed;
  }

  /**
   * Assumes that the specified CharArrayReference refers to this root word (before stemming).
   * @param word CharArrayReference
   */
  public final void assume(final CharArrayReference word) {
    m_original = word;
    m_stemmed = null;
  }

  public final void stemAs(
      final CharArrayReference stemmed, final CharArrayReference root) {
    m_stemmed = stemmed;
    m_root = root;
  }

  public final void stemAs(final CharArrayReference stemmed, final int rootLength) {
    m_stemmed = stemmed;
    // The root is the first rootLength characters of the stemmed form, for example "runn" with
    // length 3 gives "run".
    m_root = stemmed.getSubSequence(0, rootLength);
  }

  /**
   * Stems this Word with the specified stemmer.
   * @param comparator FTComparator to be used to compare words.
   * @param stemmer FTStemmer to be used to stem this Word.
   */
  public final void stem(final FTComparator comparator, final FTStemmer stemmer) {
    stemmer.stem(comparator, this);
  }

}
