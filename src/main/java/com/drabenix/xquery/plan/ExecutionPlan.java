package com.drabenix.xquery.plan;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntStack;
import com.drabenix.util.Stack;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.conditional.PropositionHeader;
import com.drabenix.xquery.optimizer.RestrictionSet;
import com.drabenix.xquery.plan.logical.Assignment;
import com.drabenix.xquery.plan.logical.Bind;
import com.drabenix.xquery.plan.logical.Compose;
import com.drabenix.xquery.plan.logical.IndirectRestrict;
import com.drabenix.xquery.plan.logical.InsertBegin;
import com.drabenix.xquery.plan.logical.InsertEnd;
import com.drabenix.xquery.plan.logical.Iterate;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalPlan;
import com.drabenix.xquery.plan.logical.LogicalSelection;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Order;
import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.logical.Propositions;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.logical.RestrictionGroup;
import com.drabenix.xquery.plan.logical.Temp;
import com.drabenix.xquery.plan.physical.IgnoreEmpty;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.ProviderMutator;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A DoublyLinkedList of PlanSteps representing an execution plan
 */
public class ExecutionPlan extends AbstractPlan implements LogicalPlan {

	protected IntStack m_stateStack;    

	protected int   m_state;

	protected int	m_selectionCount;

    protected boolean m_inInner;

    protected Provider m_inScope;
	
    protected final Stack m_openSelections = new Stack();

    private RestrictionGroup m_restrictionGroup;

    private final List m_groups;

    // stack of restriction sets currently being built
    private Stack m_restrictionSets;


    private static final int TEXT_MASK = 1;

    private static final int BINARY_MASK = 2;

    public static final int IGNORE_EMPTY = 4;

    /**
     * The bit is set for secondary restrictions, so a cleared state of 0 means primary
     * restrictions.
     */
    private static final int SECONDARY_RESTRICTION = 8;  // inverted! 0 
                                                         // defaults to primary

    private static final int REQUIRE_UNIQUE_ID = 16;   

    // the depth is kept in the upper 16 bits of m_state
    private static final int DEPTH_INCREMENT = 1 << 16;

    private static final int IN_DOCUMENT_NODE = 32;

        
	public ExecutionPlan()
	{
		super();
		m_stateStack = new IntStack();
		m_groups = new ArrayList();
		m_restrictionGroup = addRestrictionGroup(true);
	}

    /*
     *  Maps control flow to all physical steps.
     */
    public  void mapControlFlow() {
        mapControlFlow(m_scope, m_head);
    }

	public boolean returnsReference()
	{
		return false;
	}

