package com.drabenix.xquery.plan;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.physical.Physical;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * A plan is a doubly linked chain of steps from m_head to m_tail. Nesting is encoded only by
 * scope: the steps after a step with a greater scope belong to it, up to the first step whose
 * scope is less than or equal to its own.
 */
public abstract class AbstractPlan
{
  protected PlanStep m_head = null;
  protected PlanStep m_tail = null;
  protected int m_size = 0;
  /**
   * Scope given to steps appended by add(); raised and lowered in pairs around the steps of a
   * containing step.
   */
  protected int m_scope;

  //------------------
  // Static constants

  protected static final CharArrayReference ROOT = new CharString("plan");

  //--------------
  // Constructors

  protected AbstractPlan()
  {
  }

  /**
   * Extract the given subplan, which starts at <code>from</code> and ends at
   * <code>to</code>.  (Inclusive)
   */
  public final PlanStep extract(PlanStep from, PlanStep to)
  {
    assert from != null : "AbstractPlan::extract(): from is null.";
    assert to != null : "AbstractPlan::extract(): to is null.";
    // precedes() walks forward from from, so the cost grows with the distance between the two
    // steps.
    assert from.precedes(to) : "AbstractPlan::extract(): from is after to.";

    // The neighbours are captured before any link changes, because afterwards from and to no
    // longer point back into the plan.
    PlanStep previous = from.previous();
    PlanStep next = to.next();

    if (previous != null)
      previous.setNext(next);
    else
      m_head = next;

    if (next != null)
      next.setPrevious(previous);
    else
      m_tail = previous;

    // Detaching the ends leaves from..to as a standalone chain that can be passed to add() or an
    // insert method.
    from.setPrevious(null);
    to.setNext(null);

    return from;
  }

  /** Increase the scope.  The next step to be added is within its containing step. */
  public final void increaseScope()
  {
    // Refuses to open a scope that has no containing step yet, so the steps that follow always
    // have a parent at the scope one lower.
    assert (m_tail.getScope() >= m_scope) :
      "AbstractPlan::increaseScope - No step has been added at scope " + m_scope;
    ++m_scope; // new level of scope.
  }

  /** Decrease the scope.  The last step added is the end of its scope. */
  public final void decreaseScope()
  {
    --m_scope;
  }

  /**
   * Add a new step to the plan.  The step has a dispositon, which may be
   * either physical or logical.
   *
   * It is assumed that planStep is fresh when it is received.
   * (m_next and m_previous are null.)
   */
  public PlanStep add(PlanStep planStep)
  {
    assert planStep != null : "AbstractPlan::add(): planStep is null.";
    // A step still linked elsewhere would be left with dangling neighbours once it is appended
    // here.
    assert ((planStep.next() == null) && (planStep.previous() == null))
      : "AbstractPlan::add(): planStep is old!";
    assert ((m_tail == null) || (m_tail.next() == null))
      : "AbstractPlan::add(): m_tail points to another step.";

    // If this is the first step in this plan, initialize the head and tail...
    if (m_head == null)
    {
      m_head = planStep;
      m_tail = planStep;
      planStep.setPrevious(null);
      planStep.setNext(null);
    }

    // Otherwise, append the step after the tail.
    else
    {
      m_tail.setNext(planStep);
      planStep.setPrevious(m_tail);
      planStep.setNext(null);
      m_tail = planStep;
    }

    // Set the scope
    planStep.setScope(m_scope);

    return planStep;
  }

  public void insertBefore(PlanStep insert, PlanStep before)
  {
    assert insert != null : "AbstractPlan::insertBefore(): insert is null.";
    assert before != null : "AbstractPlan::insertBefore(): before is null.";

    // Without an explicit scope the inserted step becomes a sibling of before.
    insertBefore(insert, before, before.getScope());
  }

  public void insertBefore(PlanStep insert, PlanStep before, int scope)
  {
    assert insert != null : "AbstractPlan::insertBefore(): insert is null.";
    assert before != null : "AbstractPlan::insertBefore(): before is null.";

    if (before == m_head)
    {
      // Inserting at the head only relinks the single step insert, so it must not carry a chain of
      // sub-steps.
      insert.setNext(m_head);
      insert.setPrevious(null);
      m_head.setPrevious(insert);
      m_head = insert;
    }
    else
    {
      PlanStep previous = before.previous();
      insert.setPrevious(previous);
      insert.setNext(before);
      if (previous != null)
      {
        previous.setNext(insert);
        before.setPrevious(insert);
      }
    }

    insert.setScope(scope);
  }

