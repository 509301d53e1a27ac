package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSUnsignedInt;
import com.drabenix.xquery.common.SourceIterator;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SequenceIterate;
import com.drabenix.xquery.plan.physical.flow.CheckIteration;

import java.util.Iterator;
import java.util.List;

/**
 * An XML representation of a data iteration step.
 */
public class Iterate extends AbstractLogicalStep {

    /** Selection identification reference. */
    protected int m_selection;

    /** Local name of this iterations's XML representation. */
    private static final CharArrayReference LOCAL_NAME =
        new CharString("iterate");

    /** Qualifying name for specified iteration step. */
    private static final String STEP = "step";

    /** Has this iteration been placed within the context of a SequenceIterate. */
    protected boolean m_isUnderControl;

    /** The sequence iterate instance controlling this iteration step. */
    private SequenceIterate m_sequenceIterate;

    /**
     * Builds an iteration over the given selection.
     * @param selection position of the data being iterated.
     */
    public Iterate(final int selection) {
        super();

        // Negative selections are rejected only when assertions are enabled.
        assert (selection >= 0) : "Iterate(): selection is negative.";
        m_selection = selection;
        m_isUnderControl = false;
    }

    /**
     * Returns the step type of an iterate.
     *
     * @return the step type of an iterate.
     */
    public final int getStepType() { return Logical.ITERATE; }

    /**
     * Does nothing.
     */
    public final void getOrigin(SourceIterator sourceIterator) {
    }

    /**
     * Writes the XQuery plan for this step into the provided
     * OutputSequence.
     * @param nameTable contains QNames used during rendering.
     * @param outputStream receives the XML representation of this plan.
     * @param level indentation level.
     * @throws TLException if an exception occurs during the rendering process.
     */
    public void render(
        final QNameTable nameTable,
        final OutputSequence outputStream,
        final int level) throws TLException {

        assert (nameTable != null) : "Iterate::render(): nameTable is null.";
        assert (outputStream != null) : "Iterate::render(): outputSequence is null.";
        XSUnsignedInt selectionValue = new XSUnsignedInt();

        // Write logical element.
        outputStream.storeElement(
            Logical.NAMESPACE_PREFIX,
            nameTable.get(Logical.NAMESPACE_URI, LOCAL_NAME),
            level,
            null,
            false);
        // Write selection attribute.
        selectionValue.attachInteger(m_selection);
        // The iterated selection is written as the "step" attribute, unlike Load's "selection".
        outputStream.storeAttribute(
            null,
            nameTable.get(null, STEP),
            selectionValue,
            level + 1,
            null, null,
            true);
    }

    /**
     * Returns false.
     *
     * @return false.
     */
    public final boolean isEmpty() { return false; }

    /**
     * Returns the position of the data being iterated.
     */
    public final int getSelection() { return m_selection; }

    /**
     * Returns true once this iteration is controlled by a SequenceIterate.
     */
    public final boolean isUnderControl() { return m_isUnderControl; }

    /**
     * Select an execution strategy for iterating the context delimited
     * by the specified logical selection instance.
     * @param executionPlan plan containing the context being iterated.
     * @param context selection delimiting the context being iterated.
     */
    public final void flowTo(
        final ExecutionPlan executionPlan,
        final LogicalSelection context) {

        // Must run before scheduleForReset(), which needs the SequenceIterate created here.
        m_isUnderControl = true;

        // Access context provider and determine its scope.
        Provider iterationPoint = (Provider) context.getEntryPoint();
        // The SequenceIterate goes after the last step in this iterate's scope and one scope
        // deeper.
        PlanStep last = ExecutionPlan.lastInScope(this);
        assert (last != null) : "Iterate::flowTo(): last is null.";

        // Enclose iterated context within a SequenceIterate.
        m_sequenceIterate = new SequenceIterate(iterationPoint);
        executionPlan.insertAfter(m_sequenceIterate, last);
        m_sequenceIterate.setScope(m_scope + 1);

        // Mark the boundary of the iterated sequence.
        CheckIteration checkIteration =
            new CheckIteration(iterationPoint, m_sequenceIterate);

        // Find last step somehow impacted by this code.
        PlanStep searchPoint = context.next();
        int contextScope = context.getScope();
        // Skips deeper steps, ignorable logical steps and 'p' physical steps; the plan must end in
        // a step that stops this loop, or searchPoint becomes null.
        while (checkIterationStep(searchPoint, contextScope))
            searchPoint = searchPoint.next();

        // Insert this check just before searchPoint;
        executionPlan.insertBefore(checkIteration, searchPoint);
        // The check sits at the iterated context's scope, not at the iterate's own scope.
        checkIteration.setScope(contextScope); 
    }

    protected final boolean checkIterationStep(
        final PlanStep step,
        final int iteratedContextScope) {
            // True means the step still belongs to the iterated context, so the check goes further
            // down the plan.
            return (step.getScope() > iteratedContextScope)
                || ((step.isLogical())
                    ? ((LogicalStep)step).isIgnorable()
                    : step.getDisposition() == Disposition.PUSHDOWN);
    }

    public final void scheduleForReset(final List providers) {
        // A null or empty list does nothing.
        if ((providers != null) && !providers.isEmpty()) {
            Iterator iterator = providers.iterator();
            while (iterator.hasNext()) {
                m_sequenceIterate.addProviderToReset(
                    (Provider) iterator.next());
            }
        }
    }
    
	static Class iterateClassRef;

	static Class loadClass(String className) 
	{
		try {
		return  Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}    
	}
  
}
