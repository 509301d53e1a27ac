package com.drabenix.xquery.optimizer;

import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;

/**
 * A simple class to represent meta data for a distinct restriction
 * given a specific context.
 */

public class RestrictionProfile {

    /**
     * The underlying <code>Restrict</code> instance.
     */

    protected final Restrict m_restriction;

    /**
     * The "profile" extracted from the restriction. This profile
     * takes the form of a character array which is little different
     * from a list of primitives.
     */

    protected CharArrayReference m_profile;

    /**
     * True if the restriction is a "join restriction" meaning the
     * propositions in its predicate are sourced from one or more
     * different Queriables.
     */

    protected boolean m_isJoinRestriction;

    /**
     * True if the restriction contains a positional test such as;
     * "tns:foo[1]".
     */

    protected boolean m_containsPositionTest;

    /**
     * The meta data source for the restriction.
     */

    protected Source m_source;

    /**
     * True if the context step and the restriction source are not the
     * same.
     */

    protected boolean m_isImproperlyScheduled;

    /**
     * The actual context.
     */

    protected Provider m_actualContext;

    /**
     * Indexes of queriables in the ordered set of queiables which
     * supply scoped values to the predicate in the restriction.
     */

    private ArrayList m_sources;

    /**
     * Dispositions left out when profiling the restriction.
     */

    private final static BitVector IGNORED_DISPOSITIONS;

    static {

        // Disposition codes are kept as plain bit indexes; any disposition set here is dropped
        // from every profile, so adding one changes which Profiles strings can match.
        IGNORED_DISPOSITIONS = new BitVector();
        IGNORED_DISPOSITIONS.set(Disposition.CONCRETE_COUNTER);
        IGNORED_DISPOSITIONS.set(Disposition.VERIFY);
        IGNORED_DISPOSITIONS.set(Disposition.NOP);
        IGNORED_DISPOSITIONS.set(Disposition.CONSUME);

    } // static scope

    /**
     * Constructs a profile of the specfied restriction.
     */

    public RestrictionProfile(Restrict restriction) {
        // The restriction is required because profile() dereferences it at once; with assertions
        // disabled a null fails there instead.
        assert (restriction != null) : "RestrictionProfile(): restriction is null.";
        m_restriction = restriction;
        // Profiling runs inside the constructor, so every field except m_actualContext is settled
        // before the profile is published.
        profile();
    }

    /**
     * @see Object#toString
     */

    public String toString() {
        return new StringBuffer().
            append(m_restriction).
            append("profile: ").
            append((Object)m_profile).
            append(" | is-join = ").
            append(m_isJoinRestriction).
            append(" | improperly-scheduled = ").
            append(m_isImproperlyScheduled).
            append(" | contains-position-test = ").
            append(m_containsPositionTest).
            append(" | m_source = ").
            append(m_source).
            toString();
    }

    /**
     * Returns the profile of this restriction.
     */

    public final CharArrayReference getProfile() {
        return m_profile;
    }

    /**
     * Returns true if this restriction is a join restriction.
     * Join restrictions are shared over multiple Queriable instances.
     */

    public final boolean isJoinRestriction() {
        return m_isJoinRestriction;
    }

    /**
     * Returns true if this restriction contains a positional test.
     */

    public final boolean containsPositionTest() {
        return m_containsPositionTest;
    }

    /**
     * Returns the Source instance describing the meta data for this
     * restriction.
     */

    public final Source getSource() {
        return m_source;
    }

    /**
     * Returns true if this restriction is improperly scheduled.
     */

    public final boolean isImproperlyScheduled() {
        return m_isImproperlyScheduled;
    }

    /**
     * Returns the proper context provider for a given restriction.
     * This method will find the proper context for a given restriction
     * whether improperly or normally scheduled.
     */

