/*
 * Folds fn:substring calls at compile time where the arguments allow it. When every argument is
 * static, an empty-sequence argument yields the empty sequence, and otherwise Strings.substring
 * computes a literal result with or without a length. When only the start (two arguments) or only
 * the length (three arguments) is a literal, Strings.substringRound rounds it and some values
 * settle the outcome: a start of 1 or less returns the source unchanged, and a length of 0 or
 * certain negative codes returns the zero-length string. All other cases return null and leave the
 * call for run time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * FNSubstring
 * 
 */
public class FNSubstring implements Simplifier {
	public final static QName NAME = new QName(Namespaces.FN_URI, new CharString("substring"));

	private static final FNSubstring INSTANCE = new FNSubstring();

	public static FNSubstring getInstance() {
		return INSTANCE;
	}

	private FNSubstring() {
	}

	public Sequence simplify(ArgumentList arguments) throws TLException {
		assert (arguments != null) : "FNSubstring::simplify(): expression is null.";
		int argCount = arguments.getCount();
		assert (argCount == 2 || argCount == 3) : "FNSubstring::simplify(): arguments count != 2 and != 3.";

		if (arguments.isStatic()) {
			Sequence string = arguments.argumentAt(0);
			Sequence start = arguments.argumentAt(1);
			// Stays null with two arguments, so the EMPTY test below can then match only the first
			// two arguments.
			Expression length = null;

			if (argCount == 3)
				length = (Expression) arguments.argumentAt(2);

			if ((string == Expression.EMPTY) || (start == Expression.EMPTY)
					|| (length == Expression.EMPTY))
				return Expression.EMPTY;
			else if (argCount == 2) {
				XSString result = new XSString();
				Strings.substring(result, (XSString) ((LiteralExpression) string).getValue(),
						(XSNumeric) ((LiteralExpression) start).getValue());
				return new LiteralExpression(result);
			}
			else if (length.isStatic()) {
				XSString result = new XSString();
				Strings.substring(result, (XSString) ((LiteralExpression) string).getValue(),
						(XSNumeric) ((LiteralExpression) start).getValue(),
						(XSNumeric) ((LiteralExpression) length).getValue());
				return new LiteralExpression(result);
			}
		}
		if (argCount == 2) {
			// See if "start" is ever less than 1.
			Sequence start = arguments.argumentAt(1);
			if (start.isStatic()) {
				int startVal = Strings.substringRound((XSNumeric) ((LiteralExpression) start)
						.getValue(), start.getSequenceType().getItemType().getBasicType());
				// A rounded start above 1 drops characters from the front, so the result depends
				// on the string and nothing can be folded.
				if (startVal > 1)
					return null;

				// Negative results are special rounding codes for non-finite values
				if (startVal < 0 && (startVal == -4 || startVal == -3))
					return LiteralExpression.ZERO_LENGTH_STRING;
				// Any other rounded start, 1 or below (including the remaining negative codes),
				// keeps the whole string, so the call collapses to its first argument.
				return arguments.argumentAt(0);
			}
		}
		else if (argCount == 3) {
			// See if "length" is ever less than 1.
			Sequence length = arguments.argumentAt(2);
			if (length.isStatic()) {
				int lengthVal = Strings.substringRound((XSNumeric) ((LiteralExpression) length)
						.getValue(), length.getSequenceType().getItemType().getBasicType());
				// Only the values 0, -4 and -2 fold to the zero-length string. Any other value
				// below 1, and every length of 1 or more, falls through to null.
				if (lengthVal < 1) {
					if (lengthVal == 0 || lengthVal == -4 || lengthVal == -2)
						return LiteralExpression.ZERO_LENGTH_STRING;
				}
			}
		}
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

	/* synthetic */static Class fnSubstringClass;

}
