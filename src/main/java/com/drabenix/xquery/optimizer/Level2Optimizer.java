/*
 * Builds level-2 optimization chains while the optimizer visits each logical step, then applies
 * them to the plan after the visit. logical() sends restrictions to optimizeRestriction and
 * orderings to optimizeOrdering, and stores each non-null chain in the shared Level2OptimizerData.
 * It also records proposition steps there and clears them again at the next indirect restriction.
 * For a restriction, the code first tries predicate scheduling. Join restrictions then go to a
 * hash join check and a join pushdown check; other restrictions go to a cache pushdown check and a
 * queriable pushdown check. A position check comes last. A per-context PushdownState is reset
 * whenever the restriction context changes. postOptimize later walks every stored chain layer by
 * layer, applies the valid layers, records each layer and then hands over to the superclass.
 */
package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.io.pushdown.BinaryFieldSet;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.join.JoinCompatible;
import com.drabenix.xquery.optimizer.pushdown.CacheRestriction;
import com.drabenix.xquery.optimizer.pushdown.HashJoinOptimization;
import com.drabenix.xquery.optimizer.pushdown.PushJoinOptimization;
import com.drabenix.xquery.optimizer.pushdown.PushdownGroup;
import com.drabenix.xquery.optimizer.pushdown.PushdownRestriction;
import com.drabenix.xquery.optimizer.pushdown.PushdownState;
import com.drabenix.xquery.optimizer.pushdown.ShallowHashJoinOptimization;
import com.drabenix.xquery.optimizer.scheduling.SchedulingOptimization;
import com.drabenix.xquery.optimizer.scheduling.SchedulingState;
import com.drabenix.xquery.optimizer.simplification.PositionCheckOptimization;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.IndirectRestrict;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Order;
import com.drabenix.xquery.plan.logical.Propositions;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Bind;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Last;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;

/**
 * This implementation of an {@link Optimizer Optimizer} uses join
 * identification, push downs, position short cuts and other
 * optimizations based on the features of a {@link
 * com.drabenix.xquery.Queriable Queriable}.
 *
 */
public class Level2Optimizer extends Level1Optimizer
{
    /**
     * This implementation stores XQuery specific data in an {@link
     * Level2OptimizerData Level2OptimizerData} object.
     *
     */
    protected OptimizerData newOptimizerData(QueryRuntime runtime,
                                             OptimizationRecord record,
                                             ExecutionPlan plan)
        throws TLException {

        // The data object is built from the runtime and the plan only; the optimization record is
        // not passed on, and every later cast to Level2OptimizerData depends on this override.
        return new Level2OptimizerData(runtime, plan);

    }

    /**
     * This implementation checks restrictions, orderings and
     * propositions for optimization opportunities.
     *
     */
    protected PlanStep logical(LogicalStep step,
                               OptimizationRecord record,
                               ExecutionPlan plan,
                               OptimizerData optimizerData)
        throws TLException {
        // The superclass visit runs first and its returned step is discarded, so whatever it does
        // to the step or the shared data happens before the level-2 checks below.
        super.logical(step, record, plan, optimizerData);

        // The step type picks one of three branches; any other type passes through untouched.
        int type = step.getStepType();
        Level2OptimizerData data = (Level2OptimizerData) optimizerData;

        // 4: restrict, 17: indirect restrict
        if (type == Logical.RESTRICT || type == Logical.INDIRECT_RESTRICT) {

            /*
             * for indirection, grab the actual restriction and then
             * apply the or group
             */
            if (type == Logical.INDIRECT_RESTRICT) {
                
                // The propositions saved when a PROPOSITIONS step was seen are dropped at each
                // indirect restriction, so they apply only from that step up to the next indirect
                // restriction.
                data.setAllOrNothing(null);
                
                // The or group is copied onto the wrapped restriction only when the data reports
                // that complex logic was pushed; otherwise the indirection leaves the restriction
                // as it is.
                if (data.pushedComplexLogic()) {
                    
                    IndirectRestrict step1 = (IndirectRestrict) step;
                    Restrict step2 = step1.getRestrict();
                    
                    // The or group number is added to the wrapped restriction, so later checks
                    // that read getOrGroup on it see the disjunction it belongs to.
                    step2.addOrGroup(step1.getOrGroup());
                    
                }
                
            }
            
            else {

                // Plain restrictions are optimized at once unless an or is pending; when complex
                // logic was pushed, the or does not block them.
                Restrict restrict = (Restrict) step;

                /*
                 * disjoint restrictions aren't optimized until we hit the
                 * indirect restrict
                 */
                if (!data.containsOr() || data.pushedComplexLogic()) {

                    // A fresh profile is computed for every eligible restriction, and a null chain
                    // is passed, so each restriction starts its own optimization chain.
                    RestrictionProfile profile = new RestrictionProfile(restrict);
                    Optimization optimization = optimizeRestriction(restrict,
                                                                    profile,
                                                                    plan,
                                                                    optimizerData,
                                                                    null);
                    // A null result means no check produced an optimization; only non-null chains
                    // are stored for postOptimize to apply.
                    if (optimization != null) {
                        data.add(optimization);
                    }

                }

            }

        }
        
        // 9: order
        else if (type == Logical.ORDER) {

            Order order = (Order) step;
            // In this class optimizeOrdering returns the null chain it is given, so nothing is
            // stored for orderings unless a subclass overrides the hook.
            Optimization optimization = optimizeOrdering(order, plan, optimizerData, null);
            
            if (optimization != null) {
                data.add(optimization);
            }

        }

        // 16: propositions
        else if (type == Logical.PROPOSITIONS) {
            
            Propositions propositions = (Propositions) step;
            // The propositions are kept in the shared data until the next indirect restriction
            // clears them.
            data.setAllOrNothing(propositions);
            
        }
        
        // The logical step is always returned unchanged; plan changes are made only later, in
        // postOptimize.
        return step;
    }

    /**
     * After translation, replace or apply any translations to the
     * plan.
     *
     */
    protected ExecutionPlan postOptimize(QueryRuntime runtime,
                                         OptimizationRecord record,
                                         ExecutionPlan oldPlan,
                                         OptimizerData optimizerData)
        throws TLException {
        // The assertion only runs with assertions enabled; without it, a wrong data type fails at
        // the cast on the next line with a ClassCastException.
        assert optimizerData instanceof Level2OptimizerData :
            "Level2Optimizer::postOptimize(): optimizerData is not valid.";

        Level2OptimizerData data = (Level2OptimizerData) optimizerData;
        LogicalStep planStep = null;
        // Each call hands out the head of the next stored chain, and the outer loop ends when no
        // chain is left.
        Optimization optimization = data.nextOptimization();

        while (optimization != null) {

            // Only layers still marked valid change the plan; a layer can be invalidated after it
            // is built, for example the hash join invalidation in checkPushdownJoinCandidacy.
            if (optimization.isValid()) {

                // The step returned by one layer is passed to the next layer of the same chain, so
                // the layers of a chain build on each other's result; the first layer of a chain
                // gets null.
                planStep = optimization.optimize(oldPlan, planStep);
                // A layer that was applied is recorded with false as the second argument.
                optimization.record(record, false);

            }
            
            else {
                // An invalid layer is recorded with true and leaves both the plan and planStep as
                // they were.
                optimization.record(record, true);
            }

            // The walk moves to the next layer of the current chain until nextLayered returns
            // null.
            optimization = optimization.nextLayered();

            if (optimization == null) {
                // When a chain is used up, the next stored chain is fetched and planStep is
                // cleared, so no step produced by one chain reaches the first layer of another.
                optimization = data.nextOptimization();
                planStep = null;
            }

        }

        // The superclass post-optimization runs only after every level-2 chain has been applied or
        // recorded.
        return super.postOptimize(runtime, record, oldPlan, optimizerData);

    }