    public final Provider getProperContext() {
        // The resolved context is cached, but only a non-null result sticks; a null answer is
        // recomputed on every call.
        if (m_actualContext == null) {
            if (m_isImproperlyScheduled) {
                if (m_isJoinRestriction) {

                    // An example of an improperly scheduled join restriction is the
                    // following XQuery:
                    //
                    // for $n in doc('foo')//node and $o in doc('bar')//node
                    // where $o/foo1 = $n/foo2 and $o/nodeid = $n/nodeid
                    // return $n

                    ArrayList origins = new ArrayList(6);
                    // Steps nested inside the predicate have a scope deeper than the
                    // restriction's, so the walk stops at the first step back at or above this
                    // scope.
                    int scope = m_restriction.getScope();
                    PlanStep step = m_restriction.next();

                    // Collect the origins of all the physical steps in the predicate.

                    while((step.getScope() > scope) && m_isImproperlyScheduled) {
                        if (!step.isLogical()) {
                            ((PhysicalStep)step).addOrigins(origins);
                        }
                        step = step.next();
                    }

                    // Walk back from the context step looking for a provider whose
                    // origin is one of the collected origins, passing over the steps
                    // nested deeper than the context step, such as an earlier predicate's
                    // operands. A logical step of type 5 ends the search without a context.

                    step = m_restriction.getContextStep();
                    int contextScope = step.getScope();

                    while(step != null) {
                        if (step.isLogical()) {
                            // Reaching a logical step of type 5 gives up with null and leaves
                            // nothing cached.
                            if (((LogicalStep)step).getStepType() == Logical.COMPOSE) {
                                return null;
                            }
                        }
                        else if (((PhysicalStep)step).isProvider()
                                 && (step.getScope() <= contextScope)) {
                            Provider provider = (Provider)step;

                            // If this provider contains an origin which is located within
                            // the restriction then we have an index.

                            if (origins.contains(provider.getOrigin())) {
                                m_actualContext = provider;
                                return m_actualContext;
                            }

                            // Jumping to the provider's actual step before stepping back skips
                            // whatever lies between, so each provider is checked at most once per
                            // chain.
                            step = provider.getActual();
                        }
                        step = step.previous();
                    }
                    return m_actualContext;
                }

                // For single Queriable restrictions look for a 'C' indirect
                // and then for an 'e' indirect.

                Indirect indirect = (Indirect)m_restriction.extract(true, Disposition.CONTEXT);
                // The 'C' indirect is preferred; 'e' is tried only when no 'C' indirect is found,
                // and if neither exists the context stays null.
                if (indirect == null) {
                    indirect = (Indirect)m_restriction.extract(true, Disposition.EXTERNAL_CONSTANT);
                }
                m_actualContext = (indirect != null) ?
                    indirect.getProvider() :
                    null;
            }
            else {
                // A properly scheduled restriction uses its own context step, which may itself be
                // null.
                m_actualContext = m_restriction.getContextStep();
            }
        }

        return m_actualContext;
    }

    /**
     * Profiles the restriction to enable proper pushdown selection.
     */

    public void profile() {
        Provider context = m_restriction.getContextStep();

        m_sources = new ArrayList();
        // m_sources is filled by the restriction during profiling, so it must be a fresh list
        // before this call.
        m_profile = m_restriction.profile(IGNORED_DISPOSITIONS, m_sources);
        // '@' in the profile marks a positional test, so any profile containing it is flagged.
        m_containsPositionTest = (m_profile.indexOf(Disposition.POSITION) != -1);
        m_source = m_restriction.getOrigin();
        m_isJoinRestriction = (m_source == Source.MULTI_SOURCED);

        // A join restriction is improperly scheduled when no physical step
        // of its predicate shares the origin of the context.

        if (m_isJoinRestriction && (context != null)) {
            Source contextSource = context.getOrigin();
            int scope = m_restriction.getScope();
            PlanStep step = m_restriction.next();

            // Start from true and clear it as soon as one physical predicate step shares the
            // context's origin; logical steps never clear it.
            m_isImproperlyScheduled = true;
            while((step.getScope() > scope) && m_isImproperlyScheduled) {
                m_isImproperlyScheduled = (step.isLogical() ||
                    (((PhysicalStep)step).getOrigin() != contextSource));
                step = step.next();
            }
        }
        // Otherwise mark this restriction as improperly scheduled by checking
        // the sources of both the context and the restriction.
        else if (context != null) {
            Source contextSource = context.getOrigin();
            // A null context origin never marks the restriction as improperly scheduled; with a
            // null context both flags stay false.
            m_isImproperlyScheduled = (contextSource != null) && (m_source != contextSource);
        }
    }

    /**
     * Returns a set of Queriable indexes over which this restriction is defined.
     * These indexes are used extract the actual Queriable instances from the
     * ordered collection.
     */

    public final ArrayList getSources() {
        return m_sources;
    }

    /**
     * Returns the or-group of the restriction.
     */

    public final int getOrGroup() {
        return m_restriction.getOrGroup();
    }

}
