package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.sequence.SequenceBegin;
import com.drabenix.xquery.plan.physical.sequence.SequenceEnd;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * PredicatedExpression
 */
public class PredicatedExpression extends Expression {
    public static final int CLASS_ID = Expression.getUniqueClassId();
    private Sequence m_base;
    private ArrayList m_predicates;
    private boolean m_baseOfPath;
    /** The meta information of the base that the predicates were set against. */
    private MetaReferenceSet m_predicateBase;

    /**
     * Default constructor.
     * @param   lexicalValue    The location in the XQuery document that this
     *                          node was parsed from.
     * @param   base            The sequence the predicates filter.
     * @param   predicates      The predicates applied to the base.
     * @param   baseOfPath      True if this expression is the base of a path.
     */
    public PredicatedExpression(
        CharArrayReference               lexicalValue,
        Sequence                         base,
        ArrayList                        predicates,
        boolean                          baseOfPath
    ) {
        assert lexicalValue != null :
            "PredicatedExpression(): lexicalValue is null.";
        assert base != null : "PredicatedExpression(): base is null.";
        assert predicates != null :
            "PredicatedExpression(): predicates is null.";

        m_base = base;
        m_predicates = predicates;
        m_baseOfPath = baseOfPath;
        setLexicalValue(lexicalValue);
    }

    /**
     * Private copy constructor.
     * @param   predicatedExpression    The expression to copy.
     */
    private PredicatedExpression(PredicatedExpression predicatedExpression) {
        super(predicatedExpression);
        // The base and each predicate are deep-copied, so the copy never shares mutable expression
        // nodes with the original.
        m_base = predicatedExpression.m_base.copy();
        m_predicateBase = predicatedExpression.m_predicateBase;
        m_baseOfPath = predicatedExpression.m_baseOfPath;

        int                 size = predicatedExpression.m_predicates.size();

        m_predicates = new ArrayList(size);

        for (int i = 0; i < size; i++)
            m_predicates.add(
                ((Sequence)predicatedExpression.m_predicates.get(i)).copy());
    }

    /**
     * Is this sequence a certain type.
     * @param   property            The property to test.
     * @return  true if the component can produce a property.
     */
    public boolean is(int property) {
        boolean         is;

        switch(property) {
        // Test 5 is answered by the base alone, since the predicates only filter what the base
        // produces.
        case SequenceProperties.IS_QUERIABLE_BASED:
            is = m_base.is(property);
            break;
        default:
            is = super.is(property);
        }

        return is;
    }

    /**
     * Outputs the expression in portable XQuery.
     * @param   out             The output stream.
     * @exception IOException   Any exception thrown during rewrite()
     */
    public final void rewrite(Writer out) throws IOException {
        out.write('(');
        m_base.rewrite(out);

        // Each predicate is written as "[ p ]" after the base, and the whole is wrapped in
        // parentheses. For example, base a with predicates 1 and 2 gives "(a[ 1 ][ 2 ])".
        Iterator        it = m_predicates.iterator();

        while (it.hasNext()) {
            out.write('[');
            out.write(' ');
            ((Sequence)it.next()).rewrite(out);
            out.write(' ');
            out.write(']');
        }

        out.write(')');
    }

    /**
     * Sets this expression to unordered.
     * @param   isUnordered     True if the expression is unordered.
     */
    public void setIsUnordered(boolean isUnordered) {
        super.setIsUnordered(isUnordered);

        if (m_base != null)
            m_base.setIsUnordered(isUnordered);

        if (m_predicates != null) {
            Iterator    it = m_predicates.iterator();

            while (it.hasNext())
                ((Sequence)it.next()).setIsUnordered(isUnordered);
        }
    }

    /**
     * Returns the class identifier for this object.
     * @return  The class identifier for this object.
     */
    public int getClassId() {
        return CLASS_ID;
    }

    /**
     * Is this a static expression?
     * @return  False.
     */
    public boolean isStatic() {
        return false;
    }

    /**
     * Sets the meta references on the base, then on each predicate using the
     * meta information of the base.
     * @param   baseReferences      Current meta references.
     * @param   invalidate          Passed on to the base sequence.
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

        m_base.setBase(baseReferences, invalidate, definition, stack);
        setPredicatesBase(stack);

        // tell(0) on the base runs only after every predicate has been set up.
        m_base.tell(SequenceProperties.IS_RESTRICTED);
    }

    /**
     * Sets the predicates up against the base's meta information rather than the caller's, since
     * they are evaluated with each base item as the context. invalidate is forced to true for
     * them.
     * @param   stack               The stack used to prune meta references.
     * @exception TLException           Any exception thrown during setBase()
     */
    private void setPredicatesBase(Stack stack) throws TLException {
        MetaReferenceSet    metaInfo = m_predicateBase = m_base.getMetaInfo();
        SchemaDefinition    definition2 = metaInfo != null ?
                                metaInfo.getSchemaDefinition() : null;

        Iterator            it = m_predicates.iterator();

        while (it.hasNext())
            ((Sequence)it.next()).setBase(metaInfo, true, definition2, stack);
    }

    /**
     * Returns the meta information for the base of this expression.
     * @return  The meta information for the base of this expression.
     */
    public MetaReferenceSet getMetaInfo() {
        return m_base.getMetaInfo();
    }