    /**
     * Maps control flow for range of plan segment.
     *
     */
    public PlanStep mapControlFlow(int scope, PlanStep current) {

        Proposition restriction;
        LogicalStep logicalStep;
        LogicalSelection lastSelection = null;
        Iterate iterate;

        boolean stackEmpty = false;
        List toBeReset = null;
        // Iterates whose loops are open at the current step, innermost last.
        List openLoops = new ArrayList();
        Provider	entryPoint;
        PhysicalStep successTarget = null;
        boolean alreadyIgnoredEmpty = false;

        int newScope = -1;

        while (current != null) {

            // Nested scopes must be exactly one level deeper. Each nested range is mapped by the
            // recursive call, and a null result means the plan ended inside it.
            for (newScope = current.getScope();
                 newScope > scope;
                 newScope = current.getScope()) {
                assert (newScope == (scope + 1)):
                    "ExecutionPlan::mapRestrictionSuccess(): scope fault.";
                current = mapControlFlow(newScope, current);
                if (current == null) {
                    return null;
                }
            }

            if (newScope < scope) {
                // End of range reached.
                return current;
            }

            if (!current.isLogical()) {
                // A real physical step at this scope ends the current run of restrictions, so the
                // shared success target and the ignore-empty flag must not be carried past it.
                if (newScope == scope && !(current instanceof NOP)) {
                    alreadyIgnoredEmpty = false;
                    successTarget = null;
                    stackEmpty = false;
                }

            } else {

                logicalStep = (LogicalStep) current;

                switch (logicalStep.getStepType()) {

                case Logical.LOAD:
                case Logical.ASSIGNMENT:

                    stackEmpty = false;

                    LogicalSelection logicalSelection = (LogicalSelection) current;
                    iterate =
                        findIterateFor(logicalSelection.getSelection(),
                                       current.next());
                    if (iterate != null) {
                        logicalSelection = (LogicalSelection) current;
                        iterate.flowTo(this, logicalSelection);
                        // Entry points collected so far lie outside this loop, as a let's source
                        // that the loop reads: resetting them at each iteration would rewind it,
                        // so the enclosing open loop, if any, resets them at each of its own.
                        if (toBeReset != null) {
                            if (!openLoops.isEmpty()) {
                                ((Iterate) openLoops.get(openLoops.size() - 1))
                                    .scheduleForReset(toBeReset);
                            }
                            toBeReset.clear();
                        }
                        openLoops.add(iterate);
                    }
                    lastSelection = (LogicalSelection) current;
                    break;

                case Logical.PROPOSITIONS:
                    Propositions propositions = (Propositions) logicalStep;
                    if (propositions.isRestriction()) {
                        if (!propositions.successfulSoFar()) {
                            LogicalStep abstracted = (LogicalStep) current.next();
                            // For a restriction that has not succeeded yet, the steps nested under
                            // it are mapped two levels down, skipping the level of the abstracted
                            // steps themselves. Iteration then picks up just before the first step
                            // outside that nesting.
                            while (abstracted.getScope() == newScope + 1) {
                                abstracted = (LogicalStep) mapControlFlow(newScope + 2,
                                                                          abstracted.next());
                            }
                            // Stepping back one step means the current = current.next() at the end
                            // of the loop lands on the first unmapped step.
                            current = abstracted.previous();
                        }
                        break;
                    }
                    // non-restricting propositions are handled like case 3

                case Logical.TEMP:
                    if (!alreadyIgnoredEmpty && lastSelection != null
                        && logicalStep.isIgnorable()) {
                        successTarget = findSuccessTarget(logicalStep, successTarget);
                        insertBefore(new IgnoreEmpty(successTarget), logicalStep);
                        alreadyIgnoredEmpty = true;
                    }
                    if (!logicalStep.isIgnorable()) {
                        stackEmpty = true;
                    }
                    entryPoint = (Provider) logicalStep.getEntryPoint();
                    // Entry points whose disposition is not 'T' are collected so the next Iterate
                    // (case 6) can schedule them for reset; an iterated selection that comes
                    // first hands them to the loop enclosing it.
                    if (entryPoint.getDisposition() != Disposition.TEMPORARY) {
                        if (toBeReset == null) {
                            toBeReset = new ArrayList();
                        }
                        toBeReset.add(entryPoint);
                    }
                    break;

                case Logical.INDIRECT_RESTRICT:
                    IndirectRestrict indirectRestrict = (IndirectRestrict) logicalStep;
                    if (!indirectRestrict.isActive()) {
                        // The inactive step is deleted after stepping back to its predecessor, so
                        // the loop's next() still reaches the step that followed it.
                        current = indirectRestrict.previous();
                        deleteAll(indirectRestrict, false);
                        break;
                    }
                    // active indirect restrictions are mapped like case 4

                case Logical.RESTRICT:
                    restriction = (Proposition) current;
                    successTarget =
                        mapRestrictionSuccess(restriction, current.next(),
                                              lastSelection, !alreadyIgnoredEmpty,
                                              successTarget, stackEmpty);
                    alreadyIgnoredEmpty = true;
                    break;

                case Logical.COMPOSE:
                    lastSelection = null;
                    break;

                case Logical.ITERATE:
                    stackEmpty = false;
                    openLoops.remove(current);
                    if (toBeReset != null && !toBeReset.isEmpty()) {
                        ((Iterate) current).scheduleForReset(toBeReset);
                        toBeReset.clear();
                    }
                    assert (((Iterate) current).isUnderControl());
                    break;

                default:
                    stackEmpty = true;
                } // end switch

                // A step that cannot be ignored breaks the chain, so later restrictions must
                // create a fresh success target and do not jump past it.
                if (!logicalStep.isIgnorable()) {
                    successTarget = null;
                }

            } // end else

            current = current.next();
        } // end while
        return null;
      }