    /**
     * Hook for optimizing an ordering.  This implementation applies
     * no optimization and returns the given chain unchanged.
     *
     */
    protected Optimization optimizeOrdering(Order order,
                                            ExecutionPlan plan,
                                            OptimizerData optimizerData,
                                            Optimization optimization) {

        // This default does nothing: the incoming chain, which is null when logical() calls it, is
        // returned unchanged.
        return optimization;
    }
    
    /**
     * Every restriction that has a proper context is tied to the origin of its context step in the
     * scheduling state. When the profile reports improper scheduling, a SchedulingOptimization is
     * built, registered with the state and layered over the chain. When scheduling is proper but
     * the restriction belongs to an or group and the state already holds scheduling optimizations,
     * the state is told to imply pre-calculations. A null proper context returns the chain
     * unchanged.
     */
    private static Optimization checkPredicateSchedule(SchedulingState     state,
                                                       Restrict            restrict,
                                                       RestrictionProfile  profile,
                                                       Optimization        optimization) {

        // The state must not be null; with assertions disabled, a null state fails on the
        // associate call whenever a proper context exists.
        assert (state != null) : "Level2Optimizer::checkPredicateSchedule(): schedulingState is null.";

        // Without a proper context there is nothing to schedule against, so the whole body is
        // skipped.
        Provider context = profile.getProperContext();
        
        if (context != null) {
             
            // The origin is the actual step behind the restriction's context step, not the proper
            // context from the profile.
            PlanStep origin = restrict.getContextStep().getActual();
            
            // The association is made before the scheduling test, so it happens for every
            // restriction with a proper context, whether or not it is rescheduled.
            state.associate(origin, restrict);
            
            if (profile.isImproperlyScheduled()) {
                                    
                SchedulingOptimization schedule = new SchedulingOptimization(state,
                                                                             context,
                                                                             restrict,
                                                                             origin);
                
                // A context whose disposition is an external constant has its scheduled value
                // worked out in advance through preCalculate.
                if (context.getDisposition() == Disposition.EXTERNAL_CONSTANT) {
                    schedule.preCalculate();
                }
                
                // The schedule is registered with the state before layering, so a later
                // restriction in an or group can find it through containsSchedulingOptimizations.
                state.add(schedule);
                
                // New layers are always placed over the existing chain; with no chain yet, the new
                // optimization becomes the chain by itself.
                optimization = (optimization != null)
                     ? schedule.layerOver(optimization)
                     : schedule;
    
            }
            
            else if (restrict.getOrGroup() > 0 && state.containsSchedulingOptimizations()) {
                // A properly scheduled restriction inside an or group (or group above zero) makes
                // the existing schedules pre-calculate too.
                state.implyPreCalculations();
            }
     
        }
        
        return optimization;
         
    }

    /**
     * This method attempts to identify restrictions which could be
     * pushed down the plan from project, all or cache and bound
     * against the operand(s) of the restriction.
     *
     * If the context where the restriction takes place is not
     * refinable, they cannot be pushed.  If the sequences are not in
     * the same queriable, they cannot be pushed.
     *
     * @param data the current optimizer state
     * @param push the push down state for all nodes
     * @param restrict a path predicate to consider
     * @param profile a profile of restrict
     * @param optimization the chain of current optimizations
     * @returns the {@link PushdownRestriction PushdownRestriction} to
     * optimize the parameter <code>restrict</code>
     */

