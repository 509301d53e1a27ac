package com.drabenix.xquery.compile.conditional;

import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;

/*
 * Node Equal comparison returns true if the two operands represent the same
 * node, false otherwise.
 */
public class NodeEqualExpression
    extends NodeComparisonExpression
{
    /**
     * Operator code 0 is passed to NodeCompare for identity comparison.
     */
    public NodeEqualExpression(Sequence lhs, Sequence rhs)
    {
        super(lhs, rhs);
        m_operator = Operators.EQUAL;
    }

    private NodeEqualExpression(NodeEqualExpression cmpExpr)
    {
        super(cmpExpr);
    }

    /*
     * Expression
     */
    public static final int CLASS_ID = Expression.getUniqueClassId();
    /**
     * Has its own class id, distinct from the other comparison nodes.
     */
    public int getClassId()
    {
        return CLASS_ID;
    }

    /*
     * Distributable
     */
    public Sequence copy()
    {
        return new NodeEqualExpression(this);
    }
}

//end com.drabenix.xquery.compile.conditional
