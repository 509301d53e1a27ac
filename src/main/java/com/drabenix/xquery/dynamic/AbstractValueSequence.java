/*
 * Provides shared defaults for value sequences that have no node identity. Properties read as
 * empty, the node accessors and load throw UnsupportedOperationException, and the start, end,
 * create and meta-node hooks do nothing. Binary output is passed on to storeAll.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.RawOutputSequence;

public abstract class AbstractValueSequence implements InputSequence {

  /**
   * Every property reads as empty, whatever the name asked for; the caller supplies the result
   * object, which must not be null.
   */
  public final void getProperty(TypedValue result, QName propertyName) {
    assert result != null : "AbstractValueSequence::getProperty(): result is null.";

    result.makeEmpty();
  }

  public final void getDocumentURI(XSString result) throws TLException {
    throw new UnsupportedOperationException();
  }

  public final void getNodeKind(XSString result) throws TLException {
    throw new UnsupportedOperationException();
  }

  public final void getNodeName(XSQName result) throws TLException {
    throw new UnsupportedOperationException();
  }

	/**
	 * Empty and final, so a creation request has no effect here and no subclass can change that.
	 */
	public final void create(int axis,
			   int inputMode,
			   boolean isResetRequired) throws TLException {
  }

	public final void includeMetaNode(int parent, int index) throws TLException {
	}

  public final InputSequence load(int axis,
			    int inputMode,
			    boolean isResetRequired) throws TLException {
    throw new UnsupportedOperationException();
  }

  public void start() throws TLException {
  }

  /**
   * Writes through storeAll with a second argument of 0, so binary output is exactly what storeAll
   * writes for the whole sequence.
   */
  public final void storeAsBinary(RawOutputSequence out) throws TLException {
    storeAll(out, 0);
  }

  /**
   * Always null, so a caller comparing identities must test for null first.
   */
  public final UniqueId getUniqueId() {
    return null;
  }

  public void end() throws TLException {
  }

}