    private static final Optimization checkPushdownCandidacy(Level2OptimizerData    data,
                                                             PushdownState          push,
                                                             Restrict               restrict,
                                                             RestrictionProfile     profile,
                                                             Optimization           optimization) {

        // Both assertions state preconditions; without them a null restrict fails at the next line
        // with a NullPointerException.
        assert (push != null) : "Level2Optimizer::checkPushdownCandidacy(): pushdownState is null.";
        assert (restrict != null) : "Level2Optimizer::checkPushdownCandidacy(): restriction is null.";

        // An or group of zero means the restriction is not part of a disjunction.
        int orGroup = restrict.getOrGroup();
        // The proper context must be a refinable provider for any pushdown, as the test below
        // requires.
        Provider context = profile.getProperContext();
        
        // Pushdown is tried only if the stage-2 push so far was complete, or the restriction is
        // outside any or group and has no position test; the restriction must also be primary, its
        // context non-null and refinable, and position not prohibitive.
        if (   (push.wasPushDownComplete(2) || ((orGroup == 0) && !profile.containsPositionTest()))
            && restrict.isPrimary()
            && context != null
            && context.isRefinable()
            && !push.isPositionProhibitive()) {

            // The profile is a character sequence with one disposition code per step; its last
            // character names the operation, and the branches below match whole profiles such as
            // CsCs?.
            CharArrayReference profileChar = profile.getProfile();
            QName logicalFeature = null;
            QName featureNameToCheck = null;
            // Minus one marks a queriable index that has not been found; only queriableNumber1
            // decides the final feature check.
            int queriableNumber1 = -1;
            int queriableNumber2 = -1;

            // These stay null unless a branch matches, and a null feature name stops the candidate
            // at the final check.
            PushdownRestriction pushdownRestriction = null;
            Object siteSpecifiedInfo = null;

            // The profile must be non-empty, since its last character is read unconditionally.
            char endChar = profileChar.charAt(profileChar.length() - 1);

            // Profiles ending in the compare code are matched against binary, constant and
            // bind-variable forms; other endings are tried as exists or empty forms.
            if (endChar == Disposition.COMPARE) {

                // The binary form is taken only when the profile says this is not a join
                // restriction, and both sequences must come from the same queriable.
                if (!profile.isJoinRestriction() && profileChar.equals("CsCs?")) {
                    
                    // The boolean argument of extract selects between the two matches of a
                    // disposition; seq1 and seq2 are the two sequences of the comparison.
                    Provider seq1 = (Provider) restrict.extract(true, Disposition.SEQUENCE);
                    Provider seq2 = (Provider) restrict.extract(false, Disposition.SEQUENCE);
                    Compare  comp = (Compare) restrict.extract(true, Disposition.COMPARE);

                    assert (seq1 != null) :
                        "Level2Optimizer::checkPushdownCandidacy(): sequenceLeft is null.";
                    assert (seq2 != null) :
                        "Level2Optimizer::checkPushdownCandidacy(): sequenceRight is null.";
                    assert (comp != null) :
                        "Level2Optimizer::checkPushdownCandidacy(): compare is null.";

                    // The indexes identify the queriables in StaticContext, and a negative index
                    // means no queriable.
                    queriableNumber1 = seq1.getQueriableIndex();
                    queriableNumber2 = seq2.getQueriableIndex();

                    // If the two sequences come from different queriables, no feature is set and
                    // the check at the end leaves the chain unchanged.
                    if (queriableNumber1 == queriableNumber2) {
                        logicalFeature = XQueryFeatures.BINARY_RESTRICTION;
                        featureNameToCheck = comp.getFeature();
                        // The context is cast to Refinable here; the entry test has already
                        // confirmed isRefinable.
                        pushdownRestriction = new PushdownRestriction(restrict, (Refinable) context, seq1, seq2, comp);
                     
                        assert (seq1.isRefinable()) :
                            "Level2Optimizer::checkPushdownCandidacy(): left sequence is not refinable.";
                        assert (seq2.isRefinable()) :
                            "Level2Optimizer::checkPushdownCandidacy(): right sequence is not refinable.";
                        // The site-specific info handed to isFeatureSupported is the pair of
                        // included-field bit vectors of the two sequences, in left-then-right
                        // order.
                        siteSpecifiedInfo = new BinaryFieldSet(((Refinable)seq1).getIncluded().asBitVector(),
                                                               ((Refinable)seq2).getIncluded().asBitVector());
                    }

     
                }
                else if (profileChar.equals("Csc?")
                         || profileChar.equals("cCs?")
                         || profileChar.equals("sc?")
                         || profileChar.equals("cs?")) {

                    // get the sequence and constant

                    Provider seq1 = (Provider) restrict.extract(false, Disposition.SEQUENCE);
                    // A refinable constant provider is an Indirect wrapper, so the Constant is
                    // taken from its provider; any other constant provider is cast directly.
                    Provider c    = (Provider) restrict.extract(true, Disposition.CONSTANT);
                    // The constant is unwrapped here so that PushdownRestriction always receives a
                    // Constant, whether or not it came wrapped.
                    Constant constant = (c.isRefinable())
                        ? (Constant) ((Indirect) c).getProvider()
                        : (Constant) c;
                    // The compare supplies both the physical feature name and, for inverted forms,
                    // the reversibility test.
                    Compare  comp = (Compare) restrict.extract(true, Disposition.COMPARE);
     
                    assert (seq1 != null) :
                        "Level2Optimizer::accumulateCandidateRestriction(): sequence is null.";
                    assert (constant != null) :
                        "Level2Optimizer::accumulateCandidateRestriction(): constant is null.";
                    assert (comp != null) :
                        "Level2Optimizer::accumulateCandidateRestriction(): compare is null.";

                    // The invert flag is set when the profile places the constant before the
                    // sequence, as in cs? or cCs?; in such an inverted form the compare must be
                    // reversible, otherwise nothing is set and the chain stays unchanged.
                    boolean invertFlag = (   profileChar.equals("cCs?")
                                          || profileChar.equals("cs?"));
                    // For example, profile cs? with a compare that is not reversible sets no
                    // feature, so the final check is skipped.
                    if (!invertFlag || comp.isReversible()) {
                        featureNameToCheck = comp.getFeature();
                        logicalFeature = XQueryFeatures.SIMPLE_RESTRICTION;
                        queriableNumber1 = seq1.getQueriableIndex();
                        pushdownRestriction = new PushdownRestriction(restrict, (Refinable) context,
                                                                      seq1, constant, comp, invertFlag);
                        assert (seq1.isRefinable()) : 
                            "Level2Optimizer::checkPushdownCandidacy(): sequence is not refinable.";
                        // A single-sequence FieldSet from the sequence's included fields is the
                        // site info for simple restrictions.
                        siteSpecifiedInfo = new FieldSet(((Refinable)seq1).getIncluded().asBitVector());
                    }

                }
                else if (profileChar.equals("Cse?") || profileChar.equals("Cce?")) {

                    // get the sequence and the bind var

                    Provider seq1  = (Provider) restrict.extract(false, Disposition.SEQUENCE);
                    // In these forms the second operand is an external constant: an Indirect whose
                    // provider is cast to Bind when the restriction is built.
                    Indirect type = (Indirect) restrict.extract(true, Disposition.EXTERNAL_CONSTANT);
                    Compare  comp = (Compare) restrict.extract(true, Disposition.COMPARE);
     
                    assert (seq1 != null) :
                        "Level2Optimizer::accumulateCandidateRestriction(): sequence is null.";
                    assert (type != null) :
                        "Level2Optimizer::accumulateCandidateRestriction(): constant is null.";
                    assert (comp != null) :
                        "Level2Optimizer::accumulateCandidateRestriction(): compare is null.";
                    
                    // Cce? is treated as the inverted bind form and Cse? as the direct one; the
                    // same reversibility rule as for constants applies.
                    boolean invertFlag = profileChar.equals("Cce?");
                    if (!invertFlag || comp.isReversible()) {
                        featureNameToCheck = comp.getFeature();
                        logicalFeature = XQueryFeatures.SIMPLE_RESTRICTION;
                        queriableNumber1 = seq1.getQueriableIndex();
                        pushdownRestriction = new PushdownRestriction(restrict, (Refinable) context,
                                                                      seq1, (Bind) type.getProvider(), comp, invertFlag);
                        assert (seq1.isRefinable()) : 
                            "Level2Optimizer::checkPushdownCandidacy(): sequence is not refinable.";
                        // The bind form uses the same single-sequence field set as the constant
                        // form.
                        siteSpecifiedInfo = new FieldSet(((Refinable)seq1).getIncluded().asBitVector());
                    }
     
                }

            }
            else if (profileChar.equals("Cs&")) {

                // get the sequence

                Provider seq1 = (Provider) restrict.extract(true, Disposition.SEQUENCE);
                // The profile Cs& pairs a context and sequence with an existential comparator;
                // both the logical and the physical feature are EXISTS_RESTRICTION.
                Exists exists = (Exists) restrict.extract(false, Disposition.EXISTENTIAL_COMPARATOR);
                featureNameToCheck = XQueryFeatures.EXISTS_RESTRICTION;
                logicalFeature = XQueryFeatures.EXISTS_RESTRICTION;
                pushdownRestriction = new PushdownRestriction(restrict, (Refinable) context, seq1, exists);
                
                // No compare or reversibility test applies here; the sequence's queriable alone
                // decides support.
                queriableNumber1 = seq1.getQueriableIndex();

                assert (seq1.isRefinable()) :
                    "Level2Optimizer::checkPushdownCandidacy(): sequence is not refinable.";
                siteSpecifiedInfo = new FieldSet(((Refinable)seq1).getIncluded().asBitVector());

            }
            else if (profileChar.equals("Cs|")) {
     
                // get the sequence

                Provider seq1 = (Provider) restrict.extract(true, Disposition.SEQUENCE);
                // The empty comparator is also cast to Exists, and the restriction is checked
                // against the EMPTY_RESTRICTION feature.
                Exists exists = (Exists) restrict.extract(false, Disposition.EMPTY_COMPARATOR);
                featureNameToCheck = XQueryFeatures.EMPTY_RESTRICTION;
                logicalFeature = XQueryFeatures.EMPTY_RESTRICTION;
                pushdownRestriction = new PushdownRestriction(restrict, (Refinable) context, seq1, exists);
                
                queriableNumber1 = seq1.getQueriableIndex();

                assert (seq1.isRefinable()) :
                    "Level2Optimizer::checkPushdownCandidacy(): sequence is not refinable.";
                siteSpecifiedInfo = new FieldSet(((Refinable)seq1).getIncluded().asBitVector());

            }

            // All three must have been set by a matching branch; a negative index means the
            // sequence has no queriable to push into.
            if (logicalFeature != null && featureNameToCheck != null && queriableNumber1 >= 0) {
                
                StaticContext     staticContext = StaticContext.getInstance();
                // The queriable is looked up by the index of the first sequence only.
                Queriable         queriable     = staticContext.getQueriable(queriableNumber1);
                
                // The queriable decides, from the logical feature, the physical feature and the
                // field sets, whether it can evaluate the restriction itself.
                if (queriable.isFeatureSupported(logicalFeature, featureNameToCheck, siteSpecifiedInfo)) {
                    // The candidate is registered as a stage-2 pushdown before it is layered, so
                    // the pushdown state knows it even though the chain is what is returned.
                    push.addPushdownCandidate(pushdownRestriction, 2);
                    PushdownGroup group = data.getPushdownGroup();
                    // The pushdown group maps the queriable index to the plan index of the
                    // restriction's group.
                    group.map(queriableNumber1, restrict.getGroup().getPlanIndex());
                    optimization = (optimization != null)
                        ? pushdownRestriction.layerOver(optimization)
                        : pushdownRestriction;
                }
     
            }

        }
        
        return optimization;

    }

