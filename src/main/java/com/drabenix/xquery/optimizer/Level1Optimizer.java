package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.Aggregate;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.optimized.CollectionCount;

/** 
 * The Level1Optimizer is the most basic form of optimization.  It replaces
 * physical steps with their optimized counterparts and simplifies
 * aggregates where the underlying collection allows it.
 */
class Level1Optimizer extends AbstractOptimizer
{
	//--- Constructors ---//
    
	/**
	 * Default constructor.
	 */
	Level1Optimizer()
	{ super(); }

    //--- Methods Inherited From Class AbstractOptimizer ---//

    // docs inherited from base class
    protected PlanStep physical(
        PhysicalStep step, OptimizationRecord record, ExecutionPlan plan, OptimizerData data
    ) throws TLException
    {
        // When step.optimize() returns a different object, that replacement is what the pass
        // continues from; aggregation checks apply only to steps that optimize to themselves.
        PhysicalStep optimized = step.optimize();

        if ( optimized != step ) {
            plan.replace(step, optimized);
        } else {
            // Only the '#' disposition is handled; any other disposition leaves the step as it is.
            switch ( optimized.getDisposition() ) {
                // aggregation disposition
                case Disposition.AGGREGATE :
                    // The cast to Provider assumes every step with the '#' disposition is a
                    // Provider.
                    optimized = checkAggregateOptimization(
                        (Provider) optimized, record, plan, data);
                break; }
        }

        return optimized;
    }

    //--- Auxiliary Methods for Textual Optimizations ---//

    /**
     * Validates effectiveness and necessity of an aggregation optimization.
     * A count over a directly loaded collection is replaced by a
     * {@link CollectionCount} when the collection supports document counts.
     */
    protected PhysicalStep checkAggregateOptimization(
        Provider aggregate, OptimizationRecord record, ExecutionPlan plan, OptimizerData data
    ) throws TLException
    {
        assert aggregate != null :
            "Level1Optimizer::checkAggregateOptimization(): aggregate is null.";

        assert plan != null :
            "Level1Optimizer::checkAggregateOptimization(): executionPlan is null.";

        PhysicalStep optimized = aggregate;
        Class aggregateClass = aggregate.getClass();

        // Exact class equality is used, so subclasses of Count or LoadDocument do not qualify; the
        // Class is looked up on first use and cached in a static field.
        if ( aggregateClass == (countClass != null ? countClass :
                ( countClass = classForName(
                    "com.drabenix.xquery.plan.physical.aggregate.Count"))) ) {

            Provider argument = ((Aggregate) aggregate).getArgument();
            // The argument must sit directly before the count in the plan, so deleting it and
            // replacing the count leaves no other step that depends on the loaded documents.
            if ( argument.getClass() == (loadDocumentClass != null ? loadDocumentClass :
                    ( loadDocumentClass = classForName(
                        "com.drabenix.xquery.plan.physical.LoadDocument"))) &&
                    argument.next() == aggregate ) {

                StaticContext context = StaticContext.getInstance();
                int queriableIndex = argument.getQueriableIndex();
                Queriable queryable = context.getQueriable(queriableIndex);
                if ( queryable.isFeatureSupported(
                    XQueryFeatures.COLLECTION_STATISTICS,
                    XQueryFeatures.DOCUMENT_COUNT, null) )
                {
                    // The lexical form is carried over from the count, so the replacement reports
                    // the same source text.
                    optimized = new CollectionCount(
                        aggregate.getLexicalForm(), queriableIndex);

                    // The argument is deleted before the replace; the method then returns the new
                    // step, so the pass continues after the CollectionCount.
                    plan.delete(argument);
                    plan.replace(aggregate, optimized);
                }
            }
        }

        return optimized;
    }


    //--- Private Members ---//

    /** Reflection shortcut. */
    static Class level1OptimizerClass;

    /** Reflection shortcut. */
    static Class countClass;

    /** Reflection shortcut. */
    static Class loadDocumentClass;

    //--- Private Methods ---//

    /** Reflection shortcut. */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
