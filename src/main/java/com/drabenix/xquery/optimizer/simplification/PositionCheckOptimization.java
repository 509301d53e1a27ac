package com.drabenix.xquery.optimizer.simplification;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.Counter;
import com.drabenix.xquery.plan.physical.Last;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Position;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.optimized.LastCheck;
import com.drabenix.xquery.plan.physical.optimized.PositionCheck;

/**
 * Optimization which removes any Compare step and instead attaches the
 * comparison directly to a position or last step.
 * 
 */
public class PositionCheckOptimization extends Optimization
{
	/**
	 * Constructor.
	 * 
	 * @param restriction  the Restrict step conducting a comparison operation
	 * @param isLeftLeaning true if the Position or Last step is at the left-end
	 * of the comparison operation
	 */
	public PositionCheckOptimization(Restrict restriction, boolean isLeftLeaning)
	{
		assert restriction != null : "PositionCheckOptimization(): restriction is null.";
		m_restriction = restriction;
		m_isLeftLeaning = isLeftLeaning;
	}

	/**
	 * Answers true; this optimization is prohibitive.
	 * 
	 * @see com.drabenix.xquery.optimizer.Optimization#isProhibitive()
	 */
	public final boolean isProhibitive()
	{
		return true;
	}

	/**
	 * Optimizes a given logical step in the context of the given plan.
	 * 
	 * @param plan the plan
	 * @param logical the logical step
	 * @return null
	 * @see com.drabenix.xquery.optimizer.Optimization#optimize(com.drabenix.xquery.plan.ExecutionPlan,
	 *      com.drabenix.xquery.plan.logical.LogicalStep)
	 */
	public final LogicalStep optimize(
		ExecutionPlan plan,
		LogicalStep logical)
	{
		// Removes the Compare step from the restriction. What the '?' selector means is defined by
		// Restrict, so the cast assumes that step is a Compare.
		Compare compare = (Compare) m_restriction.extract(false, Disposition.COMPARE);
		int operator;
		Provider valueProvider;
		Position position;
		// The Position step always ends up as the left operand. If it sat on the right, the
		// operator is reversed, so that "3 < position()" is checked as "position() > 3".
		if (m_isLeftLeaning)
		{
			valueProvider = compare.getRightHandSide().getActual();
			position = (Position) compare.getLeftHandSide().getActual();
			operator = compare.getOperator();
		}
		else
		{
			valueProvider = compare.getLeftHandSide().getActual();
			position = (Position) compare.getRightHandSide().getActual();
			operator = compare.getReverseOperator();
		}

		// Takes the Counter step out of the restriction. It can be null, in which case no Counter
		// is re-inserted.
		Counter counter = (Counter) m_restriction.extract(false, Disposition.CONCRETE_COUNTER);

		PhysicalStep physical;
		// The constant path applies only when the other operand is a constant whose type conforms
		// to type code 33. Otherwise the value is evaluated at run time through its provider.
		if (valueProvider.getDisposition() == Disposition.CONSTANT
			&& AnalysisTools.conformDataType(
				valueProvider.getType(),
				TypedValue.XS_INTEGER))
		{
			Constant constant = (Constant) valueProvider;
			physical = new PositionCheck(
				operator,
				m_restriction.getContextStep(),
				constant.getValue(),
				position,
				!m_restriction.isExpressionFilter());
			// The PositionCheck replaces every use of the restriction. It is then placed after the
			// Counter so that the counter has advanced before the check reads the position.
			plan.replaceAll(m_restriction, physical);
			if (counter != null)
			{
				plan.insertAfter(counter, physical);
			}
		}
		else
		{
			Provider context = m_restriction.getContextStep();
			// A LastCheck is used only when the operand is exactly a Last, with no subclasses, and
			// the context step is not dependent.
			if (valueProvider.getClass() == Last.class && !context.isDependent())
			{
				physical = new LastCheck(context);
			}
			else
			{
				physical =
					new PositionCheck(
						operator,
						context,
						valueProvider,
						position,
						true);
			}

			// The value computed here is never used. On this path the plan is not modified.
			PlanStep next =
				(m_isLeftLeaning)
					? compare.getLeftHandSide().next()
					: m_restriction.next();
		}

		// Always returns null. The plan is changed in place, and only on the constant path.
		return null;
	}

	/**
	 * Records this optimization
	 * @param record the record to which this optimization is reported
	 * @param isBlocked true if this optimization was blocked
	 * @see com.drabenix.xquery.optimizer.Optimization#record(
	 *      com.drabenix.xquery.optimizer.OptimizationRecord, boolean)
	 */
	public void record(OptimizationRecord record, boolean isBlocked)
		throws TLException
	{
		// Reports only when the record asks for GENERAL_OPTIMIZATION. The same "position-check" name is used
		// for both the applied and the blocked case.
		if (record.isOfInterest(OptimizationRecord.GENERAL_OPTIMIZATION) == true)
		{
			if (isBlocked == true)
			{
				record.onBlockedOptimization(
					"position-check",
					m_restriction.getLexical(),
					OptimizationRecord.GENERAL_OPTIMIZATION,
					m_restriction,
					null);
			}
			else
			{
				record.onOptimization(
					"position-check",
					m_restriction.getLexical(),
					OptimizationRecord.GENERAL_OPTIMIZATION,
					m_restriction);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Instance Variables
	////////////////////////////////////////////////////////////////////////////

	/**
	 * The Restrict step conducting a comparison operation
	 */
	private final Restrict m_restriction;

	/**
	 * Whether the Position or Last step is at the left-end of the comparison
	 * operation
	 */
	private final boolean m_isLeftLeaning;

}
