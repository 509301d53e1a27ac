package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreProcessingInstruction;

/**
 * PIExpression
 * This class implements a processing instruction expression.
 *
 */
public class PIExpression extends NamedNode {
    /**
     * Default constructor.
     * @param   target              The target of the processing instruction
     * @param   content             Processing instruction content
     */
    public PIExpression(Sequence target, Sequence content) {
        super(target, content);
    }

    /**
     * Private copy constructor.
     * @param   piExpression        The PI to copy
     */
    private PIExpression(PIExpression piExpression) {
        super(piExpression);
    }

    /**
     * Returns the node type for this item.
     * @return  The node type for this item (processing instruction).
     */
    public int getNodeType() {
        return 7;
    }

    /**
     * Sets the sequence type for this item.
     * @param   nodeName            The XPath qualified name for this PI.
     * @exception TLException       Exception thrown because of a circular
     *                              dependency.
     */
    protected void setSequenceType(TypedValue nodeName) throws TLException {
        setSequenceType(
            new SequenceType(SimpleNode.PROCESSING_INSTRUCTION, SequenceType.EXACTLY_ONE));
    }

    /**
     * Simplifies this expression.
     * @return  The simplified expression.
     * @exception TLException           Any exception thrown during simplify()
     */
    public Sequence simplify() throws TLException {
        // The simplified node is passed through fnData, so later stages see the typed data of the
        // node rather than the bare simplified expression.
        return fnData(super.simplify());
    }

    /**
     * Copies this expression.
     * @return  A copy of this expression.
     */
    public Sequence copy() {
        return new PIExpression(this);
    }

    /**
     * Translates the node expression for execution.
     * @param   executionPlan   Execution plan.
     * @param   contextStep     The context step.
     * @return  The step.
     * @exception TLException
     */
    public final Provider translate(
        ExecutionPlan           executionPlan,
        Provider                contextStep


    ) throws TLException {

        // The name is read here and again through getName() below; both calls are expected to
        // return the same sequence.
        Sequence                name = getName();
        Provider                ret = null;

        // With no name there is no store step and no extra scope; the value is composed straight
        // into the plan instead.
        if (name != null) {
            executionPlan.addComposition();
            // The name and value steps are translated one scope deeper, and decreaseScope() below
            // must pair with this call or later steps land at the wrong depth.
            executionPlan.increaseScope();
            Provider            nameStep = getName().translate(
                                    executionPlan, contextStep);
            Provider            valueStep = getValue().translate(
                                    executionPlan, contextStep);

            // The store step takes the plan depth after increaseScope(), so it sits at the same
            // depth as the name and value steps.
            executionPlan.add(
                new StoreProcessingInstruction(nameStep, valueStep,
                    executionPlan.getDepth(), m_lexicalValue));

            // The name step, not the store step, is handed back as this expression's provider.
            ret = nameStep;
            executionPlan.decreaseScope();
        } else
            ret = getValue().compose(executionPlan, contextStep);

        return ret;
    }

}
