/*
 * Describes one restriction that can be pushed into a physical Pushable step, in one of four
 * shapes: an existence test, a comparison with a constant, a comparison with an external bound
 * variable, or a comparison between two providers. Each public constructor fixes the shape and
 * stores its operands in m_steps at the positions the build methods rely on: provider first, then
 * the second operand, then the Compare. optimize builds the matching Pushable through
 * buildPushdownStep, puts it in place of the logical Restrict in the plan and returns null. Once
 * invalidated, it leaves the plan alone and returns the step it was given.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Bind;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.pushdown.Pushable;
import com.drabenix.xquery.plan.physical.pushdown.RestrictBinary;
import com.drabenix.xquery.plan.physical.pushdown.RestrictExists;
import com.drabenix.xquery.plan.physical.pushdown.RestrictSimple;

public class PushdownRestriction extends Optimization {

    //=================================================================
    //
    // Constants
    //
    //=================================================================

    public static final int EXISTENTIAL                         = 1,
                            SIMPLE_RESTRICTION                  = 2,
                            SIMPLE_RESTRICTION_EXTERNAL         = 3,
                            BINARY_RESTRICTION                  = 4;


    //=================================================================
    //
    // Constructors
    //
    //=================================================================

    private PushdownRestriction(int type, Restrict restrict,
                                        boolean reversed,
                                        PhysicalStep[] steps,
                                        Refinable context) {
        // Fields are set only in this private constructor. The asserts require a restriction, a
        // context and a non-negative or-group, and they are checked only when assertions are
        // enabled.
        assert(restrict != null)
            : "PushdownRestriction(): restrict is null.";

        assert(context != null)
            : "PushdownRestriction(): context is null.";

        assert(restrict.getOrGroup() >= 0)
            : "PushdownRestriction(): or-group is negative.";

        m_type      = type;
        m_restrict  = restrict;
        m_steps     = steps;
        m_isFlipped = reversed;
        m_context   = context;
    }


    public PushdownRestriction(Restrict restrict, Refinable context,
        Provider provider, Exists exists) {
        // Existence tests are never flipped; m_steps holds the provider at 0 and the Exists at 1,
        // with no Compare.
        this(EXISTENTIAL, restrict, false,
                new PhysicalStep[]{provider, exists}, context);

        assert (provider != null) : "PushdownRestriction(): sequence is null.";
        assert (exists != null) : "PushdownRestriction(): exists is null.";
    }


    public PushdownRestriction(Restrict restrict, Refinable context,
        Provider provider, Constant constant, Compare compare,
        boolean reversed) {
        // The constant sits at m_steps[1], and reversed selects the Compare's reverse operator
        // when the step is built.
        this(SIMPLE_RESTRICTION, restrict, reversed,
                new PhysicalStep[]{provider, constant, compare}, context);

        assert (provider != null) : "PushdownRestriction(): sequence is null.";
        assert (constant != null) : "PushdownRestriction(): constant is null.";
        assert (compare != null)
            : "PushdownRestriction(): comparison is null.";
    }

    public PushdownRestriction(
        Restrict            restrict,
        Refinable           context,
        Provider            provider,
        Bind                external,
        Compare             compare,
        boolean             reversed) {
        // Same layout as the constant form, but m_steps[1] is a Bind, and the built RestrictSimple
        // receives that Bind instead of a converted value.
        this(SIMPLE_RESTRICTION_EXTERNAL,
                restrict, reversed,
                new PhysicalStep[]{provider, external, compare}, context);

        assert (provider != null)
            : "PushdownRestriction(): sequence is null.";
        assert (external != null)
            : "PushdownRestriction(): constant is null.";
        assert (compare != null)
            : "PushdownRestriction(): comparison is null.";
    }

    public PushdownRestriction(Restrict restrict, Refinable context,
        Provider providerOne, Provider providerTwo, Compare compare) {
        // This overload is always unflipped; the next one takes the flag explicitly and is
        // otherwise identical.
        this(BINARY_RESTRICTION,
                restrict, false,
                new PhysicalStep[]{providerOne, providerTwo, compare},
                context);

        assert(providerOne != null)
            : "PushdownRestriction(): sequenceLeft is null.";
        assert(providerTwo != null)
            : "PushdownRestriction(): sequenceRight is null.";
        assert(compare != null)
            : "PushdownRestriction(): comparison is null.";
    }


    public PushdownRestriction(Restrict restrict, Refinable context,
                                        Provider providerOne,
                                        Provider providerTwo,
                                        Compare compare,
                                        boolean reversed) {
        this(BINARY_RESTRICTION,
                restrict, reversed,
                new PhysicalStep[]{providerOne, providerTwo, compare},
                context);

        assert(providerOne != null)
            : "PushdownRestriction(): sequenceLeft is null.";
        assert(providerTwo != null)
            : "PushdownRestriction(): sequenceRight is null.";
        assert(compare != null)
            : "PushdownRestriction(): comparison is null.";
    }


    //=================================================================
    //
    // Operations
    //
    //=================================================================

    public boolean isProhibitive() {
        // Prohibitive until invalidated; the invalidation flag is inherited from Optimization.
        return !m_isInvalidated;
    }


    public LogicalStep optimize(
        ExecutionPlan   executionPlan,
        LogicalStep     lastLogicalStep) {

        assert(executionPlan != null)
            : new StringBuffer()
            .append("PushdownRestriction::optimize(): executionPlan is null.")
            .toString();

        // Steps in order: build the Pushable, attach the Restrict to it, extract the Restrict's
        // context with a CONCRETE_COUNTER disposition, replace every occurrence of the Restrict
        // with the new step, and insert the step again after the extracted context when there is
        // one. A successful push returns null instead of a logical step.
        if(!m_isInvalidated) {
            Restrict restrict    = getRestriction();
            Pushable physStep    = buildPushdownStep();
            physStep.setRestrict(restrict);
            PlanStep context     = restrict.extract(false, Disposition.CONCRETE_COUNTER);
            executionPlan.replaceAll(restrict, physStep);

            if(context != null) {
                executionPlan.insertAfter(context, physStep);
            }

            return null;
        }

        // An invalidated restriction changes nothing and hands back lastLogicalStep unchanged.
        return lastLogicalStep;
    }


    public void record(
        OptimizationRecord  record,
        boolean             wasBlocked)
            throws TLException {

        // Reported only when pushdown optimizations are of interest; a blocked push is logged with
        // an extra null argument, a successful one without it.
        if(record.isOfInterest(OptimizationRecord.PUSHDOWN_OPTIMIZATION)) {
            if(wasBlocked) {
                record.onBlockedOptimization(
                    "pushdown-restriction",
                    m_restrict.getLexical(), OptimizationRecord.PUSHDOWN_OPTIMIZATION,
                    m_restrict, null)
                ;
            } else {
                record.onOptimization(
                    "pushdown-restriction",
                    m_restrict.getLexical(),
                    OptimizationRecord.PUSHDOWN_OPTIMIZATION,
                    m_restrict);
            }
        }
    }


    public final Refinable getContext() {
        return m_context;
    }


    public final int getRestrictionType() {
        return m_type;
    }


    /**
     * Both or-group getters read the Restrict on each call instead of copying the values at
     * construction.
     */
    public final int getOrGroup() {
        return m_restrict.getOrGroup();
    }


    public final int getGlobalOrGroup() {
        return m_restrict.getGlobalOrGroup();
    }


    public final Restrict getRestriction() {
        return m_restrict;
    }


    public final Pushable buildPushdownStep() {
        // Dispatches on the type fixed by the constructor; any other value throws
        // UnsupportedOperationException.
        switch(m_type) {
            case EXISTENTIAL :
                return buildExistenceRestriction();
            case SIMPLE_RESTRICTION :
                return buildSimpleRestriction();
            case SIMPLE_RESTRICTION_EXTERNAL :
                return buildSimpleRestrictionExternal();
            case BINARY_RESTRICTION :
                return buildBinaryRestriction();
        }

        throw new UnsupportedOperationException();
    }

    protected final boolean isFlipped() {
        return m_isFlipped;
    }


    protected RestrictExists buildExistenceRestriction() {

        assert(m_steps[0] instanceof Refinable)
            : new StringBuffer().append("PushdownRestriction")
                .append("::buildSimpleRestriction(): sequence is not")
                .append(" refinable.").toString();

        assert(getContext() instanceof Refinable)
            : new StringBuffer().append("PushdownRestriction")
                .append("::buildSimpleRestriction(): context is not")
                .append(" refinable.").toString();

        Refinable   context     = getContext();
        // The casts rely on the layout set by the existential constructor: provider at 0, Exists
        // at 1. The step gets the Restrict's lexical form, the context, the or-group, the
        // provider's included set and whether the Exists tests for existence.
        Refinable   provider    = (Refinable)m_steps[0];
        Exists      exists      = (Exists)m_steps[1];

        return(new RestrictExists(
                m_restrict.getLexical(),
                context,
                getOrGroup(),
                provider.getIncluded(),
                exists.isExistence()));
    }


    protected RestrictSimple buildSimpleRestriction() {
        assert(m_steps[0] instanceof Refinable)
            : new StringBuffer().append("PushdownRestriction")
                .append("::buildSimpleRestriction(): sequence is not")
                .append(" refinable.").toString();

        assert(getContext() instanceof Refinable)
            : new StringBuffer().append("PushdownRestriction")
                .append("::buildSimpleRestriction(): context is not")
                .append(" refinable.").toString();

        Refinable   context     = getContext();
        Refinable   provider    = (Refinable)m_steps[0];
        Constant    constant    = (Constant)m_steps[1];
        Compare     compare     = (Compare)m_steps[2];

        // The provider's included set is passed as a bit vector, and the Compare's reverse
        // operator replaces its own when the restriction is flipped. Unlike the external form, the
        // constant is first converted to the Compare's data type.
        return(new RestrictSimple(
                compare.getLexicalForm(),
                getOrGroup(),
                context,
                provider.getAxis(),
                provider.getIncluded().asBitVector(),
                compare.isGeneral(),
                compare.getDataType(),
                m_isFlipped
                    ? compare.getReverseOperator()
                    : compare.getOperator(),
                castToComparisonType(constant.getValue(), compare.getDataType())));
    }


    protected RestrictSimple buildSimpleRestrictionExternal() {

        assert(m_steps[0] instanceof Refinable)
            : new StringBuffer().append("PushdownRestriction")
                .append("::buildSimpleRestrictionExternal()")
                .append(": sequence is not refinable.")
                .toString();

        assert(getContext() instanceof Refinable)
            : new StringBuffer().append("PushdownRestriction")
                .append("::buildSimpleRestrictionExternal()")
                .append(": context is not refinable.")
                .toString();

        Refinable   context     = getContext();
        Refinable   provider    = (Refinable)m_steps[0];
        Bind        external    = (Bind)m_steps[1];
        Compare     compare     = (Compare)m_steps[2];

        // Identical to buildSimpleRestriction except for the last argument: the Bind is passed on
        // as it is, with no type conversion.
        return(new RestrictSimple(
                compare.getLexicalForm(),
                getOrGroup(),
                context,
                provider.getAxis(),
                provider.getIncluded().asBitVector(),
                compare.isGeneral(),
                compare.getDataType(),
                m_isFlipped
                    ? compare.getReverseOperator()
                    : compare.getOperator(),
                external));
    }


    protected Pushable buildBinaryRestriction() {

        assert(m_steps[0] instanceof Refinable)
            : new StringBuffer().append("PushdownRestriction")
            .append("::buildBinaryRestriction(): sequence is not refinable.")
            .toString();

        assert(getContext() instanceof Refinable)
            : new StringBuffer().append("PushdownRestriction")
                .append("::buildBinaryRestriction(): context is not")
                .append(" refinable.").toString();

        Refinable   context     = getContext();
        Refinable   providerOne = (Refinable)m_steps[0];
        Refinable   providerTwo = (Refinable)m_steps[1];
        Compare     compare     = (Compare)m_steps[2];

        // Both providers contribute an axis and an included bit vector, first provider before
        // second; no value argument is passed, since both sides come from providers.
        return(new RestrictBinary(
                compare.getLexicalForm(),
                getOrGroup(),
                context,
                providerOne.getAxis(),
                providerOne.getIncluded().asBitVector(),
                providerTwo.getAxis(),
                providerTwo.getIncluded().asBitVector(),
                compare.isGeneral(),
                compare.getDataType(),
                m_isFlipped
                    ? compare.getReverseOperator()
                    : compare.getOperator()));
    }


    /**
     * Converts the value to the comparison type unless it already is of
     * that type or a subtype of it.
     */
    private final TypedValue castToComparisonType(
        TypedValue  value,
        int         type) {

        // A value whose type equals the comparison type, or is a subclass of it according to
        // AnalysisTools, is returned as it is; any other value is converted through
        // TypedValueFactory.
        int valueType = value.getTypeId();
        if((valueType == type) || AnalysisTools.subClassOf(valueType, type)) {
            return value;
        }

        return TypedValueFactory.typedValueFor(type, value);
    }


    //=================================================================
    //
    // Data Members
    //
    //=================================================================

    private final int       m_type;
    private final Restrict  m_restrict;
    /**
     * Operands in the fixed order set by the constructors; the field is protected, so subclasses
     * read the same layout.
     */
    protected final PhysicalStep
                            m_steps[];
    /**
     * Chooses between the Compare's operator and its reverse in each of the three comparing build
     * methods.
     */
    private final boolean   m_isFlipped;
    private final Refinable m_context;
}
