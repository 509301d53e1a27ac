package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/** This class is a node expression wrapping around expressions of unknown node type. */
public class GenericNodeExpression extends NodeExpression {

  /** Constructs a generic expression wrapping around expressions of unknown node type. */
  public GenericNodeExpression(final Sequence value) {
    super(value);
  }

  /** Constructs a copy of a generic node expression. */
  private GenericNodeExpression(final GenericNodeExpression nodeExpression) {
    super(nodeExpression);
  }

  public final Provider translate(final ExecutionPlan executionPlan, final Provider contextStep)
                            throws TLException {
    // Translation delegates to the wrapped expression's compose.
    return getValue().compose(executionPlan, contextStep);
  }

  /**
   * Node type 17 marks a wrapper whose node type is unknown at compile time.
   */
  public final int getNodeType() { return 17; }

  public SequenceType getSequenceType() { return getValue().getSequenceType(); }

  public Sequence copy() {
    return new GenericNodeExpression(this);
  }
}
