/*
 * Folds fn:substring-before calls at compile time. A static collation argument other than the
 * codepoint collation is only logged through StaticContext and does not stop simplification. An
 * empty-sequence argument gives the empty sequence, a literal zero-length source or search gives
 * the zero-length string, and two literals are passed to Strings.substringBefore. Any other mix
 * returns null and leaves the call for run time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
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

/**
 * FNSubstringBefore
 * 
 */
public class FNSubstringBefore implements Simplifier {
	public final static QName NAME = new QName(Namespaces.FN_URI, new CharString(
			"substring-before"));

	private static final FNSubstringBefore INSTANCE = new FNSubstringBefore();

	/**
	 * @return the instance of the function class
	 */
	public static FNSubstringBefore getInstance() {
		return INSTANCE;
	}

	private FNSubstringBefore() {
	}

	public Sequence simplify(ArgumentList arguments) throws TLException {
		assert (arguments != null) : "FNContains::simplify(): arguments is null.";

		// We can only use the codepoint collation
		if (arguments.getCount() == 3) {
			Sequence collationURI = arguments.argumentAt(2);
			if (collationURI.isStatic()) {
				CharArrayReference collation = ((LiteralExpression) arguments.argumentAt(2))
						.getValue();
				// Logged at level 2 only, so the folding below still runs, and it takes no
				// collation argument.
				if (!collation.equals(Collation.CODEPOINT)) {
					StaticContext staticContext = StaticContext.getInstance();
					staticContext.log(2, StaticException
							.invalidCollationUri(collation.toString()));
				}
			}
		}

		assert (arguments.getCount() == 2 || arguments.getCount() == 3) : "FNSubstringBefore::simiplify: arguments count != 2.";

		Sequence source = arguments.argumentAt(0);
		Sequence search = arguments.argumentAt(1);

		// The test is by identity against the shared Expression.EMPTY, so only that instance
		// counts as an empty argument here.
		if (source == Expression.EMPTY || search == Expression.EMPTY) {
			return Expression.EMPTY;
		}

		// Past the EMPTY check, each argument is expected to hold exactly one item.
		assert (source.getCount() == 1) : "FNSubstringBefore::simplify: argument1 count != 1.";
		assert (search.getCount() == 1) : "FNSubstringBefore::simplify: argument2 count != 1.";

		// val1 is set only when the source is static. Strings.substringBefore below is reached
		// only under that same condition, so it never receives null.
		XSString val1 = null;
		if (source.isStatic()) {
			val1 = (XSString) ((LiteralExpression) source).getValue();
			if (val1.getLength() == 0)
				return LiteralExpression.ZERO_LENGTH_STRING;
		}

		if (search.isStatic()) {
			XSString val2 = (XSString) ((LiteralExpression) search).getValue();
			// An empty search string matches at position zero, so nothing comes before it and the
			// result is "".
			if (val2.getLength() == 0)
				return LiteralExpression.ZERO_LENGTH_STRING;
			if (source.isStatic()) {
				XSString result = new XSString();
				Strings.substringBefore(result, val1, val2);
				return (result.getLength() == 0) ? LiteralExpression.ZERO_LENGTH_STRING
						: new LiteralExpression(result);
			}
		}

		// Reached when the search is dynamic, or when the search is a non-empty literal but the
		// source is dynamic.
		return null;
	}

	/** Load a class by name */
	/* synthetic */static Class class$(String s) {
		// Wraps ClassNotFoundException in NoClassDefFoundError with the same message.
		try {
			return Class.forName(s);
		}
		catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	/* synthetic */static Class fnSubstringBeforeClass;

}
