package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Quantifier;
import com.drabenix.xquery.plan.physical.flow.CheckIteration;

/**
 * QuantifiedExpression
 *
 */
public final class QuantifiedExpression extends Expression {
    public static final int CLASS_ID = Expression.getUniqueClassId();
    // states if the expression is "some" or "every"
    private boolean             m_isSome;
    // the name that is being bound
    private final QName         m_variableName;
    // binding to the variable name
    private Variable            m_boundVariable;
    // evaluated binding to the varuable
    private Sequence            m_boundSequence;
    // the explicit type that each item of the bound sequence must match
    private SequenceType        m_explicitType;
    // the condigion to test for true()ness
    private Sequence            m_satisfies;

    /**
     * Default constructor.
     * @param   isSome          Is this an "every or a "some" quantification.
     * @param   variableName    The name of the bound variable.
     * @param   boundSequence   The sequence that is bound to the variable.
     */
    public QuantifiedExpression(boolean isSome, QName variableName,
            Sequence boundSequence) {

        assert variableName != null : "QuantifiedExpression(): variableName " +
            "is null.";
        assert boundSequence != null : "QuantifiedExpression(): boundSequence" +
            " is null.";

        m_isSome = isSome;
        m_variableName = variableName;
        m_boundSequence = boundSequence;
    }

    /**
     * Constructor for a "some" quantified expression.
     * @param   variableName    The name of the bound variable.
     * @param   boundSequence   The sequence that is bound to the variable.
     */
    public QuantifiedExpression(QName variableName, Sequence boundSequence) {
        this(true, variableName, boundSequence);
    }

    /**
     * Protected copy constructor.
     * @param   quantifiedExpression    The quatified expression to copy.
     */
    protected QuantifiedExpression(QuantifiedExpression quantifiedExpression) {
        assert quantifiedExpression != null : "QuantifiedExpression(): " +
            "quantifiedExpression is null.";
        assert quantifiedExpression.m_satisfies != null :
            "QuantifiedExpression(): m_satisfies is not present.";

        m_isSome = quantifiedExpression.m_isSome;
        m_variableName = quantifiedExpression.m_variableName;
        m_boundSequence = quantifiedExpression.m_boundSequence.copy();
        m_explicitType = quantifiedExpression.m_explicitType;

        // Binds the copied sequence to a new variable and adds it to the
        // static context so that the copied test expression can reference it.
        m_boundVariable = new InternalVariable(m_variableName, m_boundSequence,
            true);

        StaticContext       staticContext = StaticContext.getInstance();

        staticContext.setBinding(m_boundVariable);

        // copy the test Expression
        m_satisfies = quantifiedExpression.m_satisfies.copy();

        // Removes the bound sequence from the static context.
        staticContext.removeBinding(m_variableName);
    }

    /**
     * Inlines constants and external variables. This only inlines non-static
     * sequences that are passed into the function.
     * @return  This expression.
     * @exception TLException   Any exception thrown during inline().
     */
    public final Sequence inline() throws TLException {
        m_boundSequence = m_boundSequence.inline();
        m_satisfies = m_satisfies.inline();
        return this;
    }

    /**
     * Is this a static expression?
     * @return  False because a QuantifiedExpression includes a variable and
     *          is not static.
     */
    public final boolean isStatic() {
        return false;
    }

    /**
     * Copies this expression.
     * @return  A copy of this expression.
     */
    public final Sequence copy() {
        return new QuantifiedExpression(this);
    }

    /**
     * Sets the meta references on the bound sequence and on the satisfies
     * expression.
     * @param   baseReferences  Current meta references.
     * @param   invalidate      True if the meta references added here should
     *                          be pruned from the stack.
     * @param   definition      The schema definition.
     * @param   stack           The stack used to prune meta references.
     * @exception TLException   Any exception thrown during setBase()
     */
    public final void setBase(
        MetaReferenceSet            baseReferences,
        boolean                     invalidate,
        SchemaDefinition            definition,
        Stack                       stack

    ) throws TLException {

        StaticContext       staticContext = StaticContext.getInstance();

        // resolve the sequence type
        if (m_explicitType != null)
            m_explicitType.resolve();

        // The stack size is taken before the bound sequence adds references. When invalidate is
        // true, everything pushed since then is pruned.
        int                 stackLevel = stack.getSize();

        // destructure the bound sequence and store the meta references
        m_boundSequence.setBase(baseReferences, false, definition, stack);

        // The variable is made lazily for instances built by the public constructor; copies
        // already have one.
        if (m_boundVariable == null)
            m_boundVariable = new InternalVariable(m_variableName,
                m_boundSequence, true);

        // Adds the bound sequence to the static context
        staticContext.setBinding(m_boundVariable);

        // destructure the satisfies sequence and store the meta references
        m_satisfies.setBase(baseReferences, false, definition, stack);

        if (invalidate)
            MetaReferenceSet.prune(stackLevel, stack);

        // Removes the bound variable from the static context
        staticContext.removeBinding(m_variableName);
    }

