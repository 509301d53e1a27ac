/*
 * A plan step that reports its logical kind code and the physical step where execution enters it,
 * and can say whether it is ignorable.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;

public interface LogicalStep 
extends PlanStep {

  public abstract int getStepType ();

  
  public PhysicalStep getEntryPoint ();
  

  public PhysicalStep extract (boolean searchFromStart, char disposition);
  

  public boolean isIgnorable ();


}
