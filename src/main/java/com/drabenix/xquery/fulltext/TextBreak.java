/*
 * Records, for the word an iterator has just returned, whether it starts a sentence or a
 * paragraph. It also keeps a flag for an ambiguous word boundary. The break levels are ordered so
 * that a paragraph start also counts as a sentence start.
 */
package com.drabenix.xquery.fulltext;

/**
 * A small struct to hold whether or not the current word starts a sentence or a paragraph.
 */
public final class TextBreak {

  // FIELDS =====================================================================

  private int m_break;

  private boolean m_isWordBoundaryAmbiguous;

  // CONSTANTS ==================================================================

  private static final int NO_BREAK        = 0;
  /**
   * The accessors compare with greater-than, so PARAGRAPH_BREAK makes both isStartOfSentence and
   * isStartOfParagraph true.
   */
  private static final int SENTENCE_BREAK  = 1;
  private static final int PARAGRAPH_BREAK = 2;

  // CONSTRUCTOR ================================================================

  public TextBreak() {
    m_break = NO_BREAK;
  }

  // ACCESSOR(S) ================================================================

  public final boolean isStartOfSentence() {
    return m_break > NO_BREAK;
  }

  public final boolean isStartOfParagraph() {
    return m_break > SENTENCE_BREAK;
  }

  public final void reset(final boolean resetParagraphBreak) {
    // With false, only the ambiguity flag is cleared and the break level is kept.
    if (resetParagraphBreak) {
      m_break = NO_BREAK;
    }
    m_isWordBoundaryAmbiguous = false;
  }

  public final void markAsStartOfSentence() {
    m_break = SENTENCE_BREAK;
  }

  public final void markAsStartOfParagraph() {
    m_break = PARAGRAPH_BREAK;
  }

  public final boolean wasLastWordBoundaryAmbiguous() {
    return m_isWordBoundaryAmbiguous;
  }

  public final void markCurrentWordBoundaryAsAmbiguous() {
    m_isWordBoundaryAmbiguous = true;
  }
}
