package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * <code>OPAddDayTimeDurationToTime</code> represents a shared instance of the
 * implementation of the op:add-dayTimeDuration-to-time that adds a dayTimeDuration to a time and
 * returns a time.
 * 
 */

public class OPAddDayTimeDurationToTime
{
	private final QName NAME;
	private static final OPAddDayTimeDurationToTime INSTANCE = new OPAddDayTimeDurationToTime();

	public static OPAddDayTimeDurationToTime getInstance()
	{
		return INSTANCE;
	}

	private OPAddDayTimeDurationToTime()
	{
		NAME = new QName(Namespaces.OP_URI, new CharString("AddDayTimeDurationToTime"));
	}

	public QName getName()
	{
		return NAME;
	}

	public void validateArguments(ArgumentList arguments) throws TLException
	{
	}

	/**
	 * Always returns null; the operator is left for runtime.
	 */
	public Sequence simplify(ArgumentList arguments) throws TLException
	{
		// no compile-time simplification
		return null;
	}
}
