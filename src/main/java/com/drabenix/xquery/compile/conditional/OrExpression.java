package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Distributable;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Or;
import com.drabenix.xquery.plan.physical.Provider;

/**
  * The OrExpression performs a boolean disjunction.
  */
public class OrExpression
    extends LogicExpression
{
    // Static members
    //

    // The unique class identifier for the expression type.
    public static final int CLASS_ID = Expression.getUniqueClassId();


    // Constructors
    //

    /**
      * The constructor constructs an OrExpression from two operands.
      */
    public OrExpression(Sequence lhs, Sequence rhs)
    {
        super(lhs, rhs);
    }


    /**
      * This constructor is for use in making a copy.
      */
    protected OrExpression(OrExpression orExpression)
    {
        super(orExpression);
    }


    // This method returns a unique identifier for the class.
    public final int getClassId()
    {
        return CLASS_ID;
    }


    // Semi-public methods
    //

    // This method simplifies the expression.
    public final Sequence simplifyImpl()
        throws TLException
    {
        boolean lhsStatic = m_lhs.isStatic(),
                rhsStatic = m_rhs.isStatic();

        int lhsSize = m_lhs.getCount(),
            rhsSize = m_rhs.getCount();

        // An operand with a count of zero contributes nothing, so the result reduces to the other
        // side, or to false when both are empty.
        if (lhsSize == 0)
        {
            return rhsSize == 0? FNFalse.FALSE : m_rhs;
        }

        if (rhsSize == 0)
        {
            return m_lhs;
        }

        // With both sides literal the disjunction is folded to a constant from their effective
        // boolean values.
        if (lhsStatic && rhsStatic)
        {
            LiteralExpression leftLiteralExpression = (LiteralExpression) m_lhs,
                              rightLiteralExpression =  (LiteralExpression) m_rhs;

            boolean effectiveBooleanValue = leftLiteralExpression.effectiveBooleanValue() == FNTrue.TRUE ||
                                            rightLiteralExpression.effectiveBooleanValue() == FNTrue.TRUE;

            return effectiveBooleanValue ? FNTrue.TRUE : FNFalse.FALSE;
        }

        // Convert a static integer operand into an equality test.
        if (lhsStatic)
        {
            LiteralExpression literalExpression = (LiteralExpression) m_lhs;
            SequenceType sequenceType = literalExpression.getSequenceType();

            // A static integer is not folded to a boolean; it is rewritten into an equality test
            // with a null left side, so the value is kept as a comparison.
            if (sequenceType.matchesItemType(BaseAtomicType.XS_INTEGER))
            {
                m_lhs = new EqualExpression(null, m_lhs, false);
            }
            else
            {
                boolean effectiveBooleanValue = literalExpression.effectiveBooleanValue() == FNTrue.TRUE;
                // A non-integer literal that is true decides the disjunction; a false one leaves
                // only the other operand.
                return effectiveBooleanValue? FNTrue.TRUE : m_rhs;
            }
        }
        else if (rhsStatic)
        {
            LiteralExpression literalExpression = (LiteralExpression) m_rhs;
            SequenceType sequenceType = literalExpression.getSequenceType();

            if (sequenceType.matchesItemType(BaseAtomicType.XS_INTEGER))
            {
                m_rhs = new EqualExpression(null, m_rhs, false);
            }
            else
            {
                boolean effectiveBooleanValue = literalExpression.effectiveBooleanValue() == FNTrue.TRUE;
                return effectiveBooleanValue? FNTrue.TRUE : m_lhs;
            }
        }
        return this;
    }


    /**
      * This method restricts a step by an OrExpression expression.
      * Each side is restricted in its own disjoint restriction.
      */
    public Provider restrict(ExecutionPlan executionPlan, Provider step, boolean isPathPredicate)
        throws TLException
    {
        ((Proposition) executionPlan.tail()).setDisjoint();  // disjunction
        m_lhs.restrict(executionPlan, step, isPathPredicate);
        // The order matters: a new or-group is opened and the scope lowered before the right-hand
        // restriction is added, then raised again so the right side restricts inside it.
        executionPlan.nextOrGroup();
        executionPlan.decreaseScope();
        executionPlan.addRestriction(step, isPathPredicate, m_rhs.getLexicalValue()).setDisjoint();  // disjunction
        executionPlan.increaseScope();
        return m_rhs.restrict(executionPlan, step, isPathPredicate);
    }

    // This query identifies the expression as a disjunction.
    public boolean isOr()
    {
        return true;
    }


    /**
      * The method generates an or op.
      * Overrides: Expression
      */
    public final Provider translate(ExecutionPlan executionPlan, Provider contextStep)
        throws TLException
    {
        // Compile the left-hand side of the expression.
        Provider left = m_lhs.translate(executionPlan, contextStep);
        // Each side is wrapped in an EBV op unless it already yields a single item of type 12, so
        // Or always receives singleton boolean-style inputs.
        if (!left.isSingleton() || left.getType() != 12)
        {
            left = (Provider)executionPlan.add(new EBV(m_lhs.getLexicalValue(), left, true));
        }

        Provider right = m_rhs.translate(executionPlan, contextStep);
        if (!right.isSingleton() || right.getType() != 12)
        {
            right = (Provider)executionPlan.add(new EBV(m_rhs.getLexicalValue(), right, true));
        }

        return (Provider)executionPlan.add(new Or(getLexicalValue(), left, right));
    }


    // This method ensures that baseness references to functions and variables are local to an expression.
    public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schema, Stack scope)
        throws TLException
    {
        int originalLevel = scope.getSize();

        // The operands are passed false so they do not prune; pruning happens once here, back to
        // the depth the stack had on entry.
        m_lhs.setBase(baseReferences, false, schema, scope);
        m_rhs.setBase(baseReferences, false, schema, scope);

        // Prune the base references if requested.
        if (invalidate)
            MetaReferenceSet.prune(originalLevel, scope);
    }


    // Public methods
    //

    // Handling distributable lexemes.
    // Returns a like-typed expression with distributable lexeme operands.
    public Distributable distribute()
    {
        return new OrExpression(((Distributable) m_lhs).distribute(),
                                     ((Distributable) m_rhs).distribute());
    }


    public Sequence copy()
    {
        return new OrExpression(this);
    }


    // This method creates a copy with copies of embedded propositions.
    public LogicExpression copyPropositions(Stack variables)
    {
        // The operands are copied through copySide with the shared variable stack, then the
        // unordered flag, type and lexical value are carried over by hand.
        Sequence sequenceLeftSide =  copySide(m_lhs, variables);
        Sequence sequenceRightSide = copySide(m_rhs, variables);
        OrExpression orExpressionCopy = new OrExpression(sequenceLeftSide, sequenceRightSide);
        orExpressionCopy.m_isUnordered = m_isUnordered;
        orExpressionCopy.m_sequenceType =  m_sequenceType;
        orExpressionCopy.m_lexicalValue = m_lexicalValue;
        return orExpressionCopy;
    }

}
