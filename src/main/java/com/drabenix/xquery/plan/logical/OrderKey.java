/*
 * Collects the key providers for one Order, in the order add is called and keeping duplicates.
 * Rendering emits only an order-key element, with no attributes and none of the keys.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;
import java.util.List;

public class OrderKey
  extends AbstractLogicalStep {

  private final Order m_order;

  private final List m_keys;


  /**
   * The key list starts empty and is never replaced.
   */
  public OrderKey (Order order) {
    m_order = order;
    m_keys = new ArrayList ();
  }
    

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
    return Logical.ORDER_KEY;
  }


  /**
   * Appends without checking for null or repeats.
   */
  public final void add (Provider key) {
    m_keys.add (key);
  }
  
  
  private final CharArrayReference LOCAL_NAME = new CharString ("order-key");

}
