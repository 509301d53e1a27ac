/*
 * Simplifies every fn:true call to one shared literal holding XSBoolean.TRUE, whatever the
 * argument list holds.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * <code>FNTrue</code> represents a shared instance of the
 * fn:true function.
 * 
 */

public class FNTrue implements Simplifier
{
	public static final QName			NAME	= new QName(Namespaces.FN_URI, new CharString("true"));
	/**
	 * Built once and returned by each simplify call, so all fn:true calls share this same
	 * LiteralExpression.
	 */
	public static final LiteralExpression	TRUE	= new LiteralExpression(XSBoolean.TRUE);
	/**
	 * Single shared instance handed out by getInstance.
	 */
	private static FNTrue			INSTANCE	= new FNTrue();

	public static FNTrue getInstance()
	{
		return INSTANCE;
	}

	private FNTrue() { }

	public final Sequence simplify(ArgumentList arguments) throws TLException
	{
		return TRUE;
	}
}