  public final void insertAfter(PlanStep insert, PlanStep after)
  {
    // Without an explicit scope the inserted step becomes a sibling of after.
    insertAfter(insert, after, after.getScope());
  }

  public void insertAfter(PlanStep insert, PlanStep after, int scope)
  {
    assert insert != null : "AbstractPlan::insertAfter(): insert is null.";
    assert after != null : "AbstractPlan::insert(): after is null.";

    if (after == m_tail)
      add(insert);
    else
    {
      PlanStep next = after.next();

      // If insert already heads a chain of deeper steps, the whole chain up to its last step is
      // spliced in, so its sub-steps move with it.
      PlanStep last = lastInScope(insert);
      if ((last == null) || (last == insert))
      {
        insert.setPrevious(after);
        insert.setNext(next);
        if (next != null)
        {
          next.setPrevious(insert);
          after.setNext(insert);
        }
      }
      else
      {
        after.setNext(insert);
        insert.setPrevious(after);
        last.setNext(next);
        if (next != null) next.setPrevious(last);
      }
    }

    // Only insert itself is rescoped; any sub-steps keep their scopes, so their nesting relative
    // to insert can change.
    insert.setScope(scope);
  }

  /**
   * Delete the given step.  When this step is removed from the plan, the
   * step is notified.
   */
  public void delete(PlanStep planStep)
  {
    assert planStep != null : "AbstractPlan::delete(): planStep is null.";

    // Removing the only step empties the plan; the tail case is reached only when a step precedes
    // it.
    if (planStep == m_head)
    {
      m_head = m_head.next();
      if (m_head != null)
        m_head.setPrevious(null);
      else
        m_tail = null;
    }
    else if (planStep == m_tail)
    {
      m_tail = m_tail.previous();
      m_tail.setNext(null);
    }
    else
    {
      PlanStep previous = planStep.previous();
      PlanStep next = planStep.next();
      assert previous != null : "AbstractPlan::delete(): previous step should not be null.";
      assert next != null: "AbstractPlan::delete(): next step should not be null.";

      previous.setNext(next);
      next.setPrevious(previous);
    }
    // The step is told it was removed only after it has been unlinked; its own previous and next
    // links are left as they were.
    planStep.notifyRemoved();
  }

  /**
   * Removes innerBegin together with every following step of greater scope, so a step and its
   * whole nested body go as one unit. Notification happens only in the middle case.
   */
  public void deleteAll(PlanStep innerBegin, boolean notify)
  {
    assert innerBegin != null : "AbstractPlan::deleteAll(): innerBegin is null.";

    if ((innerBegin == m_head) && (lastInScope(innerBegin) == m_tail))
    {
      // When innerBegin is the head and its scope reaches the tail, the whole plan is emptied.
      m_head = null;
      m_tail = null;
    }
    else if (innerBegin == m_tail)
    {
      m_tail = m_tail.previous();
      m_tail.setNext(null);
    }
    else
    {
      if (notify)
        innerBegin.notifyRemoved();

      // rightEdge stops at the first step whose scope is not greater than innerBegin's, which is
      // the first step that survives.
      PlanStep rightEdge = innerBegin.next();
      int scope = innerBegin.getScope();

      if (notify)
      {
	while((rightEdge != null) && (rightEdge.getScope() > scope))
        {
	  rightEdge.notifyRemoved();
	  rightEdge = rightEdge.next();
	}
      }
      else
      {
        while((rightEdge != null) && (rightEdge.getScope() > scope))
	  rightEdge = rightEdge.next();
      }

      PlanStep previous = innerBegin.previous();
      if (previous != null)
        previous.setNext(rightEdge);
      else
        m_head = rightEdge;
      if (rightEdge == null)
        m_tail = previous;
      if (rightEdge != null)
      {
	// Ending the removed run at the step before rightEdge leaves it as a closed chain starting at
	// innerBegin.
	rightEdge.previous().setNext(null);
	rightEdge.setPrevious(innerBegin.previous());
      }
      innerBegin.setPrevious(null);
    }
  }