    /**
     * This method evaluates a new restrict to determine if it is
     * eligible for pushdown to cache.
     *
     * @param cache the current state for all nodes with cached
     * objects
     * @param restrict a path predicate to consider
     * @param profile a profile of restrict
     * @param optimization the chain of current optimizations
     * @returns the {@link CacheRestriction CacheRestriction} to
     * optimize the parameter <code>restrict</code>
     */

    private static final Optimization checkCachePushdownCandidacy(PushdownState          cache,
                                                            Restrict               restrict,
                                                            RestrictionProfile     profile,
                                                            Optimization           optimization) {
     
        // The or group and proper context decide eligibility below, as in the queriable pushdown
        // check.
        int          orGroup      = restrict.getOrGroup();
        Provider     context      = profile.getProperContext();

        // Cache pushdown needs no position test, a complete stage-1 push so far or a restriction
        // outside any or group, no position prohibition, and, for restrictions inside an or group,
        // no hash use in the state; the context must also be cached.
        if (!profile.containsPositionTest() &&
            (cache.wasPushDownComplete(1) || ((orGroup == 0) && !profile.containsPositionTest())) &&
            !cache.isPositionProhibitive() &&
            (orGroup == 0 || !cache.usesHash()) &&
            context != null && context.isCached()) {
            
            // The entry test has established that the context isCached, and the cast relies on
            // that.
            Cached             cached            = (Cached) context;

            // Let caches, cache slots that another read shares, restrictions flagged to avoid
            // pushdown and restrictions that read another slot of the same cache, such as a for
            // variable over a sibling path of a let, are skipped; the chain is then returned
            // unchanged.
            CacheRestriction   cacheRestriction = (cached.isLet() || restrict.shouldAvoidPushdown()
                                                   || (cached instanceof CacheReference
                                                       && ((CacheReference) cached).isShared())
                                                   || readsOtherSlot(restrict, context, cached))
                ? null
                : new CacheRestriction(cached, restrict);

            // When a cache restriction was built, it is layered over the chain; otherwise the
            // chain is returned as it came in.
            if (cacheRestriction != null) {
                optimization = (optimization != null)
                    ? cacheRestriction.layerOver(optimization)
                    : cacheRestriction;
            }

        }

        return optimization;

    }

    /**
     * Tells whether a restriction reads, through an indirect or a top-level cache reference, a
     * slot of the context's cache other than the context itself.
     *
     * @param restrict a path predicate to consider
     * @param context the context of the restriction
     * @param cached the context as a cached step
     * @return true if a step of the restriction reads another slot of the same cache
     */
    private static boolean readsOtherSlot(Restrict restrict, Provider context, Cached cached) {
        // A null restrict would fail in the loop header, so the assertion states the precondition.
        assert (restrict != null) : "Level2Optimizer::readsOtherSlot(): restrict is null.";
        // The walk covers the steps after the restriction whose scope is deeper than the
        // restriction's scope, that is, the steps nested inside it, and stops at the first step
        // back at or above that scope.
        for (PlanStep step = restrict.next();
             step != null && step.getScope() > restrict.getScope();
             step = step.next()) {
            // Since && binds tighter than ||, a step qualifies if it is either a cached Indirect
            // over a provider other than the context, or a non-direct CacheReference that is not
            // the context itself; either kind must also share the context's cache originator.
            if ((step instanceof Indirect && ((Indirect) step).isCached()
                 && ((Indirect) step).getProvider() != context
                 || step instanceof CacheReference && !((CacheReference) step).isDirect()
                 && step != context)
                && ((Cached) step).getOriginator() == cached.getOriginator()) {
                // One such step is enough to rule out cache pushdown for the restriction.
                return true;
            }
        }
        // False means no nested step reads another slot of this cache.
        return false;
    }

    /**
     * This method attempts to identify restrictions which would
     * benefit from a hash join.
     *
     * The restriction must not be disjoint.
     *
     * If the context where the restriction takes place is not
     * refinable, it cannot be combined with a hash.  The compared
     * sequences must come from exactly two sources, at least one of
     * them cached.
     *
     * @param optimizerData the current optimizer state
     * @param push the push down state for all nodes
     * @param restrict a path predicate to consider
     * @param profile a profile of restrict
     * @param optimization the chain of current optimizations
     * @returns the {@link HashJoinOptimization
     * HashJoinOptimization} to optimize the parameter
     * <code>restrict</code>
     */

