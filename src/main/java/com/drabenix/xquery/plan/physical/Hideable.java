package com.drabenix.xquery.plan.physical;

/**
 * A refinable provider that can stand in for another one, which it then hides.
 */
public interface Hideable extends Refinable {

	/**
	 * Sets the provider this one stands for.
	 */
	void setActual(Refinable actual);
}
