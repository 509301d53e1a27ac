/*
 * Compiles a comment node constructor from a wrapped value sequence, with a node type of 8, which
 * is the case ConcreteNodeExpression maps to this class. translate hands off to the value's own
 * composition when that value is already typed as a comment node. Otherwise it opens a composition
 * scope, translates the value, appends a StoreComment at the plan's current depth and closes the
 * scope.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreComment;

/**
 * Processes a Comment constructor
 */
public class CommentExpression extends NodeExpression
{

    public CommentExpression(Sequence value)
    {
        super(value);
    }

    private CommentExpression(CommentExpression expression)
    {
        super(expression);
    }

    public Sequence copy()
    {
        return new CommentExpression(this);
    }

    public int getNodeType()
    {
        return 8;
    }

    private static final SequenceType SEQUENCE_TYPE =
    new SequenceType(SimpleNode.COMMENT, SequenceType.EXACTLY_ONE);
    private static final SequenceType FNDATA_TYPE =
    new SequenceType(BaseAtomicType.XS_STRING, SequenceType.EXACTLY_ONE);

    public final Provider translate(ExecutionPlan plan, Provider step)
    throws TLException
    {
        //-----------------------------------------------------
        // Attempt to dissolve composition, required by the
        // simple value for this comment node.
        //-----------------------------------------------------
        Sequence value = getValue();

        // A value already typed as a comment composes itself, so no second StoreComment is added.
        if (value.getSequenceType().matchesItemType(SimpleNode.COMMENT))
            return value.compose(plan, step);

        //-----------------------------------------------------
        // Generate composition
        //-----------------------------------------------------
        plan.storeAsText(false);

        plan.addComposition();
        // This must stay paired with decreaseScope below, with StoreComment added in between.
        plan.increaseScope();

        Provider exit = getValue().translate(plan, step);

        plan.add(new StoreComment(exit, plan.getDepth(), m_lexicalValue));

        plan.decreaseScope();
        return exit;
    }

    public SequenceType getSequenceType()
    {
        // Under fn:data the result is typed as one xs:string rather than one comment node.
        return (m_fnData ? FNDATA_TYPE : SEQUENCE_TYPE);
    }
}
