/*
 * Folds fn:compare at compile time when both strings are literals, producing an xs:integer literal
 * through Strings.compare. Empty operands fold to the empty sequence, and all other calls return
 * null so they run at runtime. A literal collation URI other than the codepoint collation is
 * logged through the static context, but folding still goes ahead.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Collation;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public
class FNCompare implements Simplifier {

	public static final QName NAME = new QName(
		Namespaces.FN_URI, new CharString("compare")
	);

	private static final FNCompare INSTANCE = new FNCompare();

	public static FNCompare getInstance() {
		return INSTANCE;
	}

	private FNCompare() {
	}

	public
	Sequence simplify(ArgumentList arguments) throws TLException {

		assert arguments != null : "FNContains::simplify(): arguments is null.";

		// Only a literal third argument is inspected; a collation known only at runtime is not
		// checked here, and the check comes before the count assertion.
		if (arguments.getCount() == 3) {
			Sequence collationURI = arguments.argumentAt(2);
			if (collationURI.isStatic()) {
				CharArrayReference collation = ((LiteralExpression) collationURI).getValue();
				if (! collation.equals(Collation.CODEPOINT)) {
					StaticContext staticContext = StaticContext.getInstance();
					staticContext.log(2, StaticException.invalidCollationUri(collation.toString()));
				}
			}
		}

		assert arguments.getCount() == 2 || arguments.getCount() == 3 : "FNStartsWith::simplify(): arguments count != 2 and != 3.";

		Sequence argument1 = arguments.argumentAt(0);
		int count1 = argument1.getCount();
		Sequence argument2 = arguments.argumentAt(1);
		int count2 = argument2.getCount();
		// Either operand empty makes the result empty, so compare((), "a") becomes the empty
		// sequence even though one side is known.
		if (count1 == 0 || count2 == 0) {
			return Expression.EMPTY;
		}
		assert count1 == 1 : "FNStartsWith::simplify(): argument1 count != 1.";
		assert count2 == 1 : "FNStartsWith::simplify(): argument2 count != 1.";

		// Both operands must be literals; one literal and one runtime value still returns null.
		if (argument1.isStatic() && argument2.isStatic()) {
			XSInteger result = new XSInteger();
			Strings.compare(result, (XSString) ((LiteralExpression) argument1).getValue(), (XSString) ((LiteralExpression) argument2).getValue());
			return new LiteralExpression(result);
		}

		return null;
	}

//
//	EOF
//
}
