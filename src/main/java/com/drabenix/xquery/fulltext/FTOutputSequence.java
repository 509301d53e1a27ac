/*
 * Turns the text and CDATA content of a stream of node events into a stream of normalized,
 * optionally stemmed words, each reported to a TextListener with sentence and paragraph starts
 * reported before it. All other node kinds are ignored, except elements, which are passed to the
 * superclass model. After each text or CDATA event, and again on setComplete, processWords takes
 * every word the base iterator can return at that point. storeDocument restarts the word index at
 * zero. A listener must be set with setListener before any text, CDATA or completion event,
 * because processWords calls it without a null check.
 */
package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.parser.nodes.AttributeMetaNode;
import com.drabenix.parser.nodes.BinaryMetaNode;
import com.drabenix.parser.nodes.CDataMetaNode;
import com.drabenix.parser.nodes.CommentMetaNode;
import com.drabenix.parser.nodes.DocTypeDeclarationMetaNode;
import com.drabenix.parser.nodes.ElementMetaNode;
import com.drabenix.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.parser.nodes.TextMetaNode;
import com.drabenix.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.parser.nodes.XMLDeclarationMetaNode;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.io.MixedElementModel;
import com.drabenix.xquery.fulltext.io.SteppedTextIterator;

public class FTOutputSequence
  extends MixedElementModel
  implements NodeOutputSequence {

  // FIELDS =====================================================================

  private final FTLanguage m_ftLanguage;
  /**
   * Null when the language has no stemmer, in which case processWords skips stemming.
   */
  private final FTStemmer m_ftStemmer;

  /**
   * Set only through setListener and never checked for null before use.
   */
  private TextListener m_textListener;
  /**
   * Shared with the iterator, which marks it when the returned word starts a sentence or a
   * paragraph; processWords clears it after reporting.
   */
  private final TextBreak m_textBreak;
  private final Word m_word;
  /**
   * Scratch buffer that normalize writes into for each word.
   */
  private final UnsyncStringBuffer m_wordBuffer;
  /**
   * Position of the next word within the current document; storeDocument resets it and
   * processWords increments it after each word.
   */
  private int m_wordIndex;

  // BUILDING-BLOCK =============================================================

  /**
   *
   * @param runtime QueryRuntime
   * @param ftLanguage FTLanguage
   * @param paraElements BitVector
   */
  public FTOutputSequence(
      final QueryRuntime runtime, final FTLanguage ftLanguage, final BitVector paraElements) {
    // The paragraph elements go to the superclass before anything else, since the text iterator
    // set up below reads from this model.
    super(paraElements);
    assert runtime != null : "FTOutputSequence(): queryRuntime is null.";
    assert ftLanguage != null : "FTOutputSequence(): ftLanguage is null.";

    m_ftLanguage = ftLanguage;
    m_ftStemmer = ftLanguage.getStemmer();

    m_textBreak = new TextBreak();
    m_word = new Word();
    m_wordBuffer = new UnsyncStringBuffer();

    initialize(runtime, new SteppedTextIterator(this));
    // The base iterator is configured only after the call above, with default options and this
    // sequence's language.
    m_baseTextIterator.initialize(runtime, TextOptions.DEFAULT, m_ftLanguage);
  }

  // INTERFACE IMPLEMENTATION ===================================================

  public final void storeNamespace(final AttributeMetaNode attribute) throws TLException {
  // Empty
  }

  public final void storeAttribute(final AttributeMetaNode attribute) throws TLException {
    // Nothing : text content only
  }

  public final void storeBinary(final BinaryMetaNode binary) throws TLException  {
    // Nothing : text content only
  }

  public final void storeCData(final CDataMetaNode cdata) throws TLException  {
    storeCData(cdata.getValue(), cdata.getDepth(), cdata.isComplete());
  }

  public final void storeComment(final CommentMetaNode comment) throws TLException {
    // Nothing : text content only
  }

  public final void storeElement(final ElementMetaNode element) throws TLException {
    // Unlike attributes, comments and processing instructions, elements reach the superclass
    // model, which receives the paragraph elements in the constructor.
    storeElement(
        element.getPrefix(),
        element.getQName(),
        element.getDepth(),
        (ElementAnnotation)element.getTypeAnnotation(),
        element.isNill());
  }

  public final void storePI(final ProcessingInstructionMetaNode PI) throws TLException {
    // Nothing : text content only
  }

  public final void storeText(final TextMetaNode text) throws TLException {
    storeText(text.getValue(), text.getDepth(), text.isComplete());
  }

  public final void storeWhiteSpace(final WhiteSpaceMetaNode whiteSpace) throws TLException {
    // Nothing : text content only
  }

  public final void storeXMLDeclaration(final XMLDeclarationMetaNode declaration)
      throws TLException {
    // Empty
  }

  public final void storeDocTypeDeclaration(final DocTypeDeclarationMetaNode declaration)
      throws TLException {
    // Empty
  }

  // OVERRIDDEN BEHAVIOR ========================================================

  public void storeDocument(final CharArrayReference documentURI) throws TLException {
    // Only the word counter restarts; the listener and the break marker are kept.
    m_wordIndex = 0;
  }

  public void storeText(
        final CharArrayReference content, final int depth, final boolean isComplete)
      throws TLException {
    // The superclass stores the new content first, so the iterator can see it before processWords
    // reads from it.
    super.storeText(content, depth, isComplete);
    processWords();
  }

  public void storeCData(
        final CharArrayReference content, final int depth, final boolean isComplete)
      throws TLException {
    super.storeCData(content, depth, isComplete);
    processWords();
  }

  public void setComplete() throws TLException {
    // Reads once more after completion, so words the iterator returns only once the input is
    // complete are also reported.
    super.setComplete();
    processWords();
  }

  // CONFIGURATION ==============================================================

  /**
   * Sets the listener of words, sentences and paragraph.
   * Required before processing any sequence of events.
   * @param listener TextListener
   */
  public final void setListener(final TextListener listener) {
    m_textListener = listener;
  }

  // TOOLS ======================================================================

  /**
   * Notifies the listener of each available word, preceded by any sentence
   * or paragraph break.
   */
  protected final void processWords()
      throws TLException {
    // A null result means no word is available yet; the loop ends and continues on the next event.
    CharArrayReference word = m_baseTextIterator.next(m_textBreak);
    while (word != null) {
      // A paragraph break also counts as a sentence start, so it is checked first and each word
      // gets at most one of the two notices; reset(true) clears the mark so it is not reported
      // again for the next word.
      if (m_textBreak.isStartOfParagraph()) {
        m_textListener.notifyOfParagraph();
        m_textBreak.reset(true);
      } else if (m_textBreak.isStartOfSentence()) {
        m_textListener.notifyOfSentence();
        m_textBreak.reset(true);
      }
      // The same Word instance is reused for every word and assume drops any previous stem, so a
      // listener sees its contents replaced on the next call.
      m_word.assume(m_ftLanguage.normalize(m_wordBuffer, word));
      if (m_ftStemmer != null) {
        m_word.stem(FTComparator.DEFAULT, m_ftStemmer);
      }
      // Indexes count from zero per document; for example, the third word after storeDocument is
      // reported with index 2.
      m_textListener.notifyOfWord(m_wordIndex, m_word);

      ++ m_wordIndex;
      word = m_baseTextIterator.next(m_textBreak);
    }
  }

  // INNER CLASS ================================================================

  public static interface TextListener {

    /**
     * Receives the shared Word instance, whose contents change with the next word.
     */
    void notifyOfWord(int index, Word word) throws TLException;

    void notifyOfSentence() throws TLException;

    void notifyOfParagraph() throws TLException;
  }

}