	public final void markInDocumentNode()
	{
		m_state |= IN_DOCUMENT_NODE;
	}
	
	public final boolean isInDocumentNode()
	{
		return (m_state & IN_DOCUMENT_NODE) != 0;	
	}
    /**
        Return the head of the plan.
        @return The head of the plan.
      */    
	public final PlanStep head()
	{
		return m_head;
	}
	
    /**
        Return the tail of the plan.
        @return The tail of the plan.
      */    
	public final PlanStep tail()
	{
		return m_tail;
	}
	
    /**
        Start a new selection.
        @return The ID of the new selection.
      */    
	public final int nextSelection()
	{
		return ++m_selectionCount;
	}
	
    /**
        Get the ID of the current selection.
        @return The ID of the current selection.
      */    
    public final int getCurrentSelection()
	{
		return m_selectionCount;
	}

    /**
        Make a copy of important plan compile-time state in plan.
      */
	public final void pushState()
	{
		// The group index goes on first and the state second, so popState has to pop the state
		// before the group index; changing either order swaps the two values.
		m_stateStack.push(m_restrictionGroup.getPlanIndex());
		m_stateStack.push(m_state);
	}
			
    /**
        Reset plan compile-time state to earlier copy.
      */
	public final void popState()
	{
        m_state   = m_stateStack.pop();
		// The group comes back by index from m_groups. This works because addRestrictionGroup only
		// adds or overwrites slots and never removes them.
		m_restrictionGroup = (RestrictionGroup)m_groups.get(m_stateStack.pop());
	}
        

    /**
        Check whether constant string is to be returned as text.

        @return True if constant string is to be returned as text.
      */    
	public boolean isTextOutput()
	{
		return ((m_state & TEXT_MASK) != 0);
	}

    /**
        Enable or disable strings returned as text.
      */    
	public void storeAsText(boolean text)
	{
		if (text)
			m_state |= TEXT_MASK;
                else  
			m_state &= ~TEXT_MASK;
	}
	
    /**
        Enable or disable binary output.
      */    
	public void storeAsBinary(boolean binary)
	{
		if (binary) {
			m_state |= BINARY_MASK;
                }
                else  
			m_state &= ~BINARY_MASK;
	}
	
    /**
        Check whether output is binary.
      */    
	public boolean isBinaryOutput()
	{
		return ((m_state & BINARY_MASK) != 0);
	}

    /**
        Get the current tree level depth.
        @return The current tree level depth.

        @see #incrementDepth
        @see #decrementDepth
      */    
	public final int getDepth()
	{
		// The arithmetic shift returns the upper 16 bits as the depth. A negative depth after too
		// many decrements would show here as a negative value.
		return (m_state >> 16);
	}

    /**
        Get the current tree level depth and increment the tree level depth by 1.
        @return The tree level depth before increment.

        @see #incrementDepth
      */    
	public final int getDepthAndIncrement()
	{
		int level = (m_state >> 16);
		// Adding 1 << 16 raises the depth by one and leaves the flag bits alone, as long as the
		// depth never goes below zero.
		m_state	+= DEPTH_INCREMENT;
		return level;
	}
	
    /**
        Increase the tree level depth by 1.

        @see #getDepthAndIncrement
        @see #decrementDepth
      */    
	public final void incrementDepth()
	{
		m_state	+= DEPTH_INCREMENT;
	}

    /**
        Decrease the tree level depth by 1.

        @see #getDepthAndIncrement
        @see #incrementDepth
      */    
	public final void decrementDepth()
	{
		m_state	-= DEPTH_INCREMENT;
	}
		
    /**
        Set the tree level depth.

        @see #getDepthAndIncrement
        @see #incrementDepth
        @see #decrementDepth
      */    
	public final void setDepth(int depth)
	{
	   // Only the upper 16 bits are replaced and the flag bits in the lower 16 are kept. For
	   // example, with m_state 0x00030005 (depth 3, text and ignore-empty flags), setDepth(1)
	   // gives 0x00010005.
	   m_state	= depth<<16 | (m_state & 0xFFFF);
	}

