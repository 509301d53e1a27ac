/*
 * Implements fn:one-or-more on top of FNOccurrenceCheck. At compile time, a static non-empty
 * argument replaces the call, while a static empty one reports a static error and yields the empty
 * sequence. Otherwise the plan stage does the check: translateArgs wraps the translated argument
 * in a NotEmptyCheck, and translate adds that wrapped provider to the execution plan as the call's
 * result.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.verify.NotEmptyCheck;

public class FNOneOrMore extends FNOccurrenceCheck
{

    private FNOneOrMore()
    {
    }

    public static FNOneOrMore getInstance()
    {
        return INSTANCE;
    }

    public final Sequence simplify(ArgumentList args)
        throws TLException
    {
        assert args.getCount() == 1 : "FNOneOrMore::simplify: arguments count != 1.";
        Sequence arg1 = args.argumentAt(0);
        if(arg1.isStatic())
        {
            if(arg1.getCount() > 0)
                return arg1;
            // The error is handed to the static context's error method, and Expression.EMPTY is
            // returned in the call's place.
            StaticException error = StaticException.oneOrMore();
            StaticContext.getInstance().error(error);
            return Expression.EMPTY;
        }
        // Atomization is requested only when the owning call already has fn:data applied.
        if(args.getOwner().isFNDataApplied())
            arg1.callFnData();
        return null;
    }

    public final Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList args, SequenceType params[], SequenceType returnType, Provider step)
        throws TLException
    {
        assert args != null : "FNOneOrMore::translateArgs(): arguments is null.";
        assert args.getCount() == 1 && args.argumentAt(0) != null : "FNOneOrMore::translateArgs(): first argument invalid.";
        Sequence arg1 = args.argumentAt(0);
        // translateArgs does not add the NotEmptyCheck to the plan itself; translate does, so the
        // two must run in that order. The check is built with the argument's lexical value and the
        // error code string.
        Provider operand = arg1.translate(executionPlan, step);
        return (new Provider[] {
            new NotEmptyCheck(arg1.getLexicalValue(), operand, "xq-dynamic-10003")
        });
    }

    public final Provider translate(ExecutionPlan executionPlan, ArgumentList args, Provider arguments[], SequenceType returnType, Provider step)
        throws TLException
    {
        assert arguments != null && arguments.length == 1 && arguments[0] != null : "FNOneOrMore::translate(): arguments is invalid.";
        // arguments[0] is the NotEmptyCheck from translateArgs, so the check, not the bare
        // argument, becomes the result.
        return (Provider)executionPlan.add(arguments[0]);
    }

    public static final QName NAME;
    private static final FNOneOrMore INSTANCE;

    static 
    {
        NAME = new QName(Namespaces.FN_URI, new CharString("one-or-more"));
        INSTANCE = new FNOneOrMore();
    }
}
