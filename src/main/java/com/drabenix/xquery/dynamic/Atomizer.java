/*
 * Turns one item of an input sequence into a single typed value by acting as the sink that the
 * sequence writes its events into. atomize() drops the old characters and has the sequence replay
 * itself into this object through storeAll. It then attaches the gathered characters to m_value
 * and returns it. A top-level document or element switches m_isStarted on, after which only text
 * and typed-value events add to the value. Before that, a lone attribute, comment, PI or CDATA
 * item supplies the value. A single complete chunk is kept as a copy, while split content is
 * joined in m_buffer.
 */
package com.drabenix.xquery.dynamic;

public class Atomizer implements com.drabenix.xml.io.OutputSequence {

 /**
  * Shared untyped-atomic object, returned by every atomize call that does not pick a typed value,
  * so callers get this same instance back each time.
  */
 protected final com.drabenix.xml.types.XSUntypedAtomic m_untypedAtomic ;

 /**
  * Object returned by atomize; chosen by the first event and filled from m_reference at the end.
  */
 protected com.drabenix.xml.types.TypedValue m_value ;

 /**
  * Joins content that arrives in several chunks; cleared when a document or element starts.
  */
 protected final com.drabenix.util.UnsyncStringBuffer m_buffer ;

 /**
  * Characters of the value: null until content arrives, then a copy of one complete chunk,
  * m_buffer, or the stored typed value itself.
  */
 protected com.drabenix.util.CharArrayReference m_reference ;

 /**
  * True once a document or element has begun, so later attributes, comments, PIs and CDATA count
  * as its inside and are ignored.
  */
 protected boolean m_isStarted;

 /**
  * Constructor.
  */
 public Atomizer() {
  m_untypedAtomic = new com.drabenix.xml.types.XSUntypedAtomic();
  m_buffer = new com.drabenix.util.UnsyncStringBuffer();
  m_isStarted = false;
 }

 public final com.drabenix.util.xml.QNameTable getNameTable() {
  return null;
 }

 /**
  * A document's value is its text; pointing m_reference at the cleared buffer makes a document
  * without text give an empty, non-null reference.
  */
 public final void storeDocument(com.drabenix.util.CharArrayReference documentURI) throws com.drabenix.error.TLException {
  assert !m_isStarted : "Atomizer::startDocument(): document node must be top-level.";

  m_isStarted = true; m_value = m_untypedAtomic; m_buffer.clear(); m_reference = m_buffer;
 }

 public final void storeNamespace(com.drabenix.util.CharArrayReference prefix, com.drabenix.util.CharArrayReference namespaceURI, int level,
                                  com.drabenix.parser.markup.AttributeMarkup attributeMarkup, boolean isComplete) throws com.drabenix.error.TLException {
 }

 public final void storeAttribute(com.drabenix.util.CharArrayReference prefix, com.drabenix.util.xml.QName name, com.drabenix.util.CharArrayReference value,
                                  int level, com.drabenix.validation.TypeAnnotation annotation, com.drabenix.parser.markup.AttributeMarkup markup,
                                  boolean isComplete) throws com.drabenix.error.TLException {
  // A top-level attribute, the item itself, atomizes to its value; a started node's attributes
  // are no part of its value.
  if (!m_isStarted && m_reference == null) {
   m_value = m_untypedAtomic;
   m_reference = value.copy(false);
  }
 }

 public final void storeBinary(com.drabenix.util.CharArrayReference contentType, byte[] data, int offset, int length, int level,
                               boolean isComplete) throws com.drabenix.error.TLException {
 }

 /**
  * Counts only when the item itself is CDATA; a complete first chunk is copied, while a partial
  * one starts buffering so later chunks append.
  */
 public final void storeCData(com.drabenix.util.CharArrayReference data, int level, boolean isComplete) throws com.drabenix.error.TLException {
  if (!m_isStarted) {
   if (m_reference == null) {
    m_value = m_untypedAtomic;
    if (isComplete) {
     m_reference = data.copy(false);
     return;
    } else m_reference = m_buffer;
   }
   m_buffer.append(data);
  }
 }

 /**
  * Same rule as storeCData, applied to a top-level comment.
  */
 public final void storeComment(com.drabenix.util.CharArrayReference data, int level, boolean isComplete) throws com.drabenix.error.TLException {
  if (!m_isStarted) {
   if (m_reference == null) {
    m_value = m_untypedAtomic;
    if (isComplete) {
     m_reference = data.copy(false);
     return;
    } else m_reference = m_buffer;
   }
   m_buffer.append(data);
  }
 }

