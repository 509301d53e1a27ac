/*
 * Pairs the first step of a plan step chain with the provider that step chain feeds into a hash
 * join. getCachedSequence walks the chain through next() and returns the first non-logical step
 * that is a cached provider, or null when there is none or the chain is empty. install emits code
 * for each non-logical step in chain order and skips logical ones.
 */
package com.drabenix.xquery.plan.physical.join;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.Cached;

public class HashOperand {
	
	private final PhysicalStep m_firstStep;

	private final Provider m_operand;
	
	public HashOperand (PhysicalStep firstStep, Provider operand) {
		m_firstStep = firstStep;

		m_operand = operand;
	}
	
	public final PhysicalStep getFirstStep() 
	{
		return m_firstStep;
	}
	
	public final Provider getOperand() 
	{
		return m_operand;
	}
	
	public final Cached getCachedSequence() 
	{
		Cached result = null;
		
		for (PlanStep planStep = m_firstStep; planStep != null; planStep = planStep.next()) {
			if (!planStep.isLogical()
				&& ((PhysicalStep) planStep).isProvider()
				&& ((Provider)planStep).isCached()) {
				result = (Cached)planStep;
				break;
			}
		}
		
		return result;
	}
	
	public final void install(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) 
	{
		for (PlanStep planStep = m_firstStep; planStep != null; planStep = planStep.next()) {
			if (!planStep.isLogical()) {
				((PhysicalStep) planStep).install(compilerCache, byteCodeOutputStream);
			}
		}
	}
	
}