    /**
        Add an Assignment step.
        @return The Assignment step added.
      */    
    public final Assignment addAssignment()
    {
        Assignment assignment =
            (Assignment) add(new Assignment(nextSelection()));

        m_openSelections.push(assignment);
        return assignment;
    }
    
    /**
        Add a Compose step.
        @return The Compose step added.
      */    
    public final Compose addComposition()
    {
        return (Compose) add(new Compose());
    }

    /**
        Add a Restrict step. While a restriction set is open at the current
        scope, an IndirectRestrict step is added instead.
        @return The Restrict step added.
      */    
    public final Proposition addRestriction(Provider context,
                                            boolean isPathPredicate,
                                            CharArrayReference lexical)
    {
        // While a restriction set opened by startRestrictions is on top at this scope, the
        // restriction refers to that set's propositions and does not build its own Restrict.
        if (m_restrictionSets != null) {
            RestrictionSet restrictionSet = (RestrictionSet)m_restrictionSets.peek();
            if (restrictionSet != null) {
                Propositions propositions = restrictionSet.getPropositions();
                if (propositions.getScope() == m_scope) {
                    return (Proposition)add(new IndirectRestrict(m_restrictionGroup,
                                                                 propositions));
                }
            }
        }
        return (Proposition)add(new Restrict(m_restrictionGroup, context,
                                             isPathPredicate, lexical));
    }

    public final Propositions insertPropositions(PropositionHeader header,
                                                 CharArrayReference lexical,
                                                 boolean restrict) {

        Propositions propositions = new Propositions(header, lexical, restrict);
        replace(m_tail, propositions);
        return propositions;
	}

   /*
     * Called when processing restrictions.
     * Returns a new RestrictionSet when the anchor step is a Restrict,
     * otherwise null.
     */
    public final RestrictionSet startRestrictions(LogicalStep anchor,
                                                  Propositions propositions) {

        if (anchor.getStepType() == Logical.RESTRICT) {
            Restrict restrict = (Restrict) anchor;
            if (m_restrictionSets == null) {
                m_restrictionSets = new Stack();
            }
            RestrictionSet restrictionSet = new RestrictionSet(propositions);
            m_restrictionSets.push(restrictionSet);
            // The replacement restriction is added one scope level out, at the scope of the
            // anchor, and then the scope is restored.
            decreaseScope();
            addRestriction(restrict.getContextStep(), restrict.isPathPredicate(),
                           restrict.getLexical());
            increaseScope();
            return restrictionSet;
        }
        return null;
    }
    
    public void endRestrictions() {

        assert ((m_restrictionSets != null) && (!m_restrictionSets.isEmpty())):
            "ExecutionPlan::endRestrictions - Inconsistency in RetrictionSet logic.";
        m_restrictionSets.pop();
    }

    /**
        Add a Iterate step.
        @return The Iterate step added.
      */
    public final Iterate addIterate(LogicalSelection logicalSelection)
    {
        assert (logicalSelection != null):
            "AbstractLogicalPlan::addIterate(): logicalSelection is null.";

        // link iterate to assignment
        Iterate iterate = new Iterate(logicalSelection.getSelection());
        logicalSelection.map(iterate);
                         
        add(iterate);
        // This closes the selection opened by addAssignment, so loop depth follows the pairing of
        // Assignment and Iterate.
        m_openSelections.pop();
        return iterate;
    }

    /**
        Add a Order step.
        @return The Order step added.
      */    
    public final Order addOrder(boolean stable, boolean ascending,
                                boolean greatest)
    {
        return (Order)add(new Order(getCurrentSelection(), stable, ascending,
                                    greatest));
    }

    /**
        Add a Temp step.
        @return The Temp step added.
      */    
    public final Temp addTemp()
    {
        return (Temp)add(new Temp());
    }

    /**
        Add a Bind step.
        @return The Bind step added.
      */    
    public final Bind addBind()
    {
        return (Bind)add(new Bind());
    }

