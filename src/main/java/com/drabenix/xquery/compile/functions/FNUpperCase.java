package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Converts a character string to uppercase.
 * <br/>
 * <b>Note:</b>The detail rules of the uppercase conversion
 * is <b>implementation dependent.</b>
 */
public class FNUpperCase implements Simplifier
{
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("upper-case"));
	private static final FNUpperCase INSTANCE = new FNUpperCase();

	public static FNUpperCase getInstance()
	{
		return INSTANCE;
	}

	private FNUpperCase() { }

	/**
	 * An empty argument stays empty; a static one is upper-cased now, and a dynamic one returns
	 * null so the call is evaluated at runtime.
	 */
	public final Sequence simplify(ArgumentList arguments)
	{
		assert arguments.getCount() == 1 : "FNUpperCase::simplify: arguments count != 1.";
		Sequence argument = arguments.argumentAt(0);

		if (argument == Expression.EMPTY)
			return Expression.EMPTY;
		assert argument.getCount() == 1 : "FNUpperCase::simplify: argument count != 1.";

		// Static Case //
		if (argument.isStatic())
		{
			// A static argument is a single literal holding an XSString, checked by the count
			// assert above.
			XSString  source = (XSString)((LiteralExpression)argument).getValue();
			XSString  result = new XSString();

			Strings.upperCase(result, source);

			return new LiteralExpression(result);
		}
		// Non-Static Case: Cannot do much here as this is a string operation.
		else
			return null;
	}
}
