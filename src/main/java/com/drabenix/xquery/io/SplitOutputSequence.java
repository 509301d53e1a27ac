package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;

/** Forwards one stream to two OutputSequences. */
public class SplitOutputSequence implements OutputSequence {

  //The sequence that receives each call first.
  private final OutputSequence m_primary;

  //The sequence that receives each call after the primary.
  private final OutputSequence m_secondary;

  /**
   * Create a new SplitOutputSequence.
   *
   * @param	primary		A primary output sequence.
   * @param	secondary		A secondary output sequence.
   */
  public SplitOutputSequence(
    final OutputSequence primary, final OutputSequence secondary) {
    // Both targets are required, since every call is forwarded to each without a null check and a
    // null here would fail on the first call.
    assert primary != null
      : "SplitOutputSequence(): primary is null.";
    assert secondary != null
      : "SplitOutputSequence(): secondary is null.";///CLOVER:OFF
    m_primary = primary;
    m_secondary = secondary;
  }

  /* Delegates to <code>m_primary</code>. */
  public final QNameTable getNameTable() {
    // Only the primary's name table is exposed, so names handed to the secondary are resolved
    // against the primary's table.
    return m_primary.getNameTable();
  }//end getNameTable

  /* Delegates to both sequences. */
  public final void storeDocument(
    final CharArrayReference documentURI) throws TLException {
    // The primary is always called first; when it throws, the secondary never receives the
    // document and is only told of the error, so the two sequences can diverge.
    try {
      m_primary.storeDocument(documentURI);
    }//end try
    catch(final TLException tlException) {
      // The secondary learns of the primary's failure before the exception propagates; if this
      // notify itself throws, that exception replaces the original one.
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    // Reached only when the primary succeeded, so a failure here leaves the primary holding a
    // token that the secondary lacks.
    try {
      m_secondary.storeDocument(documentURI);
    }//end try
    catch(final TLException tlException) {
      // The primary is told of the secondary's failure so both sides see the same error before it
      // is rethrown.
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeDocument

  /* Delegates to both sequences. */
  public final void storeNamespace(
    final CharArrayReference prefix, final CharArrayReference namespaceURI,
    final int depth, final AttributeMarkup attributeMarkup,
    final boolean isComplete) throws TLException {
    // Each store method below follows the same order: primary first, then secondary, with each
    // side notified of the other's failure at ERROR priority before rethrowing.
    try {
      m_primary.storeNamespace(
        prefix, namespaceURI, depth, attributeMarkup, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storeNamespace(
        prefix, namespaceURI, depth, attributeMarkup, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeNamespace

  /* Delegates to both sequences. */
  public final void storeAttribute(
    final CharArrayReference prefix, final com.drabenix.util.xml.QName name,
    final CharArrayReference value, final int depth,
    final TypeAnnotation typeAnnotation, final AttributeMarkup attributeMarkup,
    final boolean isComplete) throws TLException {
    try {
      m_primary.storeAttribute(
        prefix, name, value, depth, typeAnnotation, attributeMarkup,
        isComplete);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storeAttribute(
        prefix, name, value, depth, typeAnnotation, attributeMarkup,
        isComplete);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeAttribute

  /* Delegates to both sequences. */
  public final void storeBinary(
    final CharArrayReference contentType, final byte[] buffer,
    final int offset, final int count, final int depth,
    final boolean isComplete) throws TLException {
    // The same buffer, offset and count go to both sequences, so neither may change the buffer
    // contents while the other still needs them.
    try {
      m_primary.storeBinary(contentType, buffer, offset, count, depth,
        isComplete);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storeBinary(contentType, buffer, offset, count, depth,
        isComplete);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeBinary

  /* Delegates to both sequences. */
  public final void storeCData(final CharArrayReference data, final int depth,
    final boolean isComplete) throws TLException {
    try {
      m_primary.storeCData(data, depth, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storeCData(data, depth, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeCData

  /* Delegates to both sequences. */
  public final void storeComment(
    final CharArrayReference data, final int depth,
    final boolean isComplete) throws TLException {
    try {
      m_primary.storeComment(data, depth, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storeComment(data, depth, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeComment

  /* Delegates to both sequences. */
  public final void storeElement(
    final CharArrayReference prefix, final com.drabenix.util.xml.QName name,
    final int depth, final ElementAnnotation typeAnnotation,
    final boolean hasNil) throws TLException {
    try {
      m_primary.storeElement(prefix, name, depth, typeAnnotation, hasNil);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storeElement(prefix, name, depth, typeAnnotation, hasNil);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeElement

  /* Delegates to both sequences. */
  public final void storePI(
    final CharArrayReference target, final CharArrayReference data,
    final int depth, final CharArrayReference whiteSpace,
    final boolean isComplete) throws TLException {
    try {
      m_primary.storePI(target, data, depth, whiteSpace, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storePI(target, data, depth, whiteSpace, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storePI

  /* Delegates to both sequences. */
  public final void storeText(
    final CharArrayReference data, final int depth,
    final boolean isComplete) throws TLException {
    try {
      m_primary.storeText(data, depth, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storeText(data, depth, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeText

  /* Delegates to both sequences. */
  public final void storeWhiteSpace(
    final CharArrayReference data, final int depth,
    final boolean isComplete) throws TLException {
    try {
      m_primary.storeWhiteSpace(data, depth, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storeWhiteSpace(data, depth, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeWhiteSpace

  /* Delegates to both sequences. */
  public final void storeXMLDeclaration(final CharArrayReference version,
    final CharArrayReference encoding, final CharArrayReference standalone,
    final CharArrayReference declaration) throws TLException {
    try {
      m_primary.storeXMLDeclaration(version, encoding, standalone, declaration);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storeXMLDeclaration(version, encoding, standalone,
        declaration);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeXMLDeclaration

  /* Delegates to both sequences. */
  public final void storeDocTypeDeclaration(final CharArrayReference docType,
    final CharArrayReference externalId, final CharArrayReference declarations,
    final DocTypeMarkup typeMarkup, final boolean isComplete)
    throws TLException {
    try {
      m_primary.storeDocTypeDeclaration(docType, externalId, declarations, typeMarkup,
        isComplete);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storeDocTypeDeclaration(docType, externalId, declarations,
        typeMarkup, isComplete);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeDocTypeDeclaration

  /* Delegates to both sequences. */
  public final void storeTypedValue(
    final TypedValue typedValue) throws TLException {
    try {
      m_primary.storeTypedValue(typedValue);
    }//end try
    catch(final TLException tlException) {
      m_secondary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
    try {
      m_secondary.storeTypedValue(typedValue);
    }//end try
    catch(final TLException tlException) {
      m_primary.notify(ErrorPriority.ERROR, tlException);
      throw tlException;
    }//end catch
  }//end storeTypedValue

  /* Completes both sequences; a failure of the primary is reported to the secondary. */
  public final void setComplete() throws TLException {
    // Tracks whether the catch block already completed the secondary, so the finally block does
    // not complete it a second time.
    boolean isSecondaryComplete = false;
    try {
      m_primary.setComplete();
    }//end try
    catch(final TLException tlException) {
      // A primary failure at completion is reported as FATAL, not ERROR, because the stream cannot
      // be finished correctly.
      m_secondary.notify(ErrorPriority.FATAL, tlException);
      isSecondaryComplete = true;
      // The secondary is still completed even though the primary failed; the primary's exception
      // is then rethrown unless the secondary's completion throws first.
      m_secondary.setComplete();
      throw tlException;
    }//end catch
    finally {
      // Runs after a successful primary completion; if the catch block's own notify or setComplete
      // threw, the flag stays false and the secondary is completed again here.
      if(!isSecondaryComplete) {
        m_secondary.setComplete();
      }//end if
    }//end finally
  }//end setComplete

  /* Delegates to both sequences. */
  public final void notify(
    final Priority priority, final TLException tlException)
    throws TLException {
    // If the primary's notify throws, the secondary is not notified.
    m_primary.notify(priority, tlException);
    m_secondary.notify(priority, tlException);
  }//end notify
}//end class SplitOutputSequence