    /**
        Add a CacheRedirect step.
      */    
    public final void addCacheRedirect(CacheRedirect cacheRedirect)
    {
        boolean idNeeded =
            StaticContext.getInstance().getUseCacheProxy();

        if (idNeeded) {
            cacheRedirect.setRequireUniqueId();
        }
        add(cacheRedirect);
        increaseScope();
        // The state is saved after the scope goes up, and the redirected subplan then starts at
        // depth 0 with no text or binary output. endCacheRedirect restores the saved state.
        pushState();
        setDepth(0);
        storeAsText(false);
        storeAsBinary(false);
        if (idNeeded) {
            requireUniqueId();
        }
    }

    /**
        Set CacheRedirect step at end of redirect.
        @return The provider added at the end of the redirect.
      */    
    public final Provider endCacheRedirect(CacheRedirect cacheRedirect)
    {
        decreaseScope();
        Provider result = cacheRedirect.getEnd();
        add(result);
        popState();
        return result;
    }

    /**
        Add a InsertBegin step.
        @return The InsertBegin step added.
      */    
    public final InsertBegin beginInsert()
    {
        return (InsertBegin)add(new InsertBegin());
    }

    /**
        Add a InsertEnd step.
        @return The InsertEnd step added.
      */    
    public final InsertEnd endInsert()
    {
        return (InsertEnd)add(new InsertEnd());
    }

    /**
        Add an Iterate for the last unmapped selection in the current scope.
      */
    public void implyIterates()
    {
		assert isValid();
		
        // Searches backward, stopping at the first step in an enclosing scope, so only selections
        // of the current scope or deeper are looked at. Only the nearest unmapped one gets an
        // Iterate.
        for (PlanStep current = m_tail;
             (current != null) && (current.getScope() >= m_scope);
             current = current.previous()) {

            if (current.isLogical() && (current.getScope() == m_scope)) {

                int type = ((LogicalStep)current).getStepType();

                if (type == Logical.LOAD
                    || type == Logical.PROJECT
                    || type == Logical.ASSIGNMENT) {

                    if (!((LogicalSelection)current).isMapped()) {
                        addIterate((LogicalSelection)current);
                        return;
                    }
                }
            }
        }
    }

    public final int getOrGroup()
    {
        return m_restrictionGroup.getOrGroup();
    }

    public final RestrictionGroup nextOrGroup()
    {
        m_restrictionGroup = addRestrictionGroup(false);
        return m_restrictionGroup;
    }

    public final RestrictionGroup resetOrGroup()
    {
        m_restrictionGroup = addRestrictionGroup(true);
        return m_restrictionGroup;
    }

    public final LogicalSelection lastSelection() {
        for (PlanStep current = m_tail;
             current != null;
             current = current.previous()) {
            if (current.isLogical()) {
                int type = ((LogicalStep)current).getStepType();
                if (type == Logical.LOAD
                    || type == Logical.PROJECT
                    || type == Logical.ASSIGNMENT) {
                    return (LogicalSelection)current;
                }
            }
        }
        return null;
    }

    public final int getScope() {
        return m_scope;
    }

    public final boolean isRestrictionPrimary()
    {
        return (m_state & SECONDARY_RESTRICTION) == 0;
    }

    public final void enablePrimaryRestrictions()
    {
        m_state &= ~SECONDARY_RESTRICTION;
    }

    public final void disablePrimaryRestrictions()
    {
        m_state |= SECONDARY_RESTRICTION;
    }

    public final void requireUniqueId()
    {
        m_state |= REQUIRE_UNIQUE_ID;
    }

    public final void resetRequireUniqueId()
    {
        m_state &= ~REQUIRE_UNIQUE_ID;
    }

    public final boolean isUniqueIdRequired()
    {
        return (m_state & REQUIRE_UNIQUE_ID) != 0;
    }

    public final boolean isInInnerLoop()
    {
        return (m_openSelections.getSize() > 1);
    }

    public final boolean isInLoop()
    {
        return (m_openSelections.getSize() > 0);
    }

    public final Provider getInScopeAssignment()
    {
        return (m_openSelections.isEmpty()
                ? null
                : (Provider)((Assignment)
                             m_openSelections.peek()).getEntryPoint());
    }


    /**
     * Map restriction success.
     *
     * @param restriction  the restriction to enforce on.
     * @param from  the step to start with.
     *
     */
    
