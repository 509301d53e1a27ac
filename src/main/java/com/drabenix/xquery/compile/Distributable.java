package com.drabenix.xquery.compile;

/**
 * An expression over which the logical operators can be distributed, when conditions are put
 * into a normal form.
 */
public interface Distributable extends Sequence {

	/**
	 * Returns the expression with the logical operators distributed.
	 */
	Distributable distribute();

	/**
	 * Tells whether the expression is a disjunction.
	 */
	boolean isOr();
}
