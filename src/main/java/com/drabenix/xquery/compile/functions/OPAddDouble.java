/*
 * Describes double addition by name and points to the add method of Numerics, which is loaded by
 * name on first use and then cached.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

/**
 * This function implements the <code>add-double</code> operation.
 */

public class OPAddDouble
{
	private OPAddDouble() { }

	private static final QName NAME = new QName(
		Namespaces.OP_URI, new CharString("add-double")
	);

	public QName getName()
	{
		return NAME;
	}

	public String getImplementation()
	{
		return "add";
	}

	public Class getImplementor()
	{
		// Keeps the loaded class in the static numericsClass, which every later call reads.
		return numericsClass == null ? (numericsClass = classForName("com.drabenix.xquery.dynamic.Numerics")) : numericsClass;
	}

	static Class numericsClass = null;

	private static final OPAddDouble INSTANCE = new OPAddDouble();

	public static OPAddDouble getInstance()
	{
		return INSTANCE;
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Rethrows a missing class as an unchecked NoClassDefFoundError.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
