/*
 * Records one order-by clause in the plan: the selection it sorts, and whether sorting is stable,
 * ascending and puts empty keys greatest. These settings are fixed at construction and rendered as
 * attributes of an order element. Later, map marks the step as mapped, and associate attaches the
 * begin, reorder and end physical steps, which the three getters return and which stay null until
 * associate runs. getEntryPoint finds the physical step that enters the ordered scope by walking
 * the linked plan steps.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.cache.BeginReorder;
import com.drabenix.xquery.plan.physical.cache.EndReorder;
import com.drabenix.xquery.plan.physical.cache.Reorder;

public class Order
extends AbstractLogicalStep
implements LogicalSelection {

  private final int m_selection;
  
  private final boolean m_isStable;
  
  private final boolean m_isAscending;
  
  private final boolean m_isEmptyGreatest;
  
  /**
   * Set by map and never cleared.
   */
  private boolean m_isMapped;

  private BeginReorder m_beginReorder;
  
  private Reorder m_reorder;
  
  private EndReorder m_endReorder;
    

  public Order (int selection, boolean isStable, boolean isAscending,
                boolean isEmptyGreatest) {
    m_selection = selection;

    m_isStable = isStable;

    m_isAscending = isAscending;

    m_isEmptyGreatest = isEmptyGreatest;
  }

  
  public final int getStepType () {
    return Logical.ORDER;
  }
    
  
  /**
   * Attributes are written one level below the element, at level + 1, and the booleans are
   * rendered as the shared XSBoolean constants.
   */
  public void render (QNameTable names, OutputSequence sequence, int level)
    throws TLException {
    assert names != null : "Compose::render(): nameTable is null.";
    assert sequence != null : "Compose::render(): outputSequence is null."; 
    sequence.storeElement 
      (Logical.NAMESPACE_PREFIX, 
       names.get (Logical.NAMESPACE_URI, LOCAL_NAME), 
       level,
       null,
       false);
    XSInteger value = new XSInteger ();
    value.attachInteger (m_selection);
    sequence.storeAttribute
      (null, names.get (null, SELECTION), value, level + 1, null, null, true); 
    sequence.storeAttribute
      (null, names.get (null, STABLE), m_isStable ? XSBoolean.TRUE : XSBoolean.FALSE, 
       level + 1, null, null, true);
    sequence.storeAttribute
      (null, names.get (null, IS_ASCENDING), m_isAscending ? XSBoolean.TRUE : XSBoolean.FALSE, 
       level + 1, null, null, true);
    sequence.storeAttribute
      (null, names.get (null, IS_EMPTY_GREATEST), 
       m_isEmptyGreatest ? XSBoolean.TRUE : XSBoolean.FALSE, 
       level + 1, null, null, true);
  }


  public int getSelection () {
    return m_selection;
  }
  
  
  public boolean isMapped () {
    return m_isMapped;
  }
  
  
  public void map (Iterate iterator) {
    m_isMapped = true;
  }
  
  
  /**
   * Worked example with this step at scope 2, followed by A (scope 3, physical), B (3, physical),
   * C (4, physical), D (3, logical) and E (2): the first loop stops at D because E is back in
   * scope 2, then the second loop backs past D (logical) and C (scope 4) and returns B.
   */
  public PhysicalStep getEntryPoint () {
    // Advance to the last step before the scope closes, then back up to
    // the nearest physical step one scope deeper.
    PlanStep entry = next ();
    while (entry != null &&
           entry.next ().getScope () != m_scope)
      entry = entry.next ();
    while (entry.getScope () != m_scope + 1 ||
           entry.isLogical ())
      entry = entry.previous ();
    return (PhysicalStep) entry;
  }
  
  
  /**
   * Stores the three reorder steps together so that the getters return a matching set.
   */
  public final void associate (BeginReorder beginning, Reorder reorder,
                               EndReorder end) {
    m_beginReorder = beginning;
    m_reorder = reorder;
    m_endReorder = end;
  }
  
  
  public final BeginReorder getBeginning () {
    return m_beginReorder;
  }
  
  
  public final Reorder getKeyOrdering () {
    return m_reorder;
  }


  public final EndReorder getEnd () {
    return m_endReorder;
  }


  private static final CharArrayReference LOCAL_NAME = new CharString ("order");
  
  private static final String SELECTION = "selection";
  
  private static final String STABLE = "stable";
  
  private static final String IS_ASCENDING = "is-ascending";
  
  private static final String IS_EMPTY_GREATEST = "is-empty-greatest";
  
}
