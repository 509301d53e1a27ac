package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;

/**
 * Decorates an OutputSequence to strip calls to storeDocument().
 */
public class StripDocumentSequence extends OutputSequenceDecorator {

  /**
   * Create a new StripDocumentSequence.
   *
   * @param	wrappedSequence		The current sequence to write tokens out.
   */
  public StripDocumentSequence(final OutputSequence wrappedSequence) {
    // The zero passed to the decorator is its second constructor argument.
    super(wrappedSequence, 0);
  }//end init

  /* Ignored. */
  public void storeDocument(final CharArrayReference documentURI)
    throws TLException {/*ignored*/}
}//end class StripDocumentSequence
