/*
 * Implements fn:zero-or-one. simplify resolves static arguments at compile time. For a dynamic
 * argument, translateArgs wraps its provider in an EmptyOrSingleCheck, and translate then adds
 * that checked provider to the plan unchanged. translateArgs must run before translate, because
 * translate expects exactly that one provider in impls.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.verify.EmptyOrSingleCheck;

/**
 * <code>FNZeroOrOne</code> represents a shared instance of the
 * fn:zero-or-one function.
 */

public class FNZeroOrOne extends FNOccurrenceCheck
{
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("zero-or-one"));
	private static final FNZeroOrOne INSTANCE = new FNZeroOrOne();

	public static FNZeroOrOne getInstance()
	{
		return INSTANCE;
	}

	private FNZeroOrOne() { }

	public final Sequence simplify(ArgumentList arguments) throws TLException
	{
		assert arguments.getCount() == 1 : "FNZeroOrOne::simplify: arguments count != 1.";
		Sequence argument = arguments.argumentAt(0);

		if (argument == Expression.EMPTY)
			return Expression.EMPTY;
		if (argument.isStatic())
		{
			// A static argument with exactly one item is returned as is. Any other count, such as
			// 3, reports StaticException.zeroOrOne through the static context, and the call is
			// replaced by the empty expression.
			int count = argument.getCount();

			if (count == 1)
				return argument;

			// this function must raise an error
			StaticContext.getInstance().error(
				StaticException.zeroOrOne()
			);

			return Expression.EMPTY;
		}

		// For a dynamic argument, fn:data is pushed down to the argument when the owning call has
		// it applied, and null is returned.
		if (arguments.getOwner().isFNDataApplied())
			argument.callFnData();
		return null;
	}

	public final Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments, SequenceType[] signature, SequenceType result, Provider context) throws TLException
	{
		assert arguments != null : "FNZeroOrOne::translateArgs(): arguments is null.";
		assert arguments.getCount() == 1 && arguments.argumentAt(0) != null : "FNZeroOrOne::translateArgs(): first argument invalid.";

		Sequence seq = arguments.argumentAt(0);
		Provider arg = seq.translate(plan, context);
		// The check wraps the argument's translated provider and carries the argument's lexical
		// value and an error code.
		return new Provider[]{new EmptyOrSingleCheck(seq.getLexicalValue(), arg, "xq-dynamic-10002")};
	}

	public final Provider translate(ExecutionPlan plan, ArgumentList arguments, Provider[] impls, SequenceType returnType, Provider context) throws TLException
	{
		assert(impls != null && impls.length == 1 && impls[0] != null) : "FNZeroOrOne::translate(): arguments is invalid.";

		// Return Argument
		return (Provider)plan.add(impls[0]);
	}
}
