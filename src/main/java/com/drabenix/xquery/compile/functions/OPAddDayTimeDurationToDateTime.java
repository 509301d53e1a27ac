/*
 * Shared singleton holding the op-namespace name AddDayTimeDurationToDateTime. It accepts any
 * arguments and never simplifies at compile time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * <code>OPAddDayTimeDurationToDateTime</code> represents a shared instance of the
 * implementation of the op:add-dayTimeDuration-to-dateTime operator.
 * 
 */

public class OPAddDayTimeDurationToDateTime
{
	private final QName NAME;
	private static final OPAddDayTimeDurationToDateTime INSTANCE = new OPAddDayTimeDurationToDateTime();

	public static OPAddDayTimeDurationToDateTime getInstance()
	{
		return INSTANCE;
	}

	private OPAddDayTimeDurationToDateTime()
	{
		// The local name is exactly AddDayTimeDurationToDateTime, so any lookup by this name must
		// use this spelling.
		NAME = new QName(Namespaces.OP_URI, new CharString("AddDayTimeDurationToDateTime"));
	}

	public QName getName()
	{
		return NAME;
	}

	/**
	 * Performs no validation, so every argument list passes.
	 */
	public void validateArguments(ArgumentList arguments) throws TLException
	{
	}

	public Sequence simplify(ArgumentList arguments) throws TLException
	{
		// no compile-time simplification
        return null;
	}
}
