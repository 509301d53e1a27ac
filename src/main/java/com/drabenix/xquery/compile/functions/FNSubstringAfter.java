/*
 * Folds fn:substring-after calls at compile time. simplify first checks a static collation
 * argument and logs a static error through the StaticContext singleton when it is not the
 * codepoint collation. It then picks a result from whichever of source and search are literals: an
 * empty search returns the source, two literals go to Strings.substringAfter, and a literal empty
 * source gives the zero-length string. Null means the call stays for run time.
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
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * FNSubstringAfter
 * 
 */
public class FNSubstringAfter implements Simplifier {
	public final static QName NAME = new QName(Namespaces.FN_URI, new CharString(
			"substring-after"));

	private static final FNSubstringAfter INSTANCE = new FNSubstringAfter();

	/**
	 * @return the instance of the function class
	 */
	public static FNSubstringAfter getInstance() {
		return INSTANCE;
	}

	private FNSubstringAfter() {
	}

	/**
	 * return, if possible, a simplified sequence of static values. If not
	 * return null.
	 */
	public Sequence simplify(ArgumentList arguments) throws TLException {
		assert (arguments != null) : "FNContains::simplify(): arguments is null.";

		// We can only use the codepoint collation
		if (arguments.getCount() == 3) {
			Sequence collationURI = arguments.argumentAt(2);
			if (collationURI.isStatic()) {
				CharArrayReference collation = ((LiteralExpression) arguments.argumentAt(2))
						.getValue();
				// The mismatch is only logged at level 2. No exception is thrown, so folding
				// continues, and the calls below take no collation.
				if (!collation.equals(Collation.CODEPOINT)) {
					StaticContext staticContext = StaticContext.getInstance();
					staticContext.log(2, StaticException
							.invalidCollationUri(collation.toString()));
				}
			}
		}

		assert (arguments.getCount() == 2 || arguments.getCount() == 3) : "FNSubstringAfter::simplify: arguments count != 2 or 3.";
		Sequence source = arguments.argumentAt(0);
		Sequence search = arguments.argumentAt(1);

		// An empty-sequence search returns the source argument as it is, even when that source is
		// itself the empty sequence.
		if (search.getCount() == 0)
			return source;

		if (search.isStatic()) {
			XSString searchVal = (XSString) ((LiteralExpression) search).getValue();
			if (searchVal.getLength() == 0)
				return (source.getCount() != 0) ? source : LiteralExpression.ZERO_LENGTH_STRING;
			if (source.isStatic()) {
				XSString result = new XSString();
				// An empty source sequence is searched as a zero-length string.
				XSString sourceVal = (source.getCount() == 0) ? new XSString()
						: (XSString) ((LiteralExpression) source).getValue();
				Strings.substringAfter(result, sourceVal, searchVal);
				// Empty results reuse the shared ZERO_LENGTH_STRING literal instead of wrapping a
				// new empty XSString.
				return (result.getLength() == 0) ? LiteralExpression.ZERO_LENGTH_STRING
						: new LiteralExpression(result);
			}
		}
		// Even when the search is not known, a source that is the empty sequence or a zero-length
		// literal folds to the zero-length string.
		if (source.isStatic() && (source.getCount() == 0 || ((XSString) ((LiteralExpression) source).getValue()).getLength() == 0))
			return LiteralExpression.ZERO_LENGTH_STRING;
		return null;
	}

	/** Load a class by name */
	/* synthetic */static Class class$(String s) {
		try {
			// Wraps ClassNotFoundException in NoClassDefFoundError with the same message.
			return Class.forName(s);
		}
		catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	/* synthetic */static Class fnSubstringAfterClass;

}