    private final Optimization checkHashJoinCandidacy(OptimizerData           optimizerData,
                                                      PushdownState           push,
                                                      Restrict                restrict,
                                                      RestrictionProfile      profile,
                                                      Optimization            optimization) {

        // Both arguments are required; the assertions only catch a null when assertions are
        // enabled.
        assert (push != null) : "Level2Optimizer::checkHashJoinCandidacy(): pushdownState is null.";
        assert (restrict != null) : "Level2Optimizer::checkHashJoinCandidacy(): restriction is null.";

        int orGroup = restrict.getOrGroup();
        Provider context = profile.getProperContext();
        
        // Hash joins are considered only outside or groups and without position tests, for primary
        // restrictions with a refinable context and no position prohibition.
        if (   orGroup == 0
            && !profile.containsPositionTest()
            && restrict.isPrimary()
            && context != null
            && context.isRefinable()
            && !push.isPositionProhibitive()) {

            CharArrayReference profileChar = profile.getProfile();

            // The last profile character must be the compare code, and the profile must mark a
            // join.
            char endChar = profileChar.charAt(profileChar.length() - 1);

            if (endChar == Disposition.COMPARE && profile.isJoinRestriction()) {

                // The two operands are taken from the compare itself through getActual, not from
                // the profile.
                Compare compare = (Compare) restrict.extract(true, Disposition.COMPARE);
                Provider sequenceLeft = compare.getLeftHandSide().getActual();
                Provider sequenceRight = compare.getRightHandSide().getActual();

                // operator 0: equality
                if (compare.getOperator() == Operators.EQUAL) {
                    
                    assert (sequenceLeft != null) :
                        "Level2Optimizer::checkHashJoinCandidacy(): sequenceLeft is null.";
                    assert (sequenceRight != null) :
                        "Level2Optimizer::checkHashJoinCandidacy(): sequenceRight is null.";
                    assert (compare != null) :
                        "Level2Optimizer::checkHashJoinCandidacy(): compare is null.";
                    
                    // make sure this is a binary operation, and at least one is cached
                    
                    if (profile.getSources().size() == 2
                        && (sequenceRight.isCached() | sequenceLeft.isCached())) {

                        // see if the cache object being converted to
                        // a hash is dependent on the outer most
                        // source provider
                        
                        Source sourceLeft = sequenceLeft.getOrigin();
                        // Reaching here needs exactly two profile sources and at least one operand
                        // that is cached; the bitwise | in that test evaluates both isCached
                        // calls.
                        Source sourceRight = sequenceRight.getOrigin();
                        
                        // The inner source is the one whose actual step comes later: if the left
                        // source's step precedes the right one's, the right source is inner,
                        // otherwise the left one is.
                        Source sourceInnerCache =
                            ((Provider) sourceLeft).getActual().precedes(((Provider) sourceRight).getActual())
                            ? sourceRight
                            : sourceLeft;
                        
                        // The side to hash is the left operand when its source is the inner one or
                        // is MULTI_SOURCED; otherwise it is the right operand.
                        Provider toHash = (   sourceLeft == sourceInnerCache
                                           || sourceLeft == AbstractProvider.MULTI_SOURCED)
                            ? sequenceLeft
                            : sequenceRight;

                        // The other operand is the one matched against the hash.
                        Provider toMatch = (toHash == sequenceLeft) ? sequenceRight : sequenceLeft;
                        // Only a cached operand has a cache originator to build the hash in; an
                        // uncached one gives null, and no hash join is made.
                        CacheProvider innerCache = (toHash.isCached())
                                                  ? ((Cached) toHash).getOriginator()
                                                  : null;
                        
                        // The inner cache must not be a let, must not shadow, and must be the
                        // origin of the restriction's context, so the hash is built in the cache
                        // that the restriction filters.
                        if (   innerCache != null
                            && !innerCache.isLet()
                            && !innerCache.willShadow()
                            && context.getOrigin() == sourceInnerCache) {
                            // The profile is attached to the restriction first because
                            // getHashJoinOptimization reads it back through restrict.getProfile().
                            restrict.addProfile(profile);
                            // The returned hash join replaces the incoming chain rather than being
                            // layered over it; optimizeRestriction keeps the earlier chain
                            // separately for the join pushdown attempt.
                            optimization = getHashJoinOptimization(optimizerData,
                                                                   innerCache, sourceInnerCache,
                                                                   toHash, restrict, toMatch, compare);
                            // The hash join is registered as a stage-1 candidate.
                            push.addPushdownCandidate(optimization, 1);
                        }

                    }
                }
            }
        }

        return optimization;
    }

    /**
     * Create the optimization for hashing restrictions.  This can be
     * overridden to gain more control over the join tuning.
     *
     * @param optimizerData the current optimizer state
     * @param innerCache the inner cache of the join
     * @param inner the Source of the inner cache
     * @param toBeHashed The actual provider to be hashed
     * @param restrict the restriction being optimized
     * @param toMatch The actual provider to be matched
     * @param compare the compare object to be optimized
     * @return a HashJoinOptimization.
     */
    protected HashJoinOptimization getHashJoinOptimization(OptimizerData optimizerData,
                                                 CacheProvider innerCache,
                                                 Source inner,
                                                 Provider toBeHashed,
                                                 Restrict restrict,
                                                 Provider toMatch,
                                                 Compare compare) {
        HashJoinOptimization optimization = null;

        // A negative index means the inner source has no queriable; the shallow variant is then
        // skipped and the plain hash join gets a null queriable.
        int queriableNumber = inner.getQueriableIndex();
        Level2OptimizerData level2OptimizerData = (Level2OptimizerData) optimizerData;
        Queriable queriable = null;

        // The shallow variant needs the flag in the data and a queriable that supports
        // random-access cursoring; that feature name serves as both the logical and the physical
        // feature, with no site info.
        if (level2OptimizerData.isShallowHashEnabled() && queriableNumber >= 0) {

            queriable = StaticContext.getInstance().getQueriable(queriableNumber);

            if (

                queriable.isFeatureSupported(
                                             XQueryFeatures.RANDOM_ACCESS_CURSORING, 
                                             XQueryFeatures.RANDOM_ACCESS_CURSORING, 
                                             null)
                ) {
                
                optimization = new ShallowHashJoinOptimization(queriable, innerCache, toBeHashed, restrict, toMatch, compare);
                
            }
             
        }
        
        
        // If the shallow variant was disabled or unsupported, a plain HashJoinOptimization is
        // built.
        if (optimization == null) {

            if (queriableNumber >= 0) {
                // This is the same index as queriableNumber, looked up again because the shallow
                // branch may not have run.
                queriable =
                    StaticContext.getInstance().getQueriable(inner.getQueriableIndex());
            }
            
            optimization = new HashJoinOptimization(queriable,
                                                                      innerCache, toBeHashed, restrict,
                                                                      toMatch, compare);
        }
        
        // Hash sharing and registration apply only to joins whose profile holds two sequences:
        // CsCs?, Css? or sCs?.
        CharSequence charSequence = restrict.getProfile().getProfile();
        
        if (   charSequence.equals("CsCs?")
            || charSequence.equals("Css?")
            || charSequence.equals("sCs?")) {
     
            // The resource identifier is the key under which an earlier hash over the same
            // resource is looked up.
            CharArrayReference resourceIdentifier = optimization.identify();
            HashJoinOptimization previousHash =
                level2OptimizerData.identifyPriorHash(resourceIdentifier);
            
            // An existing hash is reused only when sharing is enabled, a prior hash with this
            // identifier exists, the queriable is known, and that queriable reports stable meta
            // nodes.
            if (   level2OptimizerData.isHashSharingEnabled()
                && previousHash != null
                && queriable != null
                && queriable.isFeatureSupported(
                                                XQueryFeatures.META_NODES_STABLE,
                                                XQueryFeatures.META_NODES_STABLE,
                                                null)) {
                optimization.shareWith(previousHash);
            }
            
            // Each hash of these profiles is registered, even one that shares, so later
            // restrictions can find it under the same identifier.
            level2OptimizerData.registerHash(optimization);
     
        }

        // A hash with an identifier is marked globally aware when its queriable supports the
        // collection-statistics feature with last update time as the physical feature.
        if (optimization != null && optimization.identify() != null
            && queriable != null
            && queriable.isFeatureSupported(
                                            XQueryFeatures.COLLECTION_STATISTICS,
                                            XQueryFeatures.LAST_UPDATE_TIME,
                                            null)

            ) {
            optimization.markGloballyAware();
        }

        return optimization;
    }

