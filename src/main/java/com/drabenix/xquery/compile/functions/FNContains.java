/*
 * Folds fn:contains at compile time where the answer is already known. An empty or zero-length
 * search string is always contained, and a literal non-empty search string is never found in an
 * empty or zero-length literal source. Two literals are decided by Strings.contains. Every other
 * call returns null and runs at runtime, and a literal collation other than codepoint is only
 * logged.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Collation;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public
class FNContains implements Simplifier {

	public static final QName NAME = new QName(
		Namespaces.FN_URI, new CharString("contains")
	);

	private static final FNContains INSTANCE = new FNContains();

	public static FNContains getInstance() {
		return INSTANCE;
	}

	private FNContains() {
	}

	public
	Sequence simplify(ArgumentList arguments) throws TLException {

		assert arguments != null : "FNContains::simplify(): arguments is null.";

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

		Sequence argument1 = arguments.argumentAt(0);
		Sequence argument2 = arguments.argumentAt(1);

		if (argument2.getCount() == 0) {
			return FNTrue.TRUE;
		}
		// length2 stays 0 unless the search string is a literal, so the later length2 > 0 tests
		// also require a literal search string.
		int length2 = 0;
		if (argument2.isStatic()) {
			length2 = ((LiteralExpression) argument2).getValue().getLength();
			if (length2 == 0) {
				return FNTrue.TRUE;
			}
		}
		if (argument1.getCount() == 0) {
			// contains((), "a") folds to false, but contains((), $s) with a runtime $s returns
			// null, because $s might be zero-length, which would make the result true.
			return length2 > 0 ? FNFalse.FALSE : null;
		}
		if (argument1.isStatic() && ((LiteralExpression) argument1).getValue().getLength() == 0 && length2 > 0) {
			return FNFalse.FALSE;
		}
		if (argument1.isStatic() && argument2.isStatic()) {
			// The Strings.contains result is compared by identity with XSBoolean.TRUE to choose
			// the shared FNTrue or FNFalse expression.
			return Strings.contains((XSString) ((LiteralExpression) argument1).getValue(), (XSString) ((LiteralExpression) argument2).getValue()) == XSBoolean.TRUE
				? FNTrue.TRUE
				: FNFalse.FALSE;
		}

		return null;
	}

//
//	EOF
//
}
