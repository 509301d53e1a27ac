/*
 * A logical step that reports the COMPOSE kind. Its render writes nothing beyond asserting that
 * both arguments are non-null, and its getOrigin does not touch the iterator.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.SourceIterator;

public class Raw
  extends AbstractLogicalStep {


  public final int getStepType () {
    return Logical.COMPOSE;
  }


  public final void getOrigin (SourceIterator iterator) { }

    
  public void render (QNameTable names, OutputSequence sequence, int level)
    throws TLException {
    assert names != null : "Compose::render(): nameTable is null.";
    assert sequence != null : "Compose::render(): outputSequence is null."; 
  }

}
