package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.sequence.SubSequence;

/**
 * FNSubSequence
 * 
 */
public class FNSubSequence implements Decorator, Transformer {

	private FNSubSequence() {
	}

	/**
	 * function returns a meta ref set describing the argument
	 */
	public final MetaReferenceSet getBase(ArgumentList argumentList) throws TLException {

		// The result describes only the first argument, the sequence being sliced, since
		// subsequence returns some of its items.
		return argumentList.argumentAt(0).getMetaInfo();
	}

	/**
	 * Translate a subsequence expression into an iterator. The arguments must be
	 * converted to {@link SaveAtomic Atomic storage} iterators.
	 */
	public Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList arguments, SequenceType[] types,
			SequenceType outputType, Provider contextStep) throws TLException {

		Provider	startItr, lengthItr;
		Argument start, length;
		int argCount = arguments.getCount();

		// Get a function to return the starting point.
		startItr = arguments.argumentAt(1).translate(executionPlan, contextStep);
		// Start is wrapped in an Argument that coerces it to BOUNDS_TYPE and carries the function
		// and argument text, presumably for error messages.
		start = new Argument(arguments.getOwner().getLexicalValue(), arguments.argumentAt(1).getLexicalValue(),
				startItr, BOUNDS_TYPE, InputMode.NAVIGATE_CONTENT);
		executionPlan.add(start);

		// If present, get the length function
		if (argCount == 3) {
			lengthItr = arguments.argumentAt(2).translate(executionPlan, contextStep);
			length = new Argument(arguments.getOwner().getLexicalValue(), arguments.argumentAt(2)
					.getLexicalValue(), lengthItr, BOUNDS_TYPE, InputMode.NAVIGATE_CONTENT);
			executionPlan.add(length);
		}
		else
			length = null;

		// The order is fixed: translate reads index 0 as start, 1 as length, which is null for the
		// two-argument form, and 2 as the input sequence.
		return new Provider[] { start, length, arguments.argumentAt(0).translate(executionPlan, contextStep) };
	}

	/**
	 * Translate a subsequence expression. Transform the arguments into an
	 * iterator.
	 */
	public final Provider translate(ExecutionPlan executionPlan, ArgumentList arguments,
			Provider[] translatedArgs, SequenceType returnType, Provider contextStep)
			throws TLException {

		Argument startArg = (Argument) translatedArgs[0];
		Argument lengthArg = (Argument) translatedArgs[1];

		SaveAtomic starter = new SaveAtomic(startArg);
		// Each bound is stored by a SaveAtomic placed right after its Argument in the plan, so the
		// value is saved once before SubSequence reads it.
		executionPlan.insertAfter(starter, startArg);
		SaveAtomic lengther;
		if (lengthArg != null) {
			lengther = new SaveAtomic(lengthArg);
			executionPlan.insertAfter(lengther, lengthArg);
		}
		else
			lengther = null;

		return (Provider) executionPlan.add(new SubSequence(arguments.getOwner()
				.getLexicalValue(), translatedArgs[2], starter, lengther));
	}

	/**
	 * @return the instance of the function class
	 */
	public static final FNSubSequence getInstance() {
		return INSTANCE;
	}

	// Data:
	private static final FNSubSequence INSTANCE = new FNSubSequence();

	/**
	 * the coercion type defined by the function signature
	 */
	private static final SequenceType BOUNDS_TYPE = new SequenceType(BaseAtomicType.FS_NUMERIC,
			SequenceType.EXACTLY_ONE);
}
