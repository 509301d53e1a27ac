package com.drabenix.xquery.plan.logical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.plan.AbstractPlanStep;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;

/**
 * Logical steps produce no code themselves; physical work is found by scanning the following steps
 * of deeper scope.
 */
abstract class AbstractLogicalStep extends AbstractPlanStep implements LogicalStep
{
    /**
     * Returns true.
     * @return true.
     */
    public final boolean isLogical()
    {
        return true;
    }

    /**
     * Returns 'x'.
     * @return 'x'.
     */
    public char getDisposition()
    {
        return Disposition.UNRECOGNIZED;
    }

    /**
     * Returns the physical entry point to this step.
     * @return the physical entry point to this step.
     */
    public PhysicalStep getEntryPoint()
    {
        // Skips any run of logical steps; returns null when none but logical steps follow.
        PlanStep step = next();
        while ((step != null) && step.isLogical())
        {
            step = step.next();
        }
        return (PhysicalStep)step;
    }

    /**
     * Finds a physical step with the given disposition within the scope
     * of this step.
     * @param searchFromStart true returns the first matching step,
     * false returns the last matching step.
     * @param disposition the disposition searched for.
     * @return the matching physical step, or null if there is none.
     */
    public PhysicalStep extract(
        final boolean searchFromStart,
        final char disposition)
    {
        PhysicalStep result = null;
        if (searchFromStart)
        {
            PlanStep scan = next();
            // Only steps with a scope strictly deeper than this one belong to it; the first step
            // at the same or a shallower scope ends the search.
            while ((scan != null) && (scan.getScope() > m_scope))
            {
                if (!scan.isLogical())
                {
                    if (scan.getDisposition() == disposition)
                    {
                        result = (PhysicalStep)scan;
                        break;
                    }
                }
                scan = scan.next();
            }
        }
       else
        {
            // No break here, so the last match in scope wins.
            PlanStep scan = next();
            while ((scan != null) && (scan.getScope() > m_scope))
            {
                if (!scan.isLogical())
                {
                    if (scan.getDisposition() == disposition)
                    {
                        result = (PhysicalStep)scan;
                    }
                }
                scan = scan.next();
            }
        }
        return result;
    }

    /**
     * Returns the pattern characters matched by this step.
     * @return the pattern characters matched by this step.
     */
    protected CharArrayReference getPattern()
    {
        // One disposition character per step in scope, logical steps included, so nested logical
        // steps add 'x'.
        UnsyncStringBuffer ref = new UnsyncStringBuffer();
        PlanStep scan = next();
        while ((scan != null) && (scan.getScope() > m_scope))
        {
            ref.append(scan.getDisposition());
            scan = scan.next();
        }
        return ref;
    }
}