    /**
     * This method attempts to identify predicated joins which can be
     * pushed down the plan from project, all or cache and then bound
     * against the operand(s) of the restriction.
     *
     * If the sequences are not in queriables supporting the join
     * feature, they cannot be pushed.
     *
     * @param data the current optimizer state
     * @param push the push down state for all nodes
     * @param restrict a path predicate to consider
     * @param profile a profile of restrict
     * @param optimization the chain of current optimizations
     * @return the {@link PushJoinOptimization
     * PushJoinOptimization} to optimize the parameter <code>restrict</code>
     */

    protected static Optimization checkPushdownJoinCandidacy(Level2OptimizerData    data,
                                                             PushdownState          push,
                                                             Restrict               restrict,
                                                             RestrictionProfile     profile,
                                                             Optimization           optimization) {
        // The assertions state that the pushdown state and the restriction are required.
        assert (push != null) : 
            "Level2Optimizer::checkPushdownJoinCandidacy(): pushdownState is null.";
        assert (restrict != null) :
            "Level2Optimizer::checkPushdownJoinCandidacy(): restriction is null.";

        int orGroup = restrict.getOrGroup();
        Provider context = profile.getProperContext();
        
        // Because && binds tighter than ||, the first clause means a complete stage-2 push so far,
        // or no or group together with no position test; the context must also be refinable and
        // cached.
        if (   (push.wasPushDownComplete(2) || (orGroup == 0) && !profile.containsPositionTest())
            && restrict.isPrimary()
            && context != null
            && context.isRefinable()
            && context.isCached()
            && !push.isPositionProhibitive()
            ) {
            
            CharArrayReference profileChar = profile.getProfile();
            // Minus one marks an index not yet found; the third index belongs to the cached
            // context.
            int queriableNumber1 = -1;
            int queriableNumber2 = -1;
            int queriableNumber3 = -1;

            char endChar = profileChar.charAt(profileChar.length() - 1);

            // Only compare-terminated join profiles are handled.
            if (endChar == Disposition.COMPARE && profile.isJoinRestriction()) {

                Provider seq1 = null;
                Provider seq2 = null;
                
                // The profile chooses which dispositions to extract: two sequences (cases 0 to 2),
                // a sequence and a context (cases 3 and 4), or two contexts (case 5); any other
                // profile keeps -1 and extracts nothing.
                int where = -1;

                if (profileChar.equals("CsCs?")) {
                    where = 0;
                }
                else if (profileChar.equals("Css?")) {
                    where = 1;
                }
                else if (profileChar.equals("sCs?")) {
                    where = 2;
                }
                else if (profileChar.equals("CsC?")) {
                    where = 3;
                }
                else if (profileChar.equals("CCs?")) {
                    where = 4;
                }
                else if (profileChar.equals("CC?")) {
                    where = 5;
                }
                
                // With -1 no case matches, both sequences stay null and the test that follows
                // stops the attempt.
                switch (where) {
                    
                case 0:
                case 1:
                case 2:
                    
                    // Cases 0 to 2 extract two sequence-disposition providers, one with true and
                    // one with false.
                    seq1 = (Provider) restrict.extract(true, Disposition.SEQUENCE);
                    seq2 = (Provider) restrict.extract(false, Disposition.SEQUENCE);

                    break;
                    
                case 3:
                   
                    // For CsC? the second operand is a context step rather than a sequence.
                    seq1 = (Provider) restrict.extract(true, Disposition.SEQUENCE);
                    seq2 = (Provider) restrict.extract(false, Disposition.CONTEXT);

                    break;
                    
                case 4:

                    // For CCs? the first operand is the context.
                    seq1 = (Provider) restrict.extract(true, Disposition.CONTEXT);
                    seq2 = (Provider) restrict.extract(false, Disposition.SEQUENCE);
                    
                    break;
                    
                case 5:
                    
                    // For CC? both operands are contexts, extracted as in the two cases before.
                    seq2 = (Provider) restrict.extract(false, Disposition.CONTEXT);
                    seq1 = (Provider) restrict.extract(true, Disposition.CONTEXT);
                    
                    break;
                    
                }

                // get the two relative sequences

                if (   seq1 != null
                    && seq2 != null
                    && seq1 != seq2
                    && seq1.isRefinable()
                    && seq2.isRefinable()
                    ) {
                    
                    assert (seq1 != null) :
                        "Level2Optimizer::checkPushdownJoinCandidacy(): sequenceLeft is null.";
                    assert (seq2 != null) :
                        "Level2Optimizer::checkPushdownJoinCandidacy(): sequenceRight is null.";

                    // Both operands must reference queriables for a pushed join; a negative index
                    // on either side ends the attempt.
                    queriableNumber1 = seq1.getQueriableIndex();
                    queriableNumber2 = seq2.getQueriableIndex();

                    // now see if both sequences reference queriables
                    
                    if (queriableNumber1 >= 0 && queriableNumber2 >= 0) {
                        
                        // get the relatively uncorrelated cache to
                        // join the two correlated objects to
                        
                        
                        Cached             cachedContext = (Cached) profile.getProperContext();
                        
                        // The cached context must have a queriable of its own, because the join is
                        // checked against it.
                        if (cachedContext.getQueriableIndex() >= 0) {
                            
                            queriableNumber3 = cachedContext.getQueriableIndex();

                            Compare  comparison = (Compare) restrict.extract(true, Disposition.COMPARE);
                            StaticContext            staticContext     = StaticContext.getInstance();
                            // queriable3 belongs to the cached context; the join uses
                            // JOIN_RESTRICTION as the logical feature and the compare's feature as
                            // the physical one.
                            Queriable         queriable3    = staticContext.getQueriable(queriableNumber3);
                            QName  logicalFeature     = XQueryFeatures.JOIN_RESTRICTION;
                            QName  physicalFeature    = comparison.getFeature();
                            
                            // build the field sets of both join arguments
                            
                            int              queriableToCompare    = (queriableNumber3 == queriableNumber1) ? queriableNumber2 : queriableNumber1;
                            // The queriable to compare is the first operand's when its index
                            // differs from the context's, otherwise the second operand's; for
                            // example, with indexes 2 and 5 and a context index of 2 it is 5.
                            Queriable         queriable2    = staticContext.getQueriable(queriableToCompare);
                            
                            assert (seq1.isRefinable()) : 
                                "Level2Optimizer::checkPushdownCandidacy(): left sequence is not refinable.";
                            assert (seq2.isRefinable()) : 
                                "Level2Optimizer::checkPushdownCandidacy(): right sequence is not refinable.";
                            
                            // The field sets are always listed with seq2's fields first and then
                            // seq1's; when seq1 is in the context's queriable, queriable2 is
                            // paired with seq2 and queriable3 with seq1, and otherwise the pairing
                            // is swapped.
                            Object    siteSpecifiedInfo = 
                                (queriableNumber1 == queriableNumber3)
                                ? new BinaryFieldSet(queriable2,
                                                     ((Refinable)seq2).getIncluded().asBitVector(),
                                                     queriable3,
                                                     ((Refinable)seq1).getIncluded().asBitVector())
                                : new BinaryFieldSet(queriable3,
                                                     ((Refinable)seq2).getIncluded().asBitVector(),
                                                     queriable2,
                                                     ((Refinable)seq1).getIncluded().asBitVector());
                            
                            // check that both queriables support the join
                            
                            if (queriable3.isFeatureSupported(logicalFeature,
                                                              physicalFeature,
                                                              siteSpecifiedInfo)
                                && queriable2.isFeatureSupported(logicalFeature,
                                                                 physicalFeature,
                                                                 siteSpecifiedInfo)) {
                                
                                // The join-compatibility objects are discovered from both
                                // queriables once both accept the feature.
                                JoinCompatible     sourceJC = null;
                                JoinCompatible     joinWithJC = null;
                                
                                // A failed discovery is logged as a warning and counted as
                                // incompatible, so the join is not pushed and the chain is left
                                // alone.
                                try {
                                    sourceJC = (JoinCompatible) queriable3.discover(XQueryFeatures.JOIN_RESTRICTION);
                                    joinWithJC = (JoinCompatible) queriable2.discover(XQueryFeatures.JOIN_RESTRICTION);
                                }
                                catch (TLException e) {
                                    staticContext.getSystemLog().warn("pushdown-join-failure", e);
                                    sourceJC = null;
                                    joinWithJC = null;
                                }
                                
                                // Compatibility is asked of the context's queriable, with the
                                // other queriable's object as the argument.
                                if (sourceJC != null && sourceJC.isCompatible(joinWithJC)) {
                                    
                                    // The operand origins and the context origin decide which
                                    // operand is outer and which is inner.
                                    Source sourceSource1 = seq1.getOrigin();
                                    Source sourceSource2 = seq2.getOrigin();
                                    Source sourceSource3 = cachedContext.getOrigin();
                                    
                                    // Both operands must come from different sources; if they
                                    // share one, nothing is pushed.
                                    if (sourceSource1 != sourceSource2) {
                                        
                                        // The outer operand is the one whose source differs from
                                        // the context's: seq2 when seq1 shares the context's
                                        // source, otherwise seq1.
                                        Provider    outer = (sourceSource1 == sourceSource3) ? seq2 : seq1;
                         
                                        // The inner operand is the other one, and it must be a
                                        // CacheReference.
                                        CacheReference inner = (sourceSource1 != sourceSource3)
                                            ? (CacheReference) seq2
                                            : (CacheReference) seq1;
                                        
                                        
                                        // make sure the outer reference is consumable up to the point
                                        // where it will be executed.
                                        
                                        if (push.areJoinable(outer, inner)) {
                                            
                                            // Both queriables are mapped to the restriction's
                                            // group object, whereas the single-restriction
                                            // pushdown maps a plan index.
                                            PushdownGroup group = data.getPushdownGroup();
                                            group.map(queriableNumber1, restrict.getGroup());
                                            group.map(queriableNumber2, restrict.getGroup());
                                            
                                            // The last argument tells the join whether the outer
                                            // operand is the second operand.
                                            PushJoinOptimization candidate =
                                                new PushJoinOptimization(group,
                                                                         restrict,
                                                                         cachedContext,
                                                                         (ChildReference) outer,
                                                                         inner,
                                                                         comparison,
                                                                         outer == seq2);
                                            
                                            // The join is registered as a stage-2 candidate before
                                            // being layered over the chain.
                                            push.addPushdownCandidate((Optimization) candidate, 2);
                                            
                                            // The same layering rule applies here: the new
                                            // candidate sits over an existing chain, or stands
                                            // alone when there is none.
                                            optimization = (optimization == null)
                                                ? candidate
                                                : candidate.layerOver(optimization);                                    
                                        
                                        }
                                        else {
                                            
                                            boolean cacheAll = false;

                                            // When the operands are not joinable, a chain whose
                                            // exact class is HashJoinOptimization is invalidated;
                                            // subclasses such as ShallowHashJoinOptimization fail
                                            // the getClass test, and postOptimize records an
                                            // invalid layer without applying it.
                                            if (   optimization != null
                                                   && optimization.getClass() == HashJoinOptimization.class) {
                                                optimization.invalidate();
                                            }
                                            
                                        }
                                        
                                    }
                                    
                                }
                                
                            }
                            
                        }
                        
                        
                    }
                    
                }
                
            }
        
        }

        return optimization;
        
    }
    
    
    /**
     * Have the predicate state machine consider the restriction for
     * predicate scheduling, hash joins, cache pushdown and queriable
     * pushdown, and finally for a position check.
     *
     * @param restrict a restriction in the logical plan
     * @param profile a profile of restrict
     * @param plan the runtime plan that contains restrict
     * @param optimizerData the current state of the optimization so far
     * @param optimization the optimization layer to enhance (or null if this is the root)
     * @return a modified optimization chain
     */

