package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.TraceExpression;
import com.drabenix.xquery.functions.Simplifier;

/**
 * The trace function is used for debugging XQuery programs.
 * @see com.drabenix.xquery.compile.TraceExpression
 */

public class FNTrace implements Simplifier
{
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("trace"));
	private static FNTrace INSTANCE = new FNTrace();

	public static FNTrace getInstance()
	{
		return INSTANCE;
	}

	private FNTrace() { }

    /**
     * Constructs a <code>trace</code> expression from the
     * two expression arguments.
     * 
     * @param arguments An argument list of length exactly 2:
     *        the first argument contains the
     *        sequence for tracing, and the second
     *        contains the label of the sequence.
     * @return The simplified <code>TraceExpression</code> representing
     *         the called function.
     */

	public final Sequence simplify(ArgumentList arguments) throws TLException
    {
        // Both arguments are passed on unevaluated; the TraceExpression decides by its own
        // simplify whether anything folds.
        assert(arguments != null) : "FNTrace::simplify(): arguments is null.";
        assert(arguments.getCount() == 2) : "FNTrace::simplify(): arguments length is invalid.";

		// The result is the simplified TraceExpression, not the trace node itself, so it may come
		// back as a different sequence.
		return new TraceExpression(
			arguments.argumentAt(0), arguments.argumentAt(1)
		).simplify();
    }
}
