package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Branch;
import com.drabenix.xquery.plan.physical.PhysicalStep;

/**
 * A proposition delegating to a Restrict within an OR grouping expression.
 */
public class IndirectRestrict extends AbstractLogicalStep
    implements Proposition
{
    /** Actual restriction encapsulated by this logical step. */
    private Restrict m_delegate;
    /** OR group this proposition belongs to. */
    private int m_orGroup;
    /**
     * Shared with the other terms of the same OR group; it decides isActive().
     */
    private Propositions m_propositions;
    
    /** Local name of this projection's XML representation. */
    private static final CharArrayReference LOCAL_NAME =
        new CharString("indirect-restrict");
        
    /**
     * Building.
     * @param restrictionGroup group providing the OR group; it is referenced.
     * @param propositions propositions shared by the OR group.
     */
    public IndirectRestrict(RestrictionGroup restrictionGroup,
        Propositions propositions)
    {
        // The group is referenced here, once per indirect restrict built on it.
        m_orGroup = restrictionGroup.getOrGroup();
        m_propositions = propositions;
        restrictionGroup.reference();
    }

    public Restrict getRestrict()
    {
        return m_delegate;
    }

    public boolean isActive()
    {
        // Active only while the OR group has not yet succeeded.
        return !m_propositions.successfulSoFar();
    }

    public void setDelegate(Restrict delegate)
    {
        m_delegate = delegate;
    }

    /**
     * Writes the XQuery plan for this step into the provided OutputSequence.
     * @param nameTable contains QNames used during rendering.
     * @param outputStream is the output XML sequence.
     * @param level is the amount of indentation to insert.
     * @throws TLException if an exception occurs during writing.
     */
    public void render(
        final QNameTable nameTable,
        final OutputSequence outputStream,
        final int level)
            throws TLException
    {
        outputStream.storeElement(
            Logical.NAMESPACE_PREFIX,
            nameTable.get(Logical.NAMESPACE_URI, LOCAL_NAME),
            level,
            null,
            false);
        // getRestrict() is null until setDelegate() is called, so rendering requires a delegate.
        outputStream.storeText(getRestrict().getLexical(), level + 1, true);
    }

    /**
     * Returns the step type of an indirect restrict.
     * @return the step type of an indirect restrict.
     */
    public int getStepType()
    {
        return Logical.INDIRECT_RESTRICT;
    }

    /**
     * Returns true.
     * @return true.
     */
    public boolean isIgnorable()
    {
        return true;
    }
    
    /**
     * @see Proposition#getOrGroup();
     */
    public int getOrGroup()
    {
        return m_orGroup;
    }
    
    public boolean isPathPredicate()
    {
        return getRestrict().isPathPredicate();
    }

    public void failTo(
        final ExecutionPlan plan,
        final PhysicalStep branchTarget,
        final boolean clearStack)
    {
        // A failing branch that clears the delegate's stack count only when clearStack is set, or
        // 0 otherwise.
        Branch branch = new Branch(
                branchTarget,
                false,
                ((clearStack)?getRestrict().getToBeCleared():0));
        plan.insertAfter(branch, next());
    }

    public void failTo(
        final ExecutionPlan plan,
        final LogicalStep nextTermOfTheOrGroup,
        final boolean clearStack)
    {
        PhysicalStep contextStep = getRestrict().getContextStep();
        // Falls through to the next OR term, else the restrict's context step, else the plan's
        // tail.
        PhysicalStep branchTarget = (nextTermOfTheOrGroup != null)
            ? nextTermOfTheOrGroup.getEntryPoint()
            : ((contextStep == null)
                ? (PhysicalStep)plan.tail()
                : contextStep);
        failTo(plan, branchTarget, clearStack);
    }

    public void setDisjoint()
    {
    }

    public boolean isDisjoint()
    {
        // Always disjoint; setDisjoint() has no effect.
        return true;
    }

    public void succeedTo(
        final ExecutionPlan plan,
        final PhysicalStep disjointTarget)
    {
        assert(plan != null):
            "Restrict::succeedTo(): executionPlan is null.";
        // A succeeding branch jumps to disjointTarget without clearing the stack.
        Branch disjointBranch = new Branch(
            disjointTarget, true, 0);
        plan.insertAfter(disjointBranch, next());
    }

    public boolean isIgnoringStack()
    {
        return getRestrict().isIgnoringStack();
    }
    
	static Class indirectRestrictClassRef;

	static Class loadClass(String className) 
	{
		try {
		return  Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}    
}
