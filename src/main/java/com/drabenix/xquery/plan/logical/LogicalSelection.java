package com.drabenix.xquery.plan.logical;

/**
 * A logical step that selects a sequence (load, assignment, order) and is mapped onto an
 * iteration.
 */
public interface LogicalSelection extends LogicalStep {

	/**
	 * Returns the selection index of this step.
	 */
	int getSelection();

	/**
	 * Tells whether the step has been mapped onto an iteration.
	 */
	boolean isMapped();

	/**
	 * Maps the step onto the iteration.
	 */
	void map(Iterate iterate);
}
