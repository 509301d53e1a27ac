package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Position;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * PositionalExpression
 *
 */
public class PositionalExpression extends Expression {
    public static final int CLASS_ID = Expression.getUniqueClassId();
    private static final SequenceType SEQUENCE_TYPE = new SequenceType(
        BaseAtomicType.XS_INTEGER, -4);

    /**
     * getProvider() builds a new Position over this binding's current provider each time it is
     * called, so the binding needs its provider before that call.
     */
    public Variable m_binding;

    /**
     * Default constructor.
     * @param   binding         Variable that is being bound.
     */
    public PositionalExpression(Variable binding) {
        // The assertion message names ForExpression, but it checks this constructor's binding.
        assert binding != null : "ForExpression(): binding is null.";
        m_binding = binding;
        // Every positional expression shares the one integer type built once in SEQUENCE_TYPE.
        setSequenceType(SEQUENCE_TYPE);
    }

    /**
     * Private copy constructor.
     * @param   positionalExpression    The positional expression to copy.
     */
    private PositionalExpression(PositionalExpression positionalExpression) {
        super(positionalExpression);
        // The binding is copied along with the expression, so the copy never shares a variable
        // with the original.
        m_binding = positionalExpression.m_binding.copyVariable();
    }

    /**
     * Inlines constants and external variables. Nothing is inlined here.
     * @return  This expression
     * @exception TLException   Any exception thrown during inline().
     */
    public final Sequence inline() throws TLException {
        return this;
    }

    /**
     * Returns the class identifier for this object.
     * @return  The class identifier for this object.
     */
    public final int getClassId() {
        // The id comes from getUniqueClassId() when the class loads, so it can be compared with
        // ==, but it need not be the same from one run to the next.
        return CLASS_ID;
    }

    /**
     * Is this a static expression.
     * @return  False.
     */
    public final boolean isStatic() {
        return false;
    }

    /**
     * Simplifies this expression.
     * @return  This expression.
     * @exception TLException           Any exception thrown during simplify()
     */
    public final Sequence simplify() throws TLException {
        return this;
    }

    /**
     * Sets the meta references on the sequence bound to the variable.
     * @param   baseReferences      Current meta references.
     * @param   invalidate          Passed on to the bound sequence.
     * @param   definition          The schema definition.
     * @param   stack               The stack used to prune meta references.
     * @exception TLException           Any exception thrown during setBase()
     */
    public void setBase(
        MetaReferenceSet            baseReferences,
        boolean                     invalidate,
        SchemaDefinition            definition,
        Stack                       stack
    ) throws TLException {

        // The bound sequence can be null, and then setBase leaves everything untouched.
        Sequence                boundSequence = m_binding.getBoundSequence();

        if (boundSequence != null) {
            // THIS IS NOT GOOD!!!
            // we are mutating trunk nodes!
            // this should be read only!
            boundSequence.setBase(
                baseReferences, invalidate, definition, stack);
        }
    }

    /**
     * Translate this postion expression (illegal operation)
     * @param   executionPlan       Information about the execution plan.
     * @param   contextStep         The context step.
     * @exception UnsupportedOperationException Always.
     */
    public final Provider translate(
        ExecutionPlan               executionPlan,
        Provider                    contextStep

    ) throws TLException {
        // Position values are produced only through getProvider(), so translating this expression
        // always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Copies this expression.
     * @return  A copy of this expression.
     */
    public Sequence copy() {
        return new PositionalExpression(this);
    }

    /**
     * Returns the sequence provider for this expression.
     * @return  The sequence provider for this expression.
     */
    public final Provider getProvider() {
        // use the current binding to create the position object
        return new Position(m_binding.getProvider());
    }

}
