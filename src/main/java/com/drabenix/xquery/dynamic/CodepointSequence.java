/*
 * Presents a string as a sequence of xs:integer items, one per position from 0 to length() minus
 * 1, and turns such a sequence back into a string. A single XSInteger is reused throughout. next()
 * loads the value at m_current and then advances, getTypedValue and storeAll expose that one
 * object, and getPosition reads the advanced index. codepointsToString expects its input to be
 * positioned on its first item already.
 */
package com.drabenix.xquery.dynamic;

public class CodepointSequence extends AbstractValueSequence {

 protected com.drabenix.xml.types.XSString m_string;

 protected com.drabenix.xml.types.XSInteger m_codepoint;

 protected int m_current;

 protected int m_length;

 protected CodepointSequence(com.drabenix.xml.types.XSString string) {
  assert string != null : "CodepointSequence(): string is null.";

  // An empty string gives a length of 0, so the sequence is empty at once.
  m_string = (com.drabenix.xml.types.XSString) string.copyValue(false); m_codepoint = new com.drabenix.xml.types.XSInteger(); m_current = 0; m_length = m_string.isEmpty() ? 0 : m_string.length();
 }

 public final boolean isEmpty() {
  return m_current >= m_length;
 }

 public final com.drabenix.xquery.compile.types.ItemType getItemType() throws com.drabenix.error.TLException {
  return com.drabenix.xquery.compile.types.BaseAtomicType.XS_INTEGER;
 }

 public final boolean hasNext() throws com.drabenix.error.TLException {
  return m_current < m_length;
 }

 /**
  * Past the end the shared integer is made empty, so storeAll then writes nothing.
  */
 public boolean next() throws com.drabenix.error.TLException {
  if (m_current < m_length) {
   m_codepoint.attachInteger(m_string.charAt(m_current++));
   return true;
  } else {
   m_codepoint.makeEmpty();
   return false;
  }
 }

 /**
  * Writes only the current item, not the rest of the sequence; nested levels receive it as text,
  * level 0 as a typed value.
  */
 public final void storeAll(com.drabenix.xml.io.OutputSequence outputSequence, int level) throws com.drabenix.error.TLException {
  if (!m_codepoint.isEmpty()) {
   if (level > 0) outputSequence.storeText(m_codepoint, level, true);
   else outputSequence.storeTypedValue(m_codepoint);
  }
 }

 /**
  * Rewinds only the index; the current integer keeps its last value until next() is called.
  */
 public final void reset() {
  m_current = 0;
 }

 public final com.drabenix.xml.types.TypedValue getTypedValue() {
  return m_codepoint;
 }

 public final int getPosition() {
  // m_current has already advanced past the current item, so it equals the 1-based position of the
  // current item.
  return m_current;
 }

 public static final com.drabenix.xquery.io.InputSequence stringToCodepoints(com.drabenix.xml.types.XSString string) {
  return new com.drabenix.xquery.dynamic.CodepointSequence(string);
 }

 public static final com.drabenix.xml.types.XSString codepointsToString(com.drabenix.xml.types.XSString result, com.drabenix.xquery.io.InputSequence inputSequence)
   throws com.drabenix.error.TLException {
  assert result != null : "CodepointSequence::codepointsToString(): result is null.";
  assert inputSequence != null : "CodepointSequence::codepointsToString(): inputSequence is null.";

  com.drabenix.util.UnsyncStringBuffer unsyncStringBuffer = new com.drabenix.util.UnsyncStringBuffer();
  // Reads before advancing, so the input must already sit on its first item, and the do-while
  // assumes there is at least one.
  do {
   int codepoint = ((com.drabenix.xml.types.XSInteger) inputSequence.getTypedValue()).getIntegerValue();

   // Each value must fit one 16-bit char: 65 becomes 'A', while 70000 is rejected.
   if (codepoint < 0 || codepoint > 65535) {

   throw new RuntimeException("NEED A QUERY-EXCEPTION HERE!!!");

  }

  unsyncStringBuffer.append((char) codepoint);
 } while (inputSequence.next());

 result.attach(unsyncStringBuffer);

 return result;
 }

}