    /**
     * Simplifies this expression.
     * @return  This expression.
     * @exception TLException           Any exception thrown during simplify()
     */
    public Sequence simplify() throws TLException {
        int             predicateCount = m_predicates.size();
        boolean         isStatic = true;
        boolean         noPositionTest = true;
        boolean         positionTest = false;
        boolean         EFBisTrue = true;
        // should occurrence always be sequenceCount?
        int             occurrence = SequenceType.ZERO_OR_MORE;
        Sequence        ret = this;

        /* simplify the base sequence */
        m_base = m_base.simplify();

        // An empty base cannot be filtered into anything else, so the empty sequence is returned
        // at once without touching the predicates.
        if (m_base == EMPTY)
            return m_base;

        StaticContext   staticContext = StaticContext.getInstance();
        // While the predicates are simplified, the context item type is the base's type. The old
        // type must be swapped back afterwards, even though no finally block guards this if a
        // predicate throws.
        SequenceType    oldContextType = staticContext.swapContextType(
                            m_base.getSequenceType());

        /* simplify all the predicates */
        for (int i = 0; i < predicateCount; i++) {
            Sequence        predicate = ((Sequence)m_predicates.get(i)).
                                simplify();
            Sequence        simplified = PathExpression.
                                positionTest(m_metaReferenceSet, predicate);

            m_predicates.set(i, simplified);

            // positionTest() returns a different object when it rewrote the predicate, and that
            // marks the predicate as positional.
            positionTest = positionTest || predicate != simplified;

            // Only a leading run of static, non-numeric predicates is examined. After the first
            // dynamic or numeric one, isStatic, noPositionTest and EFBisTrue are frozen.
            if (isStatic && noPositionTest) {
                isStatic = simplified.isStatic();

                if (isStatic) {
                    noPositionTest = !simplified.getSequenceType().
                        matchesItemType(BaseAtomicType.FS_NUMERIC);
                    EFBisTrue =
                        simplified.effectiveBooleanValue() == FNTrue.TRUE;
                }
            }
        }

        /* reset the context */
        staticContext.swapContextType(oldContextType);

        // If every predicate is static, none is numeric, and the last one checked is false,
        // nothing can pass, so the result is empty. Otherwise a positional filter changes the
        // occurrence to -3.
        if (isStatic && noPositionTest) {
            if (!EFBisTrue)
                ret = EMPTY;
        } else if (positionTest)
            occurrence = SequenceType.ZERO_OR_ONE;

        setSequenceType(new SequenceType(m_base.getSequenceType(), occurrence));
        return ret;
    }

    /**
     * Translate this expression for execution of the query engine.
     * @param   executionPlan       Information about the execution plan.
     * @param   contextStep         The context step.
     * @return  The step.
     * @exception TLException
     */
    public final Provider translate(
        ExecutionPlan               executionPlan,
        Provider                    contextStep

    ) throws TLException {

        PlanStep        previous = executionPlan.tail();

        return filter(executionPlan, previous, m_base.translate(executionPlan, contextStep));
    }

    /**
     * Restricts the translated base with the predicates.
     * @param   executionPlan       Information about the execution plan.
     * @param   previous            The step after which the base was translated.
     * @param   base                The provider of the base.
     * @return  The step.
     * @exception TLException
     */
    final Provider filter(
        ExecutionPlan               executionPlan,
        PlanStep                    previous,
        Provider                    base
    ) throws TLException {

        // A singleton base is wrapped between SequenceBegin and SequenceEnd, all given the base's
        // scope, so the predicates can restrict over a sequence. The begin step goes before the
        // base's first step, not before the base, so the steps of its arguments run within the
        // sequence. The end step then becomes the base.
        if (base.isSingleton()) {
            SequenceBegin       beginStep
                    = new SequenceBegin(
                        m_base.getLexicalValue(), m_base.getSequenceType());
            SequenceEnd         end = beginStep.getEnd();
            PhysicalStep        next = beginStep.add(base);

            executionPlan.insertBefore(beginStep, previous.next());
            beginStep.setScope(base.getScope());
            end.setScope(base.getScope());
            next.setScope(base.getScope());
            executionPlan.add(next);
            executionPlan.add(end);

            base = end;
        }

        int             predicateCount = m_predicates.size();

        for (int i = 0; i < predicateCount; i++) {
            Sequence        predicate = (Sequence)m_predicates.get(i);

            /*
             * a positional predicate gets a counter, after the restrictions
             * of the predicates before it
             */
            if (predicate.containsPositionTest())
                executionPlan.add(new ConcreteCounter(base));

            /* explicity reset the or group for this restriction */
            executionPlan.resetOrGroup();

            // Each predicate gets its own restriction on the same base, with a fresh or-group.
            // Every one after the first is marked as augmenting.
            Restrict        restrict = (Restrict)executionPlan.addRestriction(
                                base, true, predicate.getLexicalValue());

            executionPlan.increaseScope();

            if (i > 0)
                restrict.markAsAugmentingPredicate();

            restrict.markAsExpressionFilter();

            predicate.restrict(executionPlan, base, true);

            executionPlan.decreaseScope();
        }

        // Path predication is ended here only when this expression is not the base of a path, so a
        // path can still add steps to it.
        if (!m_baseOfPath)
            base.endPathPredication();

        return base;
    }

    /**
     * Copies this expression.
     * @return  A copy of this expression.
     */
    public Sequence copy() {
        return new PredicatedExpression(this);
    }

    public Sequence inline() throws TLException {
        m_base = m_base.inline();

        for (int i = 0; i < m_predicates.size(); i++)
            m_predicates.set(i, ((Sequence)m_predicates.get(i)).inline());

        // A base whose meta information changed since setBase(), as a parameter's inlined argument
        // or a global that the query body set again, has the predicates set again against it.
        if (m_base.getMetaInfo() != m_predicateBase)
            setPredicatesBase(new Stack());

        m_base.tell(SequenceProperties.IS_RESTRICTED);
        return this;
    }

    public void callFnData() throws TLException {
        super.callFnData();
        m_base.callFnData();
    }

}