  /**
   * Delete last step.
   */
  public void deleteLast()
  {
    assert m_tail != null : "AbstractPlan::deleteLast(): m_tail is null.";

    // With a single step the plan becomes empty.
    m_tail = m_tail.previous();
    if (m_tail != null)
      m_tail.setNext(null);
    else
      m_head = null;
  }

  /**
   * Replace one step with a new step.  Updates the head and tail but does not
   * fix up users or providers.
   */
  public void replace(PlanStep replace, PlanStep with)
  {
    assert replace != null : "AbstractPlan::replace(): replace is null.";
    assert with != null : "AbstractPlan::replace(): with is null.";

    PlanStep previous = replace.previous();
    PlanStep next = replace.next();
    PlanStep preWith = with.previous();
    PlanStep postWith = with.next();

    // If with is still linked somewhere in a chain, its old neighbours are joined first so that it
    // can be lifted out of there.
    if (preWith != null)
      preWith.setNext(postWith);

    if (postWith != null)
      postWith.setPrevious(preWith);
    
    // Handle the previous step
    if (previous != null)
    {
      previous.setNext(with);
      replace.setPrevious(null);
    }

    // Handle the next step
    if (next != null)
    {
      next.setPrevious(with);
      replace.setNext(null);
    }

    with.setPrevious(previous);
    with.setNext(next);

    // Update the head
    if (m_head == replace)
      m_head = with;

    //Update the tail
    if (m_tail == replace)
      m_tail = with;
    
    // Set the scope.
    with.setScope(replace.getScope());

    // Notify of replacement
    replace.notifyRemoved();
  }
  
  /**
   * Replace a step with a chain of two or more steps.
   */
  public void replaceAll(PlanStep replace, PlanStep with)
  {
    assert replace != null : "AbstractPlan::replace(): replace is null.";
    assert with != null : "AbstractPlan::replace(): with is null.";

    // Replace the head
    if (m_head == replace)
    {
      // With replace at the head, with's own chain becomes the start of the plan and is followed by
      // the first step after the scope of replace.
      PlanStep rest = lastInScope(replace).next();
      m_head = with;
      PlanStep withEnd = with;
      while(withEnd.next() != null)
        withEnd = withEnd.next();
      if (rest != null)
      {
        withEnd.setNext(rest);
        rest.setPrevious(withEnd);
      }
      else
        m_tail = withEnd;
    }

    // Replace the tail
    else if (m_tail == replace)
    {
      if (m_tail.previous() != null)
      {
        m_tail.previous().setNext(with);
        with.setPrevious(m_tail.previous());
        m_tail = with;
        while(m_tail.next() != null)
          m_tail = m_tail.next();
      }
    }

    // Find the far edge of the scope and cut from it to the replacement.
    else
    {
      // Everything nested under replace is dropped; each dropped step is notified before the chain
      // of with is spliced in.
      replace.notifyRemoved();
      PlanStep extent = replace.next();
      // extent ends on the first step that is not nested under replace, or is null when the nested
      // steps run to the end of the plan.
      while((extent != null) && (extent.getScope() > replace.getScope()))
      {
	extent.notifyRemoved();
        extent = extent.next();
      }

      // Find the new extent
      PlanStep withExtent = with;
      // withExtent is the last step of the incoming chain, which is joined to the surviving step
      // extent.
      while(withExtent.next() != null)
        withExtent = withExtent.next();
            
      replace.previous().setNext(with);
      with.setPrevious(replace.previous());

      if (extent == null)
      {
        m_tail = with;
        while(m_tail.next() != null)
          m_tail = m_tail.next();
      }
      else
      {
        extent.setPrevious(withExtent);
        withExtent.setNext(extent);
      }
    }
    
    // Set the scope.
    with.setScope(replace.getScope());
  }

  /**
   * Return an iterator over the logical steps of the plan.
   */
  public Iterator logicalSteps()
  {
    return new PlanIterator(true);
  }

  /**
   * Return an iterator over the physical steps of the plan.
   */
  public Iterator physicalSteps()
  {
    return new PlanIterator(false);
  }