    protected PhysicalStep mapRestrictionSuccess(Proposition restriction,
                                                 PlanStep from,
                                                 LogicalSelection lastSelection,
                                                 boolean ignoreEmpty,
                                                 PhysicalStep successTarget,
                                                 boolean stackEmpty) {

        assert (restriction != null):
            "ExecutionPlan::mapRestrictionSuccess(): restriction is null.";

        assert (from != null):
            "ExecutionPlan::mapRestrictionSuccess(): from is null.";

        if (ignoreEmpty && !restriction.isIgnoringStack()) {
            successTarget = findSuccessTarget(restriction, successTarget);
            insertBefore(new IgnoreEmpty(successTarget), restriction.getRestrict());
        }
        
        int orGroup = restriction.getOrGroup(); 
        boolean lastInSeries = true;
        boolean orGroupSeen = false;
        int fromScope;

        int scope = restriction.getScope(); 

        while (from != null) {

            fromScope = from.getScope();

            if (fromScope == scope) {

                if (from.isLogical()) {

                    if (((LogicalStep)from).getStepType() == Logical.RESTRICT || ((LogicalStep)from).getStepType() == Logical.INDIRECT_RESTRICT ) {

                        Proposition restriction2 = (Proposition)from; 
                        int orGroup2 = restriction2.getOrGroup();

                        if (from instanceof Restrict
                            && ((Restrict)from).isAugmentingPathPredicate()) {
                            // The next predicate's first restriction ends the series; a disjunct
                            // that succeeds goes on to that predicate.
                            if (lastInSeries && orGroupSeen) {
                                NOP nop = new NOP();
                                insertBefore(nop, restriction2);
                                restriction.succeedTo(this, nop);
                                return successTarget;
                            }
                            break;

                        } else if (orGroup2 == orGroup) {
                            lastInSeries = false;

                        } else {
                            // Or-group numbers only grow along a series at one scope; the logic
                            // depends on that ordering.
                            assert (orGroup2 > orGroup): 
                                "ExecutionPlan::mapRestrictionSuccess(): "
                                + "or-groups not ordered.";

                            if (lastInSeries) {
                                orGroupSeen = true;

                            } else {
                                NOP nop = new NOP();
                                insertBefore(nop, restriction2);

                                restriction.failTo(this, nop, false);
                                return successTarget;
                            }
                        }

                    } else {
                        break;
                    }

                } else if (!(from instanceof NOP)) {
                    // A real physical step, such as the next step's reference, ends the series:
                    // restrictions past it belong to another predicate.
                    break;
                }

            } else if (fromScope < scope) {
                break;
            }

            from = from.next();
        }

        if (lastInSeries && orGroupSeen) {

            if (successTarget == null) {
                successTarget = findSuccessTarget(restriction, successTarget);
            }

            restriction.succeedTo(this, successTarget);

        } else {
            // When the stack is empty there is nothing to pop, so the failure jump is told not to.
            restriction.failTo(this, lastSelection, !stackEmpty);
        }

        return successTarget;
    }

    /**
     * Returns the given target unchanged when it is not null. Otherwise it inserts a new NOP
     * before the first step at or above the step's own scope, skipping ignorable logical steps and
     * everything nested under them.
     */
    protected PhysicalStep findSuccessTarget(LogicalStep logicalStep,
                                             PhysicalStep successTarget)
    {
        assert (logicalStep != null):
            "ExecutionPlan::findSuccessTarget(): logicalStep is null.";

        if (successTarget == null) {

            PlanStep step;
            int stepScope;
            int myScope = logicalStep.getScope();
            
            for (step = logicalStep.next();
                 step != null;
                 step = step.next()) {

                stepScope = step.getScope();

                while (step.isLogical()
                    && ((LogicalStep)step).isIgnorable()) {
                    step = step.next();
                    // Steps nested under an ignorable step are skipped with it. A step at the end
                    // of the plan would make step null here.
                    while (stepScope < step.getScope()) {
                        step = step.next();
                    }
                }

                if (stepScope <= myScope) {
                    break;
                }
            }

            assert (step != null):
                "ExecutionPlan::findSuccessTarget(): no step found!";
            successTarget = new NOP();
            insertBefore(successTarget, step);
            return successTarget;

        } 

        return successTarget;

    }