    protected Optimization optimizeRestriction(Restrict restrict, RestrictionProfile  profile,
                                               ExecutionPlan plan, OptimizerData optimizerData, Optimization optimization) {
     
        // Without a proper context, the restriction's own context step is the context, and its
        // pushdown state is used.
        Provider properContext = profile.getProperContext();
        Provider actualContext = (properContext != null) ? properContext : restrict.getContextStep();
        Level2OptimizerData level2OptimizerData = (Level2OptimizerData) optimizerData;

        boolean containsOr = false;

        // The chain as it was before a given check; comparing against it shows whether that check
        // added a layer.
        Optimization firstOptimizationTried = null;
        
        // The context remembered from the previous restriction is compared with this one's context
        // step.
        Provider contextFromMachine = level2OptimizerData.getCurrentContext();
        Provider contextFromStep = restrict.getContextStep();
        SchedulingState schedulerMachine = level2OptimizerData.getSchedulingState();
        // Pushdown state is kept per context, and the calls below expect a non-null state for this
        // one.
        PushdownState pushdownState = level2OptimizerData.getPushdownState(actualContext);
        
        // if the context changed, reset the scheduling and pushdown machines
        
        containsOr = level2OptimizerData.containsOr() || restrict.isDisjoint();
        
        // A new context starts a new run of predicates, so it is stored and the machines are
        // reset.
        if (contextFromMachine != contextFromStep) {
            
            level2OptimizerData.setCurrentContext(contextFromStep);
            
            // No reset happens for the first restriction, when no context had been stored yet.
            if (contextFromMachine != null) {

                if (schedulerMachine != null) {
                    schedulerMachine.reset();
                }

                if (pushdownState != null) {
                    pushdownState.reset();
                }
                
            }
            
        }

        // first do predicate scheduling

        if (!containsOr) {
            // Predicate scheduling is skipped whenever an or is pending or the restriction is
            // disjoint.
            optimization = checkPredicateSchedule(schedulerMachine, restrict, profile, optimization);
        }

        // When the pushdown state reports a triple source for these sources and this or group,
        // only the scheduling result is returned and no pushdown or position check is tried.
        if (pushdownState.tripleSource(profile.getSources(), profile.getOrGroup())) {
            return optimization;
        }
        
        // try hash join, then pushdown

        if (profile.isJoinRestriction()) {
     
            // try hash first
     
            firstOptimizationTried = optimization;

            // Hash joins are skipped for disjunctions, and a skipped hash is then counted as not
            // pushed at stage 1.
            if (!containsOr) {
                
                optimization =
                    checkHashJoinCandidacy(optimizerData, pushdownState, restrict, profile, optimization);
                
                // Stage 1 counts as pushed only when the check returned a new, non-null chain.
                updatePushState(pushdownState, profile, 1,
                                optimization != firstOptimizationTried && optimization != null);

            }
            else {
                updatePushState(pushdownState, profile, 1, false);
            }
     
            boolean pushJoinWorked = false;

            // Join pushdown is tried only when pushdown is enabled in the data; otherwise stage 2
            // is marked not pushed.
            if (level2OptimizerData.isPushdownEnabled()) {

                // the join pushdown is layered over the chain as it was before the hash attempt
                Optimization candidateOptimization =
                    checkPushdownJoinCandidacy(level2OptimizerData, pushdownState, restrict, profile, firstOptimizationTried);

                // A successful join pushdown becomes the returned chain, and that chain holds no
                // hash join built just above, although the hash stays registered as a stage-1
                // candidate.
                if (candidateOptimization != firstOptimizationTried && candidateOptimization != null) {

                    optimization = candidateOptimization;
                    pushJoinWorked = true;
                    
                }
         
            }

            // Stage 2 is reported from the join pushdown outcome only; a hash success does not
            // count.
            updatePushState(pushdownState, profile, 2, pushJoinWorked);
        }
     
        else {
            // For non-join restrictions, the cache pushdown is tried before the queriable
            // pushdown, and each one layers over the chain it receives.
            firstOptimizationTried = optimization;
            optimization = checkCachePushdownCandidacy(pushdownState, restrict, profile, optimization);
            updatePushState(pushdownState, profile, 1,
                            optimization != firstOptimizationTried && optimization != null);
     
            if (level2OptimizerData.isPushdownEnabled()) {
                // The chain is saved again so that the stage-2 test compares only what the
                // queriable check added.
                firstOptimizationTried = optimization;
                optimization = checkPushdownCandidacy(level2OptimizerData, pushdownState, restrict, profile, optimization);
                updatePushState(pushdownState, profile, 2,
                                optimization != firstOptimizationTried && optimization != null);
            }
     
        }

        /*
         * No optimization applied to this restriction
         */

        if (optimization == null) {
            ((Level2OptimizerData) optimizerData).fail();
        }

        /*
         * Final check - look for a position test
         */
        
        if (profile.containsPositionTest()) {
            // The position check runs last, on whatever chain is left, and it can run even when
            // every other check failed.
            optimization = optimizePositionCheck(restrict, profile, optimization);
        }
        
        return optimization;
    }

