package com.drabenix.xquery.compile.fulltext;

/**
 * FTModifier is used by the <tt>Full Text</tt> expression.
 *
 */
public interface FTModifier
{
 	/**
	 * Modifies the given <tt>FTSelection</tt> expression.
	 *
	 * @param expression The expression to modify.
	 *
	 * @return The modified expression.
	 */
	FTSelectionExpression modify(FTSelectionExpression expression);
}
