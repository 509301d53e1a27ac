/*
 * Interface for a plan built from logical steps: it iterates over those steps, renders itself to
 * an output sequence and maps control flow.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.util.Iterator;

public interface LogicalPlan {

  public abstract Iterator logicalSteps ();

  public abstract void render (QueryRuntime runtime, OutputSequence output, int sequence)
    throws TLException;

  public abstract void mapControlFlow ();

}