    /**
     * Simplifies this expression.
     * @return  A simplified version of this expression.
     * @exception TLException   Any exception thrown during simplify()
     */
    public final Sequence simplify() throws TLException {
        // The result is always one boolean, even when the bound sequence's type does not match the
        // explicit type. That mismatch is logged, not thrown.
        setSequenceType(ImmutableSequenceType.ONE_BOOLEAN);

// TODO modify plan so that if m_boundSequence is not a path, then intercept
// and create packed tuple.
        // simplify the contained sequence
        m_boundSequence = m_boundSequence.simplify();

        // An empty bound sequence has no item to test: every is true and some is false.
        if (m_boundSequence == Expression.EMPTY)
            return m_isSome ? FNFalse.FALSE : FNTrue.TRUE;

        // simplify the test Expression
        m_satisfies = m_satisfies.simplify();

        SequenceType        outputType = m_boundSequence.getSequenceType();

        // the variable is bound to each item in turn, so the bound sequence may hold any number of
        // items of the declared type
        if (m_explicitType != null && outputType.matches(
            new SequenceType(m_explicitType, SequenceType.ZERO_OR_MORE)) == false)
            logStaticError(StaticException.quantifiedTypeMismatch(
                m_explicitType.toString(), outputType.toString(),
                m_boundSequence.getLexicalValue().toString(),
                getLexicalValue().toString()));

        // A static condition does not depend on the bound items, so its effective boolean value
        // replaces the whole expression, unless the bound sequence may be empty.
        if (m_satisfies.isStatic() && !outputType.isOptional() && !outputType.isEmpty())
            return m_satisfies.effectiveBooleanValue();

        return this;
    }

    /**
     * Translate this expression for execution by the query engine.
     * @param   executionPlan       Information about the execution plan.
     * @param   contextStep         The context step.
     * @return  The step.
     * @exception TLException
     */
    public final Provider translate(
        ExecutionPlan               executionPlan,
        Provider                    contextStep

    ) throws TLException {

        assert executionPlan != null : "QuantifiedExpression::translate(): " +
            "executionPlan is null.";

        // translate the bound sequence and update the bound variable
        Provider                boundSequence
                                    = m_boundSequence.translate(
                                        executionPlan, contextStep);

        // The variable's provider has to be set before satisfies is translated, because references
        // to the variable in it read that provider.
        m_boundVariable.setProvider(boundSequence);

        // set the scope
        Provider            inside = executionPlan.newScope(boundSequence);

        // iterate over the items of the bound sequence
        CheckIteration      iteration = new CheckIteration(boundSequence);

        executionPlan.add(iteration);

        // translate the satisfies sequence
        Provider                satisfies
                                    = m_satisfies.translate(
                                        executionPlan, contextStep);

        // Type 12 is taken to be a boolean result already. Any other type is wrapped in an EBV
        // step first.
        if (satisfies.getType() != 12) {
            satisfies = new EBV(m_satisfies.getLexicalValue(), satisfies, true);
            executionPlan.add(satisfies);
        }

        // finally add the Quantifier step
        Quantifier              quantifier = new Quantifier(
                                    getLexicalValue(), m_isSome, boundSequence,
                                    satisfies);


        executionPlan.add(quantifier);
        // The iteration loops back to the quantifier, so the check is repeated for each bound
        // item. The scope is reverted only after this.
        iteration.iterateTo(quantifier);

        // unset the scope
        executionPlan.revertScope(inside);
        return quantifier;
    }

    /**
     * Returns the class identifier for this object.
     * @return  The class identifier for this object.
     */
    public final int getClassId() {
        return CLASS_ID;
    }

    /**
     * Returns the quantifier. (true is "some" false is "every")
     * @return  The quantifier.
     */
    public final boolean isSome() {
        return m_isSome;
    }

    /**
     * Sets the quantifier. (true is "some" false is "every")
     * @param   isSome          The quantifier.
     */
    public final void setQuantifier(boolean isSome) {
        m_isSome = isSome;
    }

    /**
     * Sets the explicit type if the for binding.
     * @param   explicitType    The explicit type for the for binding.
     */
    public final void setExplicitType(SequenceType explicitType) {
        assert explicitType != null : "QuantifiedExpression::setExplicitType" +
            "(): explicitType is null.";
        m_explicitType = explicitType;
    }

    /**
     * Sets the expression to test for "true".
     * @param   satisfies       The expression to test for "true".
     */
    public final void setSatisfies(Sequence satisfies) {
        assert satisfies != null : "QuantifiedExpression::setSatisfies(): " +
            "satisfies is null.";
        m_satisfies = satisfies;
    }
}
