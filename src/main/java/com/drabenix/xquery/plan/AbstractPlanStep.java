package com.drabenix.xquery.plan;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.util.Vector;

/**
 *
 * abstract implementation of a plan step
 *
 */
public abstract class AbstractPlanStep implements PlanStep
{
  // references to the previous and next step in the Query Plan Chain
  protected PlanStep m_previous = null;
  protected PlanStep m_next = null;
  protected int m_scope;

  /**
   * True if this step is logical, false if physical.
   */
  public abstract boolean isLogical();

  /**
   * Return this step's level of indentation.
   */
  public final int getScope()
  {
    return m_scope;
  }

  /**
   * Set this step's level of indentation.
   */
  public final void setScope(int scope)
  {
    m_scope = scope;
  }


  public abstract char getDisposition();
  public abstract void render(QNameTable nameTable,
                              OutputSequence outputSequence, int depth) throws TLException;

  public PlanStep previous() { return m_previous; }
  public PlanStep next() { return m_next; }


  public final void setPrevious(PlanStep previous) { m_previous = previous; }
  public final void setNext(PlanStep next) { m_next = next; }

  /**
   * Make the replicates of this step meet the same requirements as this step.
   */
  public void replicateRequirements()
  {
  }

  /**
   * Assume all of the steps of the given plan step.
   */
  public final void assumeStepsOf(PlanStep planStep)
  {
    assert planStep != null : "AbstractPlanStep::assumeStepsOf(): planStep is null.";

    PlanStep next = planStep.next();
    // The work is done only when planStep has nested steps; otherwise the call does nothing.
    if ((next != null) && (next.getScope() > planStep.getScope()))
    {
      // Establish the bounds of the given step's scope and of this step's scope.
      PlanStep last = ExecutionPlan.lastInScope(planStep);
      // thisLast is the step after this step's scope; planStep's nested steps are spliced in
      // before it, so the body this step already had is dropped.
      PlanStep thisLast = ExecutionPlan.lastInScope(this).next();
      PlanStep lastNext = last.next();
      
      // Catch first to last
      setNext(next);
      next.setPrevious(this);

      // Catch this last to next last
      last.setNext(thisLast);
      if (thisLast != null)
        thisLast.setPrevious(last);

      // Release the old chain links
      planStep.setNext(lastNext);
      if (lastNext != null)
        lastNext.setPrevious(planStep);
    }
  }

  /**
   * Append the given plan step at the end of the scope hooked off of this
   *  step.
   */
  public final void append(PlanStep planStep)
  {
    assert planStep != null : "AbstractPlanStep::append(): planStep is null.";

    // Get the scope level right.
    planStep.setScope(getScope() + 1);
    // The new step goes after the whole current body, so it becomes the last child and existing
    // nested steps stay ahead of it.
    PlanStep last = ExecutionPlan.lastInScope(this);
    
    // Link the step in after the end of the scope
    PlanStep next = last.next();
    if (next != null)
      next.setPrevious(planStep);
    
    last.setNext(planStep);
    planStep.setPrevious(last);
    planStep.setNext(next);
  }

  /**
   * Replace all the steps at the scope of this step with the given step (and,
   * if present, its contained steps.
   */
  public void replaceAllWith(PlanStep planStep)
  {
    assert planStep != null : "AbstractPlanStep::replaceAllWith(): planStep is null.";

    // Get the scope level right.
    planStep.setScope(getScope() + 1);
    PlanStep last = ExecutionPlan.lastInScope(this);
    // With no body yet, planStep and its contained steps are simply inserted directly after this step.
    if (last == this)
    {
      PlanStep next = next();
      PlanStep planStepLast = ExecutionPlan.lastInScope(planStep);
      setNext(planStep);
      planStep.setPrevious(this);
      planStepLast.setNext(next);
      if (next != null) next.setPrevious(planStepLast);
    }

    // If there are some sub-steps...
    else
    {
      // The end of planStep's own nested chain is found first, before any relinking changes which
      // steps it reaches.
      PlanStep planStepLast = ExecutionPlan.lastInScope(planStep);
      PlanStep lastNext = last.next();

      // Catch this to planStep
      setNext(planStep);
      planStep.setPrevious(this);

      // Catch planStepLast to lastNext
      planStepLast.setNext(lastNext);
      if (lastNext != null) lastNext.setPrevious(planStepLast);
    }
  }

  /**
   * Get an array of all the steps contained in this step's scope, including
   * steps nested at deeper scopes.
   */
  public final PlanStep[] asArray()
  {
    Vector vector = new Vector();
    PlanStep next = next();

    // The walk stops at the first step whose scope is not deeper than this one, so later siblings
    // and outer steps are excluded.
    while((next != null) && (next.getScope() > m_scope))
    {
      vector.add(next);
      next = next.next();
    }

    PlanStep[] array = new PlanStep[vector.size()];
    vector.copyInto(array);
    
    return array;
  }

  /**
   * True if this step has no value to the query and can be ignored.
   */
  public boolean isIgnorable()
  {
    return false;
  }

  /**
   * Notify the step from which this step receives input that it is about to
   * be removed.
   */
  public void notifyRemoved()
  {
  }
  
  /**
   * Notify the step from which this step receives input that it has been
   * added.
   */
  public void notifyAdded()
  {
  }
  
  /**
   * Return true if the successor follows this step in the plan.
   */
  public boolean precedes(PlanStep successor)
  {
    // Recurses once per following step, so a very long chain can overflow the stack; the result is
    // false when successor is not reached.
    return (m_next == successor) ||
      ((m_next != null) && (m_next.precedes(successor)));
  }

  /**
   * Returns the hash code padded to ten characters, followed by the class
   * name without its first 29 characters.
   *
   * @return A string representation of the step.
   */
  public String toString()
  {
    String hash = hashCode() + "           ";
    // Throws StringIndexOutOfBoundsException if the class name is shorter than 29 characters.
    return hash.substring(0, 10) + getClass().getName().substring(29);
  }
}
