package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.compile.Distributable;
import com.drabenix.xquery.compile.Expression;

/**
 * This interface is implemented by logical expressions. It is used as a
 * normalization/simplification step that rewrites a logical expression tree,
 * collecting propositions on the given variable pile.
 */
public interface LogicalOperator
    extends Distributable
{
    /**
     * Rewrites the tree, pushing proposition variables onto varPile; varPile may be null, in which
     * case no propositions are made.
     */
    Expression normalizeLogic(Stack/*<PropositionVariable>*/ varPile) throws TLException;

    /**
     * Copies the expression, registering re-created variables on varPile.
     */
    LogicExpression copyPropositions(Stack varPile);
}
