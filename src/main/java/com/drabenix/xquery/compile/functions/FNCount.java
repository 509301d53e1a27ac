/*
 * Compiles fn:count. A statically known argument folds to an xs:integer literal of its item count;
 * any other call is translated into a Count aggregate provider fed by the translated argument.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.aggregate.Count;

public
class FNCount implements Simplifier, Transformer {

	public static final QName NAME = new QName(
		Namespaces.FN_URI, new CharString("count")
	);

	private static final FNCount INSTANCE = new FNCount();

	public static FNCount getInstance() {
		return INSTANCE;
	}

	private FNCount() {
	}

	public
	Sequence simplify(ArgumentList arguments) throws TLException {

		assert arguments != null : "FNCount::simplify: arguments is null.";

		Sequence argument = arguments.argumentAt(0);

		// The shared EMPTY expression is matched by identity and gives the literal 0 without
		// building a new integer.
		if (argument == Expression.EMPTY) {
			return LiteralExpression.ZERO;
		} else if (argument.isStatic()) {
			// A static argument's count is its number of items; for example, a literal sequence of
			// three items folds to 3.
			int count = argument.getCount();
			try {
				XSInteger result = new XSInteger();
				result.attachInteger(count);
				return new LiteralExpression(result);
			} catch (TLException e) {
				assert false;
				return null;
			}
		}
		return null;
	}

	public Provider [] translateArgs(ExecutionPlan plan, ArgumentList arguments, SequenceType [] signature, SequenceType returnType, Provider target) throws TLException {

		assert arguments != null &&
			arguments.getCount() == 1 &&
			arguments.argumentAt(0) != null : "FNCount::translateArgs(): arguments invalid.";

		// Exactly one provider, the argument translated toward the same target; translate reads it
		// as args[0].
		return new Provider [] {
			arguments.argumentAt(0).translate(plan, target),
		};
	}

	public Provider translate(ExecutionPlan plan, ArgumentList arguments, Provider [] args, SequenceType returnType, Provider target) {
		return (Provider) plan.add(new Count(arguments.getOwner().getLexicalValue(), args[0]));
	}

//
//	EOF
//
}
