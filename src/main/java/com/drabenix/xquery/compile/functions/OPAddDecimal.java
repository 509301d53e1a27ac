/*
 * Describes decimal addition as a shared singleton. getImplementor and getImplementation name the
 * class Numerics and its method add, and the class is loaded by name only when first asked for.
 * Validation and compile-time simplification do nothing.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * <code>OPAddDecimal</code> represents a shared instance of the
 * implementation of the add decimal operator.
 * 
 */

public class OPAddDecimal
{
	private final QName NAME;
	private static final OPAddDecimal INSTANCE = new OPAddDecimal();

	public static OPAddDecimal getInstance()
	{
		return INSTANCE;
	}

	private OPAddDecimal()
	{
		NAME = new QName(Namespaces.OP_URI, new CharString("AddDecimal"));
	}

	public Class getImplementor()
	{
		// Loads Numerics on the first call and keeps it in the static field for later calls.
		return numericsClass == null ? (numericsClass = classForName("com.drabenix.xquery.dynamic.Numerics")) : numericsClass;

	}
	public String getImplementation()
	{
		return "add";
	}

	static Class numericsClass = null;

	public QName getName()
	{
		return NAME;
	}

	public void validateArguments(ArgumentList arguments) throws TLException
	{
	}

	public Sequence simplify(ArgumentList arguments) throws TLException
	{
		// no compile-time simplification
		return null;
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class becomes a NoClassDefFoundError carrying the original message, so
			// callers need no checked-exception handling.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
