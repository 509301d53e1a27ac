/*
 * Folds calls to fn:string-to-codepoints with a literal argument into a constant at compile time.
 * The shared instance's simplify checks that its single argument is static and returns the empty
 * sequence for a zero-length string. Otherwise it hands the string to stringToCodepoints, which
 * walks the char array, joins surrogate pairs into one code point and gathers each value as a
 * literal integer in a sequence expression. A null result leaves the call to be evaluated at run
 * time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.SequenceExpression;
import com.drabenix.xquery.functions.Simplifier;

/**
 * fn:string-to-codepoints(a) as integer*
 * 
 */
public class FNStringToCodepoints implements Simplifier {
	public static final QName NAME = new QName(Namespaces.FN_URI,
			new CharString("string-to-codepoints"));

	private static final FNStringToCodepoints INSTANCE = new FNStringToCodepoints();

	private static final char SURROGATE_LOWER_BOUND = 0xD800;
	private final static char SURROGATE_UPPER_BOUND = 0xDFFF;

	public static FNStringToCodepoints getInstance() {
		return INSTANCE;
	}

	private FNStringToCodepoints() {
	}

	/**
	 * @see com.drabenix.xquery.functions.Simplifier#simplify(com.drabenix.xquery.compile.ArgumentList)
	 */
	public Sequence simplify(ArgumentList arguments) throws TLException {
		assert (arguments.getCount() == 1) : "FNStringToCodepoints::simplify: arguments count != 1.";

		if (arguments.isStatic()) {
			assert (arguments.argumentAt(0).getCount() == 1) : "FNStringToCodepoints::simplify: argument count != 1.";
			XSString value1 = (XSString) ((LiteralExpression) arguments.argumentAt(0)).getValue();
			// A zero-length string must map to Expression.EMPTY here, because stringToCodepoints
			// asserts a positive length.
			return (value1.getLength() == 0) ? Expression.EMPTY : stringToCodepoints(value1);
		}

		return null;
	}

	private static Sequence stringToCodepoints(XSString string) throws TLException {
		// The string is a window onto an array, so reading runs from offset to offset plus length,
		// not from index zero.
		char[] source = string.getArray();
		int offset = string.getOffset();
		int length = string.getLength();
		int i, cp, end;
		XSInteger codePoint;

		SequenceExpression result = new SequenceExpression();

		assert length > 0 : "FNStringToCodepoints::stringToCodepoints - empty check should have been "
				+ "used to return EMPTY.";

		end = offset + length;
		for (i = offset; i < end; i++) {
			codePoint = new XSInteger();
			char c = source[i];
			// Any char in the inclusive range between the two bounds is taken as the first half of
			// a pair, and the following char is consumed with it.
			if (c >= SURROGATE_LOWER_BOUND && c <= SURROGATE_UPPER_BOUND) {
				// Interpret the character as a Surrogate Pair:
				i++;
				assert i < end && source[i] >= SURROGATE_LOWER_BOUND
						&& source[i] <= SURROGATE_UPPER_BOUND : "FNStringToCodepoints::stringToCodepoints: Unmatched surrogate.";
				// Combines the pair into one code point. For chars 0xD83D then 0xDE00 this gives
				// 0x3D*0x400 + 0x200 + 0x10000 = 0x1F600, and the increment above makes the loop
				// skip the second half.
				cp = (((c - 0xD800) * 0x400) + (source[i] - 0xDC00) + 0x10000);
			} else
				cp = c;
			try {
				codePoint.attachInteger(cp);
			} catch (TLException tlException) {
				// With assertions off, the exception is swallowed and the loop goes on to the next
				// char.
				assert false : "FNStringToCodepoints::stringToCodepoints: Impossible exception.";
			}
			result.addExpression(new LiteralExpression(codePoint));
		}

		// The new expression might just be a single literal integer...
		return result.simplify();
	}

	/** Load a class by name */
	static Class loadClass(String className) {
		// Wraps ClassNotFoundException in NoClassDefFoundError, keeping only its message.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
