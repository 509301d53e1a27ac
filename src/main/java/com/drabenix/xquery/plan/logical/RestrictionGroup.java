/*
 * Identifies one or-group of restrictions by its plan index and its or-group number, and records
 * whether the group is primary. Restricts increment its count when created in it or reassigned to
 * it, and decrement the count when reassigned away. A single PushdownState is created on first
 * request and reused after that.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.xquery.optimizer.pushdown.PushdownState;

public class RestrictionGroup {

  private final int m_planIndex;
  
  private final int m_orGroup;
  
  private final boolean m_isPrimary;
  
  /**
   * Starts at zero, and only reference and dereference change it.
   */
  private int m_restrictionCount;
  
  private PushdownState m_pushdownState;


  public RestrictionGroup (int planIndex, int orGroup, boolean isPrimary) {
    m_planIndex = planIndex;
    m_orGroup = orGroup;
    m_isPrimary = isPrimary;

    m_pushdownState = null;
  }


  public final int getPlanIndex () {
    return m_planIndex;
  }


  public final int getOrGroup () {
    return m_orGroup;
  }


  public final boolean isPrimary () {
    return m_isPrimary;
  }


  public final int getRestrictionCount () {
    return m_restrictionCount;
  }


  public final void reference () {
    m_restrictionCount++;
  }


  public final void dereference () {
    m_restrictionCount--;
  }


  public final PushdownState getPushdownState () {
    // Created lazily, so every caller shares the same instance.
    if (m_pushdownState == null) {
      m_pushdownState = new PushdownState ();
    }
    return m_pushdownState;
  }

}
