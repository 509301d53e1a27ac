package com.drabenix.xquery.compile.conditional;

import com.drabenix.xquery.compile.InternalVariable;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.IndirectRestrict;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;

/**
  * A PropositionVariable is a variable that has been created by the compiler to store a proposition from
  * a predicate.  This is a wrapper class for the proposition that is bound to the variable.
  */

public class PropositionVariable
    extends InternalVariable
{
    private Restrict m_restrict;

    /**
      * This constructor wraps the proposition with a variable.
      */
    public PropositionVariable(Sequence proposition)
    {
        // The variable has no name, binds the proposition, and passes true and 1 to
        // InternalVariable.
        super(null, proposition, true, 1);
    }

    /**
      * This attaches the restriction to this variable.
      */
    public void attachRestriction(Restrict restrict)
    {
        m_restrict = restrict;
    }


    /**
      * This returns the restriction associated with the proposition.
      */
    public Restrict getRestrict()
    {
        return m_restrict;
    }


    /**
      * This method connects the variable's restriction to an indirect restrict
      * at the tail of the execution plan.
      */
    public void connectRestriction(ExecutionPlan executionPlan)
    {
        PlanStep tail = executionPlan.tail();
        // The delegate is set only when the tail is a logical step of type 17, which is then cast
        // as an IndirectRestrict; otherwise nothing happens.
        if (tail.isLogical() && ((LogicalStep) tail).getStepType() == Logical.INDIRECT_RESTRICT)
        {
            // Tie in the restriction.
            ((IndirectRestrict) tail).setDelegate(m_restrict);
        }
    }
}
