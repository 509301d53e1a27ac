package com.drabenix.xquery.compile;

/**
 * An expression that refers to a variable.
 */
public interface VariableReference {

	/**
	 * Returns the variable referred to.
	 */
	Variable getBinding();
}
