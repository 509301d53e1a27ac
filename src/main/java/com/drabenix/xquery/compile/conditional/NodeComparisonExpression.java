/*
 * Base class for XQuery node comparisons; each subclass sets the operator in m_operator. simplify
 * simplifies both operands and reports any operand whose static type is neither a node nor empty.
 * It then folds to the empty sequence when either side has a count of zero. translate wraps each
 * operand's step in a CheckNodeSingle check and feeds both checks into one NodeCompare step,
 * inside a pushed plan state that also calls requireUniqueId.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.NodeCompare;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.verify.CheckNodeSingle;

/**
 * node comparision operators in XQuery can be divided into 2 categories:
 * identity comparisons or order comparions. Identity comparison are basically
 * checks if two nodes are the same or not, e.g. is, isnot.
 * Order comparison uses the operators << and >>.
 */
public abstract class NodeComparisonExpression
    extends ConditionalExpression
{
    public NodeComparisonExpression(Sequence lhs, Sequence rhs)
    {
        super(lhs, rhs);
        // Building any node comparison enables the static context's cache proxy; the copy
        // constructor does not repeat this call.
        StaticContext.getInstance().useCacheProxy();
    }

    protected NodeComparisonExpression(NodeComparisonExpression comparisonExpr)
    {
        super(comparisonExpr);

        // The operator is copied here, so subclass copy constructors such as NodeEqualExpression's
        // need not set it again.
        m_operator = comparisonExpr.m_operator;
    }

    /*
     * Expression
     */
    protected final int getOperator()
    {
        return m_operator;
    }

    public final Sequence simplify() throws TLException
    {
        assert (m_lhs != null) : "NodeComparisonExpression::simplify(): m_lhs is null.";
        assert (m_rhs != null) : "NodeComparisonExpression::simplify(): m_rhs is null.";
        m_lhs = m_lhs.simplify();
        m_rhs = m_rhs.simplify();

        // both operands must be nodes or empty
        SequenceType type = m_lhs.getSequenceType();

        // The check runs after simplification, so it sees the simplified types. Errors go through
        // StaticContext.error, and the method goes on to the right operand and the empty test only
        // if that call returns.
        if (!type.isNode() && !type.isEmpty())
        {
            StaticContext sctx = StaticContext.getInstance();
            sctx.error(TypeException.orderComparisonNotNode(m_lhs.getLexicalValue().toString(),
                                                            type.toString(), getLexicalValue().toString()));
        }
        type = m_rhs.getSequenceType();

        if (!type.isNode() && !type.isEmpty())
        {
            StaticContext sctx = StaticContext.getInstance();
            sctx.error(TypeException.orderComparisonNotNode(m_rhs.getLexicalValue().toString(),
                                                            type.toString(), getLexicalValue().toString()));
        }
        // Example: if m_rhs simplifies to a zero-count sequence, the whole comparison becomes
        // Expression.EMPTY whatever m_lhs is.
        if (m_lhs.getCount() == 0 || m_rhs.getCount() == 0)
        {
            /* If either operand is an empty sequence, the result is an empty sequence. */
            return Expression.EMPTY;
        }
        // Otherwise no simplification is done
        return this;
    }

    /*
     * Translatable
     */
    public final Provider translate(ExecutionPlan execPlan, Provider contextStep)
        throws TLException
    {
        // pushState and popState bracket the three new steps. Each CheckNodeSingle wraps one
        // operand's translated step and is added to the plan before NodeCompare, which consumes
        // both checks.
        execPlan.pushState();
        execPlan.requireUniqueId();

        CheckNodeSingle lhs = new CheckNodeSingle(getLexicalValue(),
                                                  m_lhs.translate(execPlan, contextStep));
        execPlan.add(lhs);
        CheckNodeSingle rhs = new CheckNodeSingle(getLexicalValue(),
                                                  m_rhs.translate(execPlan, contextStep));
        execPlan.add(rhs);
        Provider provider = new NodeCompare(getLexicalValue(), lhs, rhs, getOperator());
        execPlan.add(provider);
        execPlan.popState();
        return provider;
    }

    /**
     * This is zero until a subclass constructor assigns an Operators value; getOperator passes it
     * to NodeCompare.
     */
    protected int m_operator = 0;
    static Class nodeComparisonExpressionClass;
    static Class loadClass(String className)
    {
        try
        {
            // Wraps a ClassNotFoundException into a NoClassDefFoundError that keeps the original
            // message.
            return Class.forName(className);
        }
        catch (ClassNotFoundException ique)
        {
            throw new NoClassDefFoundError(ique.getMessage());
        }
    }
}

//end com.drabenix.xquery.compile.conditional
