/*
 * Represents one restriction condition in the plan, tied to an or-group and an optional context
 * provider. The steps that follow it at a deeper scope form its body. profile walks that body to
 * build a string of disposition characters, gather Compare origins and lexical forms, and decide
 * whether pushdown should be avoided; getOrigin walks it to find a common source. failTo and
 * succeedTo resolve a target and insert a Branch at the end of the body. The stack-clearing count
 * set by ignoreStack or considerStack is passed only to failure branches that clear the stack.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.optimizer.RestrictionProfile;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.Branch;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;

public class Restrict
extends AbstractLogicalStep
implements Proposition {

  /**
   * The group whose restriction count includes this Restrict; the constructor and reassociate keep
   * that count in step.
   */
  private RestrictionGroup m_group;
  
  protected boolean m_isProfiled;
  
  protected final Provider m_context;
  
  private boolean m_ignoreStack;

  /**
   * The count given to a failure branch that clears the stack: 2 when the stack top is a sequence
   * pair, otherwise 1. It is 2 until either setter runs.
   */
  private int m_toBeCleared;
  
  private final boolean m_isPathPredicate;
  
  /**
   * Starts as the constructor's lexical form; profile replaces it with each non-null Compare
   * lexical form it meets, so the last one wins.
   */
  private CharArrayReference m_lexical;

  /**
   * Set only during profile, which is why shouldAvoidPushdown asserts that profiling has happened.
   */
  private boolean m_avoidPushdown;
  
  private boolean m_isAugmentingPredicate;
  
  private RestrictionProfile m_restrictionProfile;
  
  private boolean m_isFilter;
  
  /**
   * Extra or-groups, created on the first addOrGroup call; null means none were added.
   */
  protected BitVector m_groups;


  private boolean m_isDisjoint;

  
  public Restrict (RestrictionGroup group, Provider context, 
                   boolean isPathPredicate, CharArrayReference lexicalForm) {
    m_group = group;
    m_isProfiled = false;
    m_context = context;
    m_toBeCleared = 2;
    m_isPathPredicate = isPathPredicate;
    m_lexical = lexicalForm;
    m_avoidPushdown = false;
    m_isDisjoint = false;

    // Each Restrict counts itself in its group, and isAlone relies on that count.
    group.reference ();
  }


  public String toString () {
    return m_lexical.toString ();
  }

  
  /**
   * The entry is the last step in this scope, or the step before it when that last step is a
   * concrete counter; this matches where failTo and succeedTo insert their branches.
   */
  public PhysicalStep getEntryPoint () {
    PhysicalStep candidate = (PhysicalStep) ExecutionPlan.lastInScope (this);
    if (candidate.getDisposition () != Disposition.CONCRETE_COUNTER) {
      return candidate;
    }
    else {
      return (PhysicalStep) candidate.previous ();
    }
  }

  
  public final int getStepType () {
    return Logical.RESTRICT;
  }
  
  
  public void render (QNameTable names, OutputSequence sequence, int level)
    throws TLException {
    assert names != null : "Bind::render(): nameTable is null.";
    assert sequence != null : "Bind::render(): outputSequence is null."; 

    sequence.storeElement
      (Logical.NAMESPACE_PREFIX, 
       names.get (Logical.NAMESPACE_URI, LOCAL_NAME), 
       level,
       null,
       false);
    sequence.storeAttribute
      (null, names.get (null, OR_GROUP), 
       new XSInteger (m_group.getOrGroup()), level + 1, null, null, true); 
    // Calling profile here with no ignored dispositions marks this Restrict as profiled and can
    // update m_lexical, so the lexical attribute written next reflects the last Compare in scope.
    sequence.storeAttribute
      (null, names.get (null, DISPOSITION), profile (null, null), level + 1,
       null, null, true); 
    if (m_lexical != null) {
      sequence.storeAttribute (null, names.get (null, LEXICAL),
                               m_lexical, level + 1, null, null, true);
    }
  }
  

  public final boolean isIgnorable () {
    return true;
  }

  
  public final boolean isExpressionFilter () {
    return m_isFilter;
  }


  public final void markAsExpressionFilter () {
    m_isFilter = true;
  }


  public void addOrGroup (int orGroup) {
    if (m_groups == null) {
      m_groups = new BitVector ();
    }
    m_groups.set (orGroup);
  }


  /**
   * Call only after addOrGroup, since m_groups is created there.
   */
  public BitVector.Iterator groupIterator () {
    return m_groups.iterator ();
  }


  public boolean isMultiple () {
    return m_groups != null;
  }

    
  public final RestrictionProfile getProfile () {
    return m_restrictionProfile;
  }


  public final void addProfile (RestrictionProfile profile) {
    m_restrictionProfile = profile;
  }


  public final RestrictionGroup getGroup () {
    return m_group;
  }


  /**
   * Moves this Restrict's count from the old group to the new one so that both counts stay
   * accurate.
   */
  public final void reassociate (RestrictionGroup group) {
    m_group.dereference ();
    m_group = group;
    m_group.reference ();
  }
  
  
  /**
   * True only for the single restrict in or-group 0 that is not a disjunct of an or.
   */
  public final boolean isAlone () {
    return m_group.getOrGroup () == 0 &&
           m_group.getRestrictionCount () == 1 && !m_isDisjoint;
  }


  public final CharArrayReference profile (BitVector ignoredDispositions,
                                           ArrayList sources) {
    m_isProfiled = true;
    CharArrayReference ret = profile (ignoredDispositions, new UnsyncStringBuffer (), sources);
    if (sources != null) {
      // drop duplicate sources, keeping the first occurrence
      for (int i = 0; i < sources.size () - 1; i++) {
        for (int j = i + 1; j < sources.size (); j++) {
          if (sources.get (i) == sources.get (j)) {
            // The j-- offsets the shift after a removal so that no element is skipped. Compared by
            // identity, [a, b, a, c, b] becomes [a, b, c].
            sources.remove (j--);
          }
        }
      }
    }
    
    return ret;
  }


  public final CharArrayReference profile (BitVector ignoredDispositions,
                                           UnsyncStringBuffer profile, ArrayList sources) {
    // Visits every step after this one until the scope returns to this level or the plan ends.
    for (PlanStep step = next (); 
         step != null && step.getScope () > m_scope;
         step = step.next ()) { 
      char disposition = step.getDisposition ();
      // A null ignore set keeps every disposition, and in that case neither pushdown check below
      // can fire.
      if (ignoredDispositions == null || !ignoredDispositions.test (disposition)) {
        profile.append (disposition);
        // Among the kept steps, a bound physical provider forces pushdown avoidance.
        if (ignoredDispositions != null && !step.isLogical () && 
            ((PhysicalStep) step).isProvider () && ((Provider) step).isBound ()) {
          m_avoidPushdown = true;
        }
      }
      // The counter of a later position test must count the items read past this restriction;
      // in a cache it would count them while filling, so the restriction is kept out of it.
      else if (disposition == Disposition.CONCRETE_COUNTER && step.getScope () == m_scope + 1) {
        m_avoidPushdown = true;
      }

      // Compare handling runs whether or not the disposition was ignored.
      if (disposition == Disposition.COMPARE) {
        Compare compare = (Compare) step;
        if (sources != null) {
          compare.addOrigins (sources);
        }
        
        CharArrayReference newLexical = ((PhysicalStep) step).getLexicalForm ();
        if (newLexical != null) {
          m_lexical = newLexical;
        }
      }
    }
    // Returns the caller's buffer with this scope's characters appended.
    return profile;
  }
  
  
  /** 
   * Merges the origins of the physical steps inside this restriction's
   * scope. If all of them share one source, that source is returned;
   * otherwise the result is Source.MULTI_SOURCED.
   */
  public final Source getOrigin () {
    Source source = null;
    // The loop stops early once the result is MULTI_SOURCED, since no later step can change it.
    for (PlanStep step = next ();
         step != null && step.getScope () > m_scope &&
           source != Source.MULTI_SOURCED;
         step = step.next ()) {
      if (!step.isLogical ()) {
        source = mergeSources 
          (source, ((PhysicalStep) step).getOrigin ());
      }
    }
    return source;
  }
  

  public final boolean isPrimary () {
    return m_group.isPrimary ();
  }


  public final Provider getContextStep () {
    return m_context;
  }


  public boolean isIgnoringStack () {
    return m_ignoreStack;
  }

  
  public void ignoreStack (boolean stackTopIsSequencePair) {
    m_ignoreStack = true;
    m_toBeCleared = stackTopIsSequencePair ? 2 : 1;
  }


  public int getToBeCleared () {
    return m_toBeCleared;
  }


  /**
   * Sets the same count as ignoreStack and differs only in clearing the ignore flag.
   */
  public final void considerStack (boolean stackTopIsSequencePair) {
    m_ignoreStack = false;
    m_toBeCleared = stackTopIsSequencePair ? 2 : 1;
  }


  public boolean shouldAvoidPushdown () {
    assert m_isProfiled : "Restrict::shouldAvoidPushdown - Pushdown "
                          + "avoidance is calculated during profiling.";
    return m_avoidPushdown;
  }


  public final void failTo (ExecutionPlan plan, LogicalStep target, boolean clearStack) {
    // The target resolves to the logical target's entry point if one is given, otherwise the
    // context provider, otherwise the plan's tail step.
    PhysicalStep step = target != null ? target.getEntryPoint () :
                        (m_context == null ? (PhysicalStep) plan.tail () : m_context);
    failTo (plan, step, clearStack);
  }
  

  public void setDisjoint () {
    m_isDisjoint = true;
  }


  public boolean isDisjoint () {
    return m_isDisjoint;
  }

  
  public final void failTo (ExecutionPlan plan, PhysicalStep target, boolean clearStack) {
    // The branch goes at the end of this scope, but ahead of a trailing concrete counter so that
    // it is reached before that counter.
    PlanStep insertAt = ExecutionPlan.lastInScope (this);
    // Clears the stack on failure only when clearStack is set; otherwise nothing is cleared.
    Branch failure = new Branch (target, false, clearStack ? m_toBeCleared : 0);
    if (insertAt.getDisposition () == Disposition.CONCRETE_COUNTER) {
      plan.insertBefore (failure, insertAt);
    }
    else {
      plan.insertAfter (failure, insertAt); 
    }
  }
  

  public void succeedTo (ExecutionPlan plan, PlanStep source) {
    // Uses the same target rules as failTo, except that a physical source is used directly instead
    // of asking it for an entry point.
    PhysicalStep target = source == null ? (m_context == null ? (PhysicalStep) plan.tail () 
                                                              : m_context)
                                         : (source.isLogical () ? ((LogicalStep) source).getEntryPoint () 
                                                                : (PhysicalStep) source);
    succeedTo (plan, target);
  }
    

  public final void succeedTo (ExecutionPlan plan, PhysicalStep target) {
    assert plan != null : "Restrict::succeedTo(): executionPlan is null.";
    PlanStep insertAt = ExecutionPlan.lastInScope (this);
    // Success branches never clear the stack.
    Branch success = new Branch (target, true, 0);
    if (insertAt.getDisposition () == Disposition.CONCRETE_COUNTER) {
      plan.insertBefore (success, insertAt);
    }
    else {
      plan.insertAfter (success, insertAt);
    }
  }


  public final int getOrGroup () {
    return m_group.getOrGroup();
  }


  /**
   * Returns the group's plan index rather than its or-group number.
   */
  public final int getGlobalOrGroup () {
    return m_group.getPlanIndex ();
  }


  public final boolean isPathPredicate () {
    return m_isPathPredicate;
  }


  public Restrict getRestrict () {
    return this;
  }
  

  public final void markAsAugmentingPredicate () {
    // Only path predicates may be marked, which the assertion checks.
    assert isPathPredicate ():
      "Restrict::markAsAugmentingPredicate(): not a path predicate.";
    m_isAugmentingPredicate = true;
  }


  public final boolean isAugmentingPathPredicate () {
    return m_isAugmentingPredicate;
  }

  
  /**
   * Example: null with S gives S, S with S gives S, and S with T gives MULTI_SOURCED. Once the
   * result is MULTI_SOURCED, merging it with any other source keeps it MULTI_SOURCED.
   */
  protected static final Source mergeSources 
    (Source first, Source second) {
    if (first == null) {
      return second;
    }
    if (second == null) {
      return first;
    }
    return first == second ? first : Source.MULTI_SOURCED;
  }


  public CharArrayReference getLexical () {
    return m_lexical;
  }

  
  private static final CharArrayReference LOCAL_NAME = new CharString ("restrict");
  
  private static final CharArrayReference OR_GROUP = new CharString ("or-group");

  private static final CharArrayReference DISPOSITION = new CharString ("disposition");
  
  private static final CharArrayReference LEXICAL = new CharString ("lexical");
  
}
