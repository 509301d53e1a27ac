package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * The translation of a function call into plan steps.
 */
public interface Transformer {

	/**
	 * The arguments of a call without arguments.
	 */
	public static final Provider[] EMPTY_ARGS = new Provider[0];

	/**
	 * Translates the arguments of a call.
	 *
	 * @param plan The plan being built.
	 * @param arguments The arguments of the call.
	 * @param signature The argument types of the chosen signature.
	 * @param returnType The return type.
	 * @param context The provider of the context item.
	 * @return The argument providers, or null for the default translation.
	 */
	Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments, SequenceType[] signature, SequenceType returnType, Provider context) throws TLException;

	/**
	 * Translates the call itself.
	 *
	 * @param plan The plan being built.
	 * @param arguments The arguments of the call.
	 * @param args The argument providers.
	 * @param returnType The return type.
	 * @param context The provider of the context item.
	 * @return The provider of the call's result.
	 */
	Provider translate(ExecutionPlan plan, ArgumentList arguments, Provider[] args, SequenceType returnType, Provider context) throws TLException;
}
