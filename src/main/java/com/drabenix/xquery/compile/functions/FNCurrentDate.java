/*
 * Translates fn:current-date into an Environment provider that yields an xs:date through the name
 * "getCurrentDate". This class offers no compile-time folding, so the value is always produced by
 * the plan.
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
class FNCurrentDate implements Transformer {

	public static final QName NAME = new QName(
		Namespaces.FN_URI, new CharString("current-date")
	);

	private static final FNCurrentDate INSTANCE = new FNCurrentDate();

	public static FNCurrentDate getInstance() {
		return INSTANCE;
	}

	private FNCurrentDate() {
	}

	public
	Provider [] translateArgs(ExecutionPlan plan, ArgumentList arguments, SequenceType [] signature, SequenceType returnType, Provider target) throws TLException {
		// The function takes no arguments, so nothing is translated in advance, and translate
		// ignores args.
		return EMPTY_ARGS;
	}

	public final
	Provider translate(ExecutionPlan plan, ArgumentList arguments, Provider [] args, SequenceType returnType, Provider target) throws TLException {
		// The call's lexical text is passed to the provider along with the value type and the
		// accessor name.
		return (Provider) plan.add(new Environment(arguments.getOwner().getLexicalValue(), TypedValue.XS_DATE, "getCurrentDate"));
	}
//
//	EOF
//
}
