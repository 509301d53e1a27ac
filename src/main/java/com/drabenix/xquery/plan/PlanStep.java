package com.drabenix.xquery.plan;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

/**
    An interface for all plan steps in a plan linked list
    
    A plan step is a single operation in an execution plan linked list.  Each
    step in the list is connected by a single previous and next pointer to
    the steps before and after it.
    <p>
    All logical steps and physical steps implement this interface so that 
    they can be inserted into the execution plan.

    @see com.drabenix.xquery.plan.AbstractPlan
  */
public interface PlanStep
{
    /**
     * Logical steps are mapped and then removed; physical steps carry out the plan.
     */
    public boolean isLogical();
    /**
       Gets the scope depth of the step's control flow
       @return The scope when the step executes
    */
    public int getScope();

    public char getDisposition();
    public void render(QNameTable qNameTable, OutputSequence output, int level)
        throws TLException;
    public PlanStep previous();
    public PlanStep next();

    public void setPrevious(PlanStep step);
    public void setNext(PlanStep step);
    public void setScope(int scope);
    public void notifyRemoved();
    public void notifyAdded();

    /**
     * Compares the positions of the two steps in the plan list.
     */
    public boolean precedes(PlanStep x);
     
    public void replicateRequirements();
}
