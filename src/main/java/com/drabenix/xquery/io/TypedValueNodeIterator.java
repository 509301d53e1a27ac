package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;

/* Streams a typed-value that is bound in via an internal call. */
public final class TypedValueNodeIterator implements NodeIterator {

  //The typed value that we need to stream back as a node.
  private TypedValue m_typedValue;

  //Indicates whether the value was already returned.
  private boolean m_isComplete;

  /* Overrides the NodeIterator method. */
  public final boolean nextNode(final OutputSequence outputSequence)
    throws TLException {
    // Emits the bound value at most once per reset; an unbound iterator stays empty.
    final boolean result = m_typedValue != null && !m_isComplete;
    if(result) {
      // The value is streamed as a single complete text node at index 0.
      outputSequence.storeText(m_typedValue, 0, true);
      m_isComplete = true;
    }//end if
    return result;
  }//end nextNode

  /* Overrides the NodeIterator method. */
  public int getPosition() throws TLException {return 1;}

  /* Overrides the NodeIterator method. */
  public final void resetSequence() throws TLException {
    m_isComplete = false;
  }//end resetSequence

  /* Overrides the NodeIterator method. */
  public final boolean isEmpty() throws TLException {
    return m_typedValue == null || m_isComplete;
  }//end isEmpty

  /**
   * Resets the current context item.
   *
   * @param	typedValue		The new typed-value of the context item.
   */
  public final void bind(final TypedValue typedValue) {
    // An empty value is ignored, which leaves any previous binding and its completion state as
    // they were; a null argument throws.
    if(!typedValue.isEmpty()) {
      m_typedValue = typedValue;
      m_isComplete = false;
    }//end if
  }//end bind
}//end class TypedValueNodeIterator
