/*
 * Holds the op:add-dayTimeDuration-to-date name in a shared singleton; it does no argument
 * validation and no compile-time simplification.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * <code>OPAddDayTimeDurationToDate</code> represents a shared instance of the
 * OPAddDayTimeDurationToDate operator.
 * 
 */

public class OPAddDayTimeDurationToDate
{
	/**
	 * An instance field set in the constructor; because only the static INSTANCE exists, it is
	 * built once.
	 */
	private final QName NAME;
	private static final OPAddDayTimeDurationToDate INSTANCE = new OPAddDayTimeDurationToDate();

	public static OPAddDayTimeDurationToDate getInstance()
	{
		return INSTANCE;
	}

	private OPAddDayTimeDurationToDate()
	{
		NAME = new QName(Namespaces.OP_URI, new CharString("add-dayTimeDuration-to-date"));
	}

	public QName getName()
	{
		return NAME;
	}

	/**
	 * Accepts any argument list without checks.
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
