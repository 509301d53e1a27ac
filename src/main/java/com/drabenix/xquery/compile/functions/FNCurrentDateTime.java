/*
 * Translates fn:current-dateTime into an Environment provider of type xs:dateTime backed by the
 * name "getCurrentDateTime". It works the same way as fn:current-date but returns the full
 * date-time type, and no compile-time folding is offered.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Environment;
import com.drabenix.xquery.plan.physical.Provider;

public
class FNCurrentDateTime implements Transformer {

	public static final QName NAME = new QName(
		Namespaces.FN_URI, new CharString("current-dateTime")
	);

	private static final FNCurrentDateTime INSTANCE = new FNCurrentDateTime();

	public static FNCurrentDateTime getInstance() {
		return INSTANCE;
	}

	private FNCurrentDateTime() {
	}

	public
	Provider [] translateArgs(ExecutionPlan plan, ArgumentList arguments, SequenceType [] signature, SequenceType returnType, Provider target) throws TLException {
		// This is a zero-argument function, so EMPTY_ARGS is returned and translate never reads
		// args.
		return EMPTY_ARGS;
	}

	public final
	Provider translate(ExecutionPlan plan, ArgumentList arguments, Provider [] args, SequenceType returnType, Provider target) throws TLException {
		// The owning call's lexical value travels into the provider beside the value type and the
		// accessor name.
		return (Provider) plan.add(new Environment(arguments.getOwner().getLexicalValue(), TypedValue.XS_DATE_TIME, "getCurrentDateTime"));
	}
//
//	EOF
//
}