 /**
  * The first element fixes m_value from its annotation; nested elements change nothing, because
  * their text reaches storeText directly.
  */
 public final void storeElement(
  com.drabenix.util.CharArrayReference prefix,
  com.drabenix.util.xml.QName name,
  int level,
  com.drabenix.validation.ElementAnnotation annotation,
  boolean isEmpty
 ) throws com.drabenix.error.TLException {
  if (!m_isStarted) {
   m_isStarted = true;
   if (annotation != null) {
    int basicType = annotation.getBasicType();
    switch (basicType) {
     // Basic types 1, 2 and 4 all atomize as untyped atomic.
     case 1: {
      m_value = m_untypedAtomic;
     } break;
     case 2: {
      m_value = m_untypedAtomic;
     } break;
     case 4: {
      m_value = m_untypedAtomic;
     } break;
     default: {
      // Any other type reuses the previous value object when its type id already matches, so
      // repeated atomizing of same-typed elements creates no new object.
      if (m_value == null || m_value.getTypeId() != basicType) {
       m_value = com.drabenix.xml.types.TypedValueFactory.typedValueFor(basicType);
      }
     } break;
    }
   } else {
    // Without an annotation the element always atomizes as untyped atomic.
    m_value = m_untypedAtomic;
   }
   // Clears leftovers from an earlier call; m_reference stays null, so a single complete text
   // chunk can still be taken as a copy.
   m_buffer.clear();
  }
 }

 /**
  * Same rule as storeCData; only the data, not the target, becomes the value.
  */
 public final void storePI(com.drabenix.util.CharArrayReference target, com.drabenix.util.CharArrayReference data, int level, com.drabenix.util.CharArrayReference whiteSpace,
                           boolean isComplete) throws com.drabenix.error.TLException {
  if (!m_isStarted) {
   if (m_reference == null) {
    m_value = m_untypedAtomic;
    if (isComplete) {
     m_reference = data.copy(false);
     return;
    } else m_reference = m_buffer;
   }
   m_buffer.append(data);
  }
 }

 /**
  * Text counts at any depth, so an element's value joins all its descendant text in order, and
  * only a top-level text item resets m_value. Example: "ab" (complete) is copied; then "cd" moves
  * "ab" into m_buffer and appends, giving "abcd".
  */
 public final void storeText(com.drabenix.util.CharArrayReference data, int level, boolean isComplete) throws com.drabenix.error.TLException {
  if (m_reference == null) {
   if (!m_isStarted) m_value = m_untypedAtomic;
   if (isComplete) {
    m_reference = data.copy(false);
    return;
   }
  }

  // Reached when a second chunk arrives or the first is partial; buffering from here on joins all
  // chunks in order, starting with a first chunk kept as a private copy.
  if (m_reference != null && m_reference != m_buffer) {
   m_buffer.clear();
   m_buffer.append(m_reference);
  }
  m_reference = m_buffer;
  m_buffer.append(data);

 }

 /**
  * Whitespace events add nothing to the value.
  */
 public final void storeWhiteSpace(com.drabenix.util.CharArrayReference data, int level, boolean isComplete) throws com.drabenix.error.TLException {
 }

 public final void storeXMLDeclaration(com.drabenix.util.CharArrayReference version, com.drabenix.util.CharArrayReference encoding,
                                       com.drabenix.util.CharArrayReference standalone, com.drabenix.util.CharArrayReference original) throws com.drabenix.error.TLException {
 }

 public final void storeDocTypeDeclaration(
  com.drabenix.util.CharArrayReference name, com.drabenix.util.CharArrayReference externalId,
  com.drabenix.util.CharArrayReference declarations, com.drabenix.parser.markup.DocTypeMarkup markup,
  boolean isComplete
 ) throws com.drabenix.error.TLException {
 }

 /**
  * A typed item replaces whatever was gathered; the object from copyValue(true) serves as both the
  * value and the character source.
  */
 public final void storeTypedValue(com.drabenix.xml.types.TypedValue typedValue) throws com.drabenix.error.TLException {
  m_value = typedValue.copyValue(true); m_reference = m_value;
 }

 public final void setComplete() throws com.drabenix.error.TLException {
 }

 public final void notify(com.drabenix.util.log.Priority priority, com.drabenix.error.TLException tlException) throws com.drabenix.error.TLException {
 }

 public com.drabenix.xml.types.TypedValue atomize(com.drabenix.xquery.io.InputSequence inputSequence) {
  assert inputSequence != null : "Atomizer::atomize(): inputSequence is null.";

  // Drops the previous call's characters so this call starts with no content.
  if (m_reference != null) {
   m_reference.release();
   m_reference = null;
  }

  try {
   // Level 0 asks for the item as a whole; for example, a CodepointSequence then sends
   // storeTypedValue rather than storeText.
   inputSequence.storeAll(this, 0);
  } catch (com.drabenix.error.TLException tlException) {
   // Reset so the atomizer can be reused after the failure; the checked error is rethrown wrapped
   // as unchecked.
   m_isStarted = false;
   throw new IllegalStateException("Atomizer::atomize(): input sequence failed.", tlException);
  }

  if (m_reference != null) {

   assert m_value != null : "Atomizer::atomize(): m_value is null.";

   m_value.attach(m_reference);
  } else {
   // No content arrived: an existing value is emptied, otherwise the untyped-atomic object is
   // used.
   if (m_value != null) m_value.makeEmpty();
   else m_value = m_untypedAtomic;
  }

  // Cleared so the next call treats its first node as top-level again.
  m_isStarted = false;

  return m_value;
 }

 /**
  * Frees the last result's characters after the final atomize call.
  */
 public final void release() {
  if (m_reference != null) {
   m_reference.release();
   m_reference = null;
  }
 }

}
