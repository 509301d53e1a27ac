/*
 * Compiles the node not-equal comparison directly on ConditionalExpression rather than through
 * NodeComparisonExpression, so it carries its own simplify and translate. simplify only simplifies
 * the sides and logs operands whose static type is not a node, and always returns this. translate
 * builds the same CheckNodeSingle and NodeCompare structure as the base class, with
 * Operators.NOT_EQUAL fixed instead of a stored operator.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.common.Operators;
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

/*
 * Node Not Equal comparison returns true if the two operands do NOT represent
 * the same node, false otherwise.
 */
public class NodeNotEqualExpression
    extends ConditionalExpression
{
    public NodeNotEqualExpression(Sequence lhs, Sequence rhs)
    {
        super(lhs, rhs);
    }

    private NodeNotEqualExpression(NodeNotEqualExpression cmpExpr)
    {
        super(cmpExpr);
    }

    /*
     * Expression
     */
    public static final int CLASS_ID = Expression.getUniqueClassId();
    public int getClassId()
    {
        return CLASS_ID;
    }

    public final Sequence simplify() throws TLException
    {
        assert (m_lhs != null) : "NodeNotEqualExpression::simplify(): m_lhs is null.";
        assert (m_rhs != null) : "NodeNotEqualExpression::simplify(): m_rhs is null.";

        // simplifySides, which is inherited, must run first so the type checks below inspect the
        // simplified operands.
        simplifySides();

        SequenceType leftType = m_lhs.getSequenceType();

        /*
         * Non-node operands are only logged, not raised as an error.
         */
        if (!leftType.isNode())
        {
            StaticContext sctx = StaticContext.getInstance();
            sctx.log(2,
                TypeException.nodeComparisonNotNode(m_lhs.getLexicalValue().toString(),
                                                    m_lhs.getSequenceType().toString(),
                                                    getLexicalValue().toString()));
        }

        SequenceType rightType = m_rhs.getSequenceType();

        // The right operand gets the same treatment: a non-node type is only logged, and
        // simplification continues.
        if (!rightType.isNode())
        {
            StaticContext sctx = StaticContext.getInstance();
            sctx.log(2,
                TypeException.nodeComparisonNotNode(m_rhs.getLexicalValue().toString(),
                                                    m_rhs.getSequenceType().toString(),
                                                    getLexicalValue().toString()));
        }
        // No real simplification is conceivable
        return this;
    }

    /*
     * Translatable
     */
    public final Provider translate(ExecutionPlan execPlan, Provider contextStep)
        throws TLException
    {
        // This mirrors NodeComparisonExpression.translate. The left check is translated and added
        // before the right one, and popState is reached only if neither translation throws.
        execPlan.pushState();
        execPlan.requireUniqueId();

        CheckNodeSingle left = new CheckNodeSingle(getLexicalValue(),
                                                   m_lhs.translate(execPlan, contextStep));
        execPlan.add(left);
        CheckNodeSingle right = new CheckNodeSingle(getLexicalValue(),
                                                    m_rhs.translate(execPlan, contextStep));
        execPlan.add(right);
        // The operator is fixed here because this class keeps no operator field.
        Provider provider = new NodeCompare(getLexicalValue(), left, right,
                                            Operators.NOT_EQUAL);
        execPlan.add(provider);
        execPlan.popState();
        return provider;
    }

    /*
     * Distributable
     */
    public Sequence copy()
    {
        return new NodeNotEqualExpression(this);
    }
    static Class nodeNotEqualExpressionClass;
    static Class loadClass(String className)
        {
            try
            {
                // Wraps a ClassNotFoundException into a NoClassDefFoundError that keeps the
                // original message.
                return Class.forName(className);
            }
            catch (ClassNotFoundException ique)
            {
                throw new NoClassDefFoundError(ique.getMessage());
            }
        }
}

//end com.drabenix.xquery.compile.conditional