    public Iterate findIterateFor(int selection, PlanStep from) {

        // Find iterate controlling this assignment.
        PlanStep current = from;

        while (current != null) 
            {
                if (current.isLogical()
                    && ((LogicalStep)current).getStepType() == Logical.ITERATE
                    && ((Iterate)current).getSelection() == selection) {
                    return (Iterate)current;
                }
                current = current.next();
            }
        return null;
    }

	public final Provider getInScope()
	{
		return m_inScope;
	}

	public final Provider newScope(Provider newScope)
	{
		Provider inScope = m_inScope;
		m_inScope = newScope;
		return inScope;
	}

    public final void revertScope(Provider inScope)
	{
		m_inScope = inScope;
	}

	private final RestrictionGroup addRestrictionGroup(boolean newOrGroup)
	{
		RestrictionGroup restrictionGroup;
		int size = m_groups.size();
		// An empty current group is reused and not appended, so groups without restrictions do not
		// pile up. When a new or-group is asked for, the slot is overwritten with or-group 0.
		if (m_restrictionGroup != null &&
				m_restrictionGroup.getRestrictionCount() == 0)
		{
			if (newOrGroup && m_restrictionGroup.getOrGroup() > 0) {
				restrictionGroup =
					new RestrictionGroup(size - 1, 0, isRestrictionPrimary());
				m_groups.set(size - 1, restrictionGroup);
			}
			else
				restrictionGroup = m_restrictionGroup;
		}
		else	
		{
			restrictionGroup =
				new RestrictionGroup(size,
                                     newOrGroup
                                         ? 0
                                         : m_restrictionGroup.getOrGroup() + 1,
                                     isRestrictionPrimary());
			m_groups.add(restrictionGroup);
		}
		return restrictionGroup;
	}

   /**
     * Localizes cached subplans and replaces corresponding physical steps.
     *
     * @param uncachedStart  the logical step at the start of the uncached subplan.
     * @param firstRedirect  the cache redirect step at the start of the subplan.
     * @param originator  the owner provider of the cached subplan.
     * @param localizing  passed on to deleteAll when the subplan's logical steps are deleted.
     *
     */
    public void localize(LogicalStep uncachedStart,
                         Cached firstRedirect,
                         CacheProvider originator,
                         boolean localizing)
    {
        // control flow has to be remapped explicitly
        mapControlFlow(uncachedStart.getScope() + 1, uncachedStart.next());

        PlanStep from = uncachedStart.next(), next;

        boolean localizeAll = false;

        int scope = uncachedStart.getScope();

        while (from != null && scope < from.getScope()) {
            next = from.next();
            // physical steps can be replaced!
            if (!from.isLogical()) {
                PhysicalStep asPhys = (PhysicalStep)from;
                if (asPhys.isProvider()) {
                    Provider asProvider = (Provider)asPhys;
                    if (asProvider.isCached()) {
                        Cached cachedProvider = (Cached)asProvider;
                        if (cachedProvider.getOriginator() == originator) {
                            // replace all caches that are referenced by this originator
                            Provider cached = cachedProvider.getCached(true, null);
                            cached.notifyAdded();
                            replace(from, cached);
                            localizeAll = true;
                        }
                    } else if (!localizeAll
                               && asProvider.isMutator()
                               && firstRedirect != null) {
                        // redirect the mutator to the uncached target
                        ProviderMutator asMutator = (ProviderMutator)asProvider;
                        Provider current = asMutator.getProvider();
                        if (current.isCached()) {
                            current = ((Cached)current).getCached(false, null).getActual();
                            if (firstRedirect.getOrigin() == current
                                && firstRedirect.getIndex(true) == 0) {
                                // Only the first redirect, at index 0 on the same origin, takes
                                // over the originator's first counter.
                                current.takeFirstCounter(firstRedirect.getOriginator());
                            }
                            asMutator.setProvider(current);
                        }
                    }
                }
            }

            from = next;
        }

        // The logical subplan is removed last, after all of its physical steps have been handled.
        deleteAll(uncachedStart, localizing);
    }                                                  

        static Class class$( String className ) {
        try {
            return Class.forName( className );
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