  /**
   * Render the query in the query plan.
   */
  public void render(QueryRuntime queryRuntime,
                     OutputSequence outputSequence, int depth)
    throws TLException
  {
    assert queryRuntime != null : "AbstractLogicalPlan::render(): queryRuntime is null.";
    assert outputSequence != null : "AbstractLogicalPlan::render(): outputSequence is null.";
    QNameTable nameTable = queryRuntime.getNameTable();
    assert nameTable != null : "AbstractLogicalPlan::render(): nameTable is null.";

    // Start the element...
    QName root = nameTable.get(Logical.NAMESPACE_URI, ROOT);
    // The element is opened at depth; the namespaces, the attribute and all the steps are written
    // one level deeper.
    outputSequence.storeElement(Logical.NAMESPACE_PREFIX, root, depth, null, false);
    
    // Define the namespaces
    outputSequence.storeNamespace(Logical.NAMESPACE_PREFIX,
                                  Logical.NAMESPACE_URI,
                                  depth + 1, null, true);

    outputSequence.storeNamespace(Physical.NAMESPACE_PREFIX,
                                  Physical.NAMESPACE_URI,
                                  depth + 1, null, true);

    outputSequence.storeNamespace(Namespaces.TIG_PREFIX,
                                  Namespaces.TIG_URI,
                                  depth + 1, null, true);

    // Render a timestamp as an attribute.
    QName stampQName = new QName(Namespaces.TIG_URI, new CharString("timestamp"));
    // Date.toString() uses the default time zone, so the timestamp differs from run to run and
    // from host to host.
    CharString stamp = new CharString((new Date()).toString());
    outputSequence.storeAttribute(Namespaces.TIG_PREFIX, stampQName,
                                  stamp, depth + 1, null, null, true);
    

    // Render all the steps...
    PlanStep nextStep = m_head;
    while (nextStep != null)
    {
      // The output depth follows the plan scope, so a step at scope 0 is written at depth 1,
      // directly inside the root element.
      nextStep.render(nameTable, outputSequence, nextStep.getScope() + 1);
      nextStep = nextStep.next();
    }
  }

  /**
   * Move the step, along with its scope, to a position after the moveTo step
   *  (which need not be in the same scope...).
   */
  public void moveToAfter(PlanStep toBeMoved, PlanStep moveTo)
  {
     assert toBeMoved != null : "AbstractPlan::moveToAfter(): toBeMoved is null.";
    
    // Find the end of the group being moved
    PlanStep toBeMovedEnd = lastInScope(toBeMoved);
    
    // Handle a null moveTo specially
    if (moveTo != null)
    {
      PlanStep moveToEnd = lastInScope(moveTo);
      PlanStep moveToEndNext = moveToEnd.next();
      PlanStep toBeMovedEndNext = toBeMovedEnd.next();
      // All four boundary steps are captured before any relinking, since the links read here are
      // overwritten below.
      PlanStep toBeMovedPrevious = toBeMoved.previous();

      // Do the front linkage of the moving group
      moveToEnd.setNext(toBeMoved);
      toBeMoved.setPrevious(moveToEnd);
      
      // Do the back linkage of the moving group
      toBeMovedEnd.setNext(moveToEndNext);
      if (moveToEndNext != null)
        moveToEndNext.setPrevious(toBeMovedEnd);

      // Do the front and back linkage of the context in which the expression
      // that is being moved was.
      if (toBeMovedEndNext != null)
        toBeMovedEndNext.setPrevious(toBeMovedPrevious);
      if (toBeMovedPrevious != null)
        toBeMovedPrevious.setNext(toBeMovedEndNext);

      if (m_head == toBeMoved)
        m_head = toBeMovedEndNext;
      if (m_tail == toBeMovedEnd)
        m_tail = toBeMovedPrevious;
      if (moveToEndNext == null)
        m_tail = toBeMovedEnd;
    }
    else
    {
      // A null moveTo means move the group to the front of the plan. Its old neighbours are
      // joined first.
      if (toBeMoved != m_head)
      {
        PlanStep toBeMovedPrevious = toBeMoved.previous();
        PlanStep toBeMovedEndNext = toBeMovedEnd.next();
        toBeMovedPrevious.setNext(toBeMovedEndNext);
        if (toBeMovedEndNext != null)
          toBeMovedEndNext.setPrevious(toBeMovedPrevious);
        else
          m_tail = toBeMovedPrevious;
        toBeMoved.setPrevious(null);
        toBeMovedEnd.setNext(m_head);
        m_head.setPrevious(toBeMovedEnd);
        m_head = toBeMoved;
      }
    }
  }
  
