/*
 * A logical step that acts as a condition: it belongs to an or-group, may be a path predicate, can
 * be marked disjoint, and can add branches to the plan that lead to a failure or success target.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.PhysicalStep;

public interface Proposition
extends LogicalStep {

  public int getOrGroup ();

  public boolean isPathPredicate ();

  public Restrict getRestrict ();

  public void failTo (ExecutionPlan plan, PhysicalStep step,
                      boolean clearStack);

  public void succeedTo (ExecutionPlan plan, PhysicalStep step);

  public boolean isIgnoringStack ();

  public void failTo (ExecutionPlan plan, LogicalStep step, boolean clearStack);

  public void setDisjoint ();

  public boolean isDisjoint ();

}
