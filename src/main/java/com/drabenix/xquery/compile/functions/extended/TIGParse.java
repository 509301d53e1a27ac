package com.drabenix.xquery.compile.functions.extended;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Decorator and simplifier for parse; its base is the virtual base.
 */
public class TIGParse implements Decorator, Simplifier, Transformer {
	/**
	 * Returns the virtual base.
	 */
	public final MetaReferenceSet getBase(ArgumentList arguments)
		throws TLException {
		return StaticContext.getVirtualBase();
	}

	/*
	 * Overrides Simplifier.simplify().
	 */
	public final Sequence simplify(ArgumentList arguments) throws TLException {
		assert arguments != null : "TIGParse::simplify(): arguments is null.";
		// At least one argument is required because the first one decides whether the call folds
		// to empty.
		assert arguments.getCount() > 0 : "TIGParse::simplify(): no arguments.";
	
		// A statically empty first argument folds the call to the empty sequence; null means no
		// simplification.
		if (arguments.argumentAt(0).getCount() == 0) {
			return Expression.EMPTY;
		}
		
		return null;
	}

	public final Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments,
			SequenceType[] expectedTypes, SequenceType newType,
			Provider contextStep) throws TLException {

		// Returns null and adds nothing to the plan.
		return null;
	}

	public final Provider translate(ExecutionPlan plan, ArgumentList arguments,
			Provider[] translated, SequenceType newType, Provider contextStep)
			throws TLException {
		// Returns null without building a provider.
		return null;
	}
}