  /**
   * Return the last step of this plan step.  This will be the step immediately
   * prior to some step whose scope is less that or equal to the step's scope.
   */
  public static PlanStep lastInScope(PlanStep planStep)
  {
    assert (planStep != null) : "AbstractPlan::lastInScope(): planStep is null.";

    int scope = planStep.getScope();
    PlanStep lastInScope = planStep;
    PlanStep nextStep = lastInScope.next();
    // For example, with scopes 1,2,3,2,1 starting at the first step, this returns the fourth step,
    // because the fifth step's scope is not greater than 1.
    while((nextStep != null) && (nextStep.getScope() > scope))
    {
      lastInScope = nextStep;
      nextStep = lastInScope.next();
    }

    return lastInScope;
  }

  /**
   * Return an array of the steps in the plan.
   */
  public final PlanStep[] toArray()
  {
    Vector vector = new Vector();

    PlanStep next = m_head;
    while(next != null)
    {
      vector.add(next);
      next = next.next();
    }

    PlanStep[] array = new PlanStep[vector.size()];
    vector.copyInto(array);

    return array;
  }

  //------------------------------------
  // Consistency Checking/Debug Methods

  /**
   * Verify that no step appears twice in the chain and that the forward and
   * backward links between neighbouring steps agree.  Problems are printed
   * to standard error.
   */
  public boolean isValid()
  {
    boolean result = true;

    PlanStep previous = m_head;
    PlanStep next = (m_head != null) ? m_head.next() : null;
    HashSet seen = new HashSet();
    // A null head is added as well; with an empty plan the loop does not run and the result is
    // true.
    seen.add(previous);

    while(next != null)
    {
      if (seen.contains(next))
      {
        System.err.println("Step " + next + " already seen.");
        result = false;
        // The loop stops at a repeated step because a cycle would otherwise never end.
        break;
      }

      if ((next.previous() != previous) || (previous.next() != next))
      {
        System.err.println("Broken chain between " + previous + " and " + next + ".");
        System.err.println(next.previous() + " != " + previous + " OR " +
                           previous.next() + " != " + next);
        result = false;
      }

      seen.add(next);
      previous = next;
      next = next.next();
    }

    return result;
  }

  private final boolean contains(PlanStep planStep)
  {
    boolean result = false;

    PlanStep next = m_head;
    while((result == false) && (next != null))
    {
      result = (planStep == next);
      next = next.next();
    }

    return result;
  }

  /**
   * A simple (non-paramaterized) iterator class over the plan.
   */
  protected class PlanIterator implements Iterator
  {
    protected PlanStep m_current;
    protected PlanStep m_next;
    protected boolean m_isLogical;
    protected boolean m_hasNext;

    public PlanIterator(boolean isLogical)
    {
      m_isLogical = isLogical;
      m_hasNext = false;
      m_current = m_head;
      m_next = null;
    }

    /**
     * hasNext() only looks ahead and caches the match in m_next; it never moves m_current, so
     * calling it repeatedly is idempotent.
     */
    public boolean hasNext()
    {
      if (m_next == null)
      {
        m_next = m_current;
        while((m_next != null) && (m_next.isLogical() != m_isLogical))
          m_next = m_next.next();
      }
      
      return (m_next != null);
    }

    public Object next()
    {
      // Advance m_current to the next matching element unless hasNext()
      // has already found it.
      if (m_next != null)
      {
        m_current = m_next;
        m_hasNext = false;
      }
      else
      {
        while((m_current != null) && (m_current.isLogical() != m_isLogical))
          m_current = m_current.next();
      }
      
      // Clearing the cache forces the next hasNext() to scan again from the new m_current.
      m_next = null;
      if (m_current != null)
      {
        PlanStep result = m_current;
        m_current = m_current.next();
        return result;
      }

      // When the steps are exhausted this returns null rather than throwing
      // NoSuchElementException.
      return null;
    }

    public void remove()
    {
      // m_current has already moved past the returned step, so the step last returned is the one
      // before it, or the tail at the end.
      delete((m_current != null) ? m_current.previous() : m_tail);
    }
  }
}
