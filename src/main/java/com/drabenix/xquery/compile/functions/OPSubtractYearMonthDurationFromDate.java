/*
 * Gives the op:SubtractYearMonthDurationFromDate operator a QName in the OP namespace. It also
 * exposes validation and simplification hooks: validateArguments accepts any argument list, and
 * simplify returns null for every input.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPSubtractYearMonthDurationFromDate {
	
	/**
	 * This is an instance field, not a static one, so each object builds its own QName.
	 */
	private final QName NAME =
		new QName(Namespaces.OP_URI, new CharString("SubtractYearMonthDurationFromDate"));
	
	public QName getName() {
		return NAME;
	}
	
	public void validateArguments(ArgumentList arguments) throws TLException {
	}
	
	public Sequence simplify(ArgumentList arguments) throws TLException {
		return null;
	}
}
