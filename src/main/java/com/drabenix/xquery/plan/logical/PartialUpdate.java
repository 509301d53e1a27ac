/*
 * A logical update step that carries one physical Update, held in a field that stays null until
 * setUpdate is called and that later calls replace. It renders as an update element with no
 * attributes and reports the UPDATE kind.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.plan.physical.update.Update;

public class PartialUpdate
  extends AbstractLogicalStep {

  private Update m_update;


  public final void render (QNameTable names, OutputSequence sequence, int level)
    throws TLException {
    sequence.storeElement
      (Logical.NAMESPACE_PREFIX, 
       names.get (Logical.NAMESPACE_URI, LOCAL_NAME), 
       level,
       null,
       false);
  }
    
    
  public final int getStepType () {
    return Logical.UPDATE;
  }

  
  public final Update getUpdate () {
    return m_update;
  }

  
  public final void setUpdate (Update update) {
    m_update = update;
  }

  
  private static final CharArrayReference LOCAL_NAME = new CharString ("update");

}
