package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.InternalVariable;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.SequenceProperties;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.compile.VariableExpression;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;

/**
 * Abstract class for the implementation of the normalization of a logic expression .
 * It is further subclassed according to the type of the operator.
 * Where needed, side expressions are held in special variables (called propositions)
 * which are collected into a PropositionHeader.
 */
public abstract class LogicExpression
    extends ConditionalExpression
    implements LogicalOperator
{
    public LogicExpression(Sequence lhs, Sequence rhs)
    {
        super(lhs, rhs);
    }

    protected LogicExpression(LogicExpression logicExpression)
    {
        super(logicExpression);
    }


    /**
     * Property IS_LOGICAL_OPERATOR marks logic expressions; the code casts to LogicalOperator after is(IS_LOGICAL_OPERATOR).
     */
    public boolean is(int property)
    {
        return (property == SequenceProperties.IS_LOGICAL_OPERATOR);
    }

    public Sequence simplify() throws TLException
    {
        // The variable pile is initialized only if necessary.

        Stack/*<PropositionVariable>*/ varPile = null;
        // Propositions are collected only for an AND that has an OR directly below it; otherwise
        // varPile stays null and the sides are simplified plainly.
        if (isAnd() && ((m_lhs.is(SequenceProperties.IS_LOGICAL_OPERATOR) && ((LogicalOperator) m_lhs).isOr()) /* <==> is '||' */
                        || (m_rhs.is(SequenceProperties.IS_LOGICAL_OPERATOR) && ((LogicalOperator) m_rhs).isOr())))
        {
            // If either side is '||'
            varPile = new Stack();
        }

        Expression rewrittenExpr = normalizeLogic(varPile);
        // The header is added only when the result is an OR and propositions were pushed; the cast
        // assumes that id 7 together with a non-empty pile means an OrExpression.
        if (rewrittenExpr.is(SequenceProperties.IS_LOGICAL_OPERATOR) && !(varPile == null || varPile.isEmpty()))
        {
            rewrittenExpr = new PropositionHeader(varPile, (OrExpression) rewrittenExpr);
        }
        // The rewritten tree keeps this expression's lexical value for error reporting.
        rewrittenExpr.setLexicalValue(m_lexicalValue);

        return rewrittenExpr;
    }

    /**
     * Operands equal to EMPTY are skipped, and only the other side is simplified. Both sides are
     * done before simplifyImpl, which sees the normalized operands.
     */
    public Expression normalizeLogic(Stack/*<PropositionVariable>*/ varPile) throws TLException
    {
        if (m_lhs == EMPTY)
        {
            m_rhs = m_rhs.simplify();
        }
        else if (m_rhs == EMPTY)
        {
            m_lhs = m_lhs.simplify();
        }
        else
        {
            // First normalize both lhs and rhs.
            m_lhs = simplifySide(varPile, m_lhs);
            m_rhs = simplifySide(varPile, m_rhs);
        }
        return (Expression) simplifyImpl();
    }

    /**
     * Simplifies a side expression.
     * @return the resulting side expression
     */
    private Expression simplifySide(Stack/*<PropositionVariable>*/ varPile, Sequence side)
        throws TLException
    {
        // Nested logic is normalized recursively with the same pile, so all propositions end up in
        // one stack.
        if (varPile != null && side.is(SequenceProperties.IS_LOGICAL_OPERATOR))
        {
            // the subLogicExpr is LogicExpression
            side = ((LogicalOperator) side).normalizeLogic(varPile);
        }
        else
        {
            side = side.simplify();
            if (varPile != null)
            {
                /*
                 * Replace the side expression with a variable expression corresponding to a
                 * new propositional variable.
                 * It is then pushed on the varPile.
                 */
                InternalVariable propVar = new PropositionVariable(side);
                // Each non-logic side becomes a one-boolean variable. The push order follows the
                // left-then-right traversal.
                varPile.push(propVar);
                side = new VariableExpression(propVar, ImmutableSequenceType.ONE_BOOLEAN, true);
            }
        }

        return (Expression) side;
    }

    public abstract Sequence simplifyImpl() throws TLException;


    public boolean isAnd()
    {
        return false;
    }

    public boolean isOr()
    {
        return false;
    }

    /**
     * Copies a side while re-creating anonymous variables. A nameless VariableExpression (id 6)
     * gets a fresh InternalVariable over a copy of its bound sequence, pushed on varPile, so the
     * copy never shares bindings with the original.
     */
    protected Sequence copySide(Sequence side, Stack/*<PropositionVariable>*/ varPile)
    {
        if (side.is(SequenceProperties.IS_LOGICAL_OPERATOR))
        {
            return ((LogicalOperator) side).copyPropositions(varPile);
        }

        if (side.is(SequenceProperties.IS_VARIABLE) && ((VariableExpression) side).getName() == null)
        {

            Variable oldVar = ((VariableExpression) side).getBinding();

            Sequence boundSeq = oldVar.getBoundSequence().copy();

            InternalVariable newVar = new InternalVariable(null, boundSeq);
            varPile.push(newVar);

            VariableExpression ret = new VariableExpression(newVar, true);
            ret.setSequenceType(side.getSequenceType());
            return ret;
        }
        return side.copy();
    }

}
