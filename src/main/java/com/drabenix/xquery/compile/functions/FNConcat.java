/*
 * Folds fn:concat at compile time when every argument is a literal, and otherwise translates the
 * call into a Concat provider over the argument providers. translateArgs returns null, and
 * translate casts whatever array it receives to Argument[].
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Concat;

public
class FNConcat implements Simplifier, Transformer {

	public static final QName NAME = new QName(
		Namespaces.FN_URI, new CharString("concat")
	);

	private static final FNConcat INSTANCE = new FNConcat();

	public static FNConcat getInstance() {
		return INSTANCE;
	}

	private FNConcat() {
	}

	public 
	Sequence simplify(ArgumentList arguments) throws TLException {

		int count = arguments.getCount();
		// A call with no arguments gives the zero-length string literal.
		if (count == 0) {
			return LiteralExpression.ZERO_LENGTH_STRING;
		}

		// With every argument static, empty arguments count as zero-length strings; concat("a",
		// (), "b") skips the middle one and yields "ab".
		if (arguments.isStatic()) {
			Sequence argument = arguments.argumentAt(0);
			if (argument.getCount() == 0) {
				argument = LiteralExpression.ZERO_LENGTH_STRING;
			}
			// A single argument is returned as it is, already replaced by the zero-length literal
			// when empty.
			if (count == 1) {
				return argument;
			}
			XSString argumentValue = (XSString) ((LiteralExpression) argument).getValue();
			// result is a new XSString built from the first value, and each later value is
			// appended with result as both target and left operand.
			XSString result = new XSString(argumentValue);
			for (int i = 1; i < count; i += 1) {
				argument = arguments.argumentAt(i);
				if (argument.getCount() == 0) {
					continue;
				}
				argumentValue = (XSString) ((LiteralExpression) argument).getValue();
				Strings.concat(result, result, argumentValue);
			}
			// very long results are left for evaluation at run time
			if (result.length() < SIZE_THRESHOLD) {
				return new LiteralExpression(result);
			}
		}

		return null;
	}


	public
	Provider [] translateArgs(ExecutionPlan plan, ArgumentList arguments, SequenceType [] signature, SequenceType returnType, Provider target) throws TLException {
		return null;
	}

	public
	Provider translate(ExecutionPlan plan, ArgumentList arguments, Provider [] arg, SequenceType returnType, Provider target) {
		return (Provider) plan.add(new Concat(arguments.getOwner().getLexicalValue(), (Argument []) arg));
	}

	static final SequenceType XS_STRING = new SequenceType(BaseAtomicType.XS_STRING, SequenceType.EXACTLY_ONE);

	/**
	 * Length limit in result.length() units: a folded concatenation becomes a literal only while
	 * it stays below 20000.
	 */
	private static final int SIZE_THRESHOLD = 20000;

//
//	EOF
//
}