    /**
     * A position shortcut is layered over the chain only when the restriction is an alone path
     * predicate whose compare has a position provider, other than Last, on one side that has not
     * already been saved as last. That compare must also be the final step of the profile. The
     * side the position came from is passed to PositionCheckOptimization; in any other case the
     * chain is returned unchanged.
     */
    private final Optimization optimizePositionCheck(Restrict restrict,
                                                     RestrictionProfile  profile,
                                                     Optimization optimization) {

        // Callers must make sure a position test is present; optimizeRestriction checks this
        // before calling.
        assert profile.containsPositionTest()
            :
            "Level2Optimizer::optimizePositionCheck(): no position test in this restriction.";
        
        // Only a path predicate that stands alone qualifies.
        if (!restrict.isPathPredicate()  || !restrict.isAlone()) {
            return optimization;
        }

        PlanStep possibleCompare = restrict.extract(false, Disposition.COMPARE);
        // extract may return a step that is not a Compare, which is treated as no compare.
        Compare compare = (possibleCompare instanceof Compare) ? (Compare) possibleCompare : null;
        
        if (compare == null) {
            return optimization;
        }
        
        Provider leftHandSide = compare.getLeftHandSide().getActual();
        Provider rightHandSide = compare.getRightHandSide().getActual();
        // If neither side qualifies, last stays null and the method returns early.
        Provider last = null;
        boolean isLeftHand = true;
        
        // '@' marks a position provider
        if (leftHandSide.getDisposition() == Disposition.POSITION && leftHandSide.getClass() != Last.class) {
            // The left side is checked first; the exact-class test excludes Last but not
            // subclasses of it.
            last = leftHandSide;
            isLeftHand = true;
        }
        
        else if (rightHandSide.getDisposition() == Disposition.POSITION && rightHandSide.getClass() != Last.class) {
            last = rightHandSide;
            isLeftHand = false;
        }
        
        // A position provider that already saves last is not optimized again.
        if (last == null || last.isLastSaved()) {
            return optimization;
        }
        
        CharSequence charSequence = profile.getProfile();
        
        
        // The step matching the last profile character must be the compare itself, so the position
        // comparison closes the predicate.
        PlanStep closeStep = restrict.extract(false, charSequence.charAt(charSequence.length() - 1));
        
        if (closeStep == compare) {
            // The flag records whether the position was on the left-hand side of the compare.
            PositionCheckOptimization positionCheckOptimization = new PositionCheckOptimization(restrict, isLeftHand);
            if (optimization != null) {
                optimization = positionCheckOptimization.layerOver(optimization);
            }
            else {
                optimization = positionCheckOptimization;
            }
        }
        
        return optimization;
        
    }

    /**
     * Only failures are reported to the state through notPushed with the stage number; a
     * successful push changes nothing here.
     */
    private static void updatePushState(PushdownState state, 
                                        RestrictionProfile profile, int stage, boolean isPushed) {

        if (!isPushed) {
            state.notPushed(profile, stage);
        }
        
    }
    
}
