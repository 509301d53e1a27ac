/*
 * Compiles the XQuery fn:exactly-one function through one shared instance. At compile time,
 * simplify either settles the call outright or leaves it alone. Otherwise translateArgs wraps the
 * argument's plan in a runtime cardinality check. translate then only registers that
 * already-checked plan with the execution plan, so it relies on receiving the providers that
 * translateArgs built.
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
import com.drabenix.xquery.plan.physical.verify.CheckAtomicSingleton;
import com.drabenix.xquery.plan.physical.verify.SingletonCheck;

// BUILT-IN FUNCTION ==============================================================
public class FNExactlyOne extends FNOccurrenceCheck {
    // Constants ===================================================================
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("exactly-one"));

    private static final FNExactlyOne INSTANCE = new FNExactlyOne();

    public static FNExactlyOne getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new  instance.
     */
    private FNExactlyOne() {
    }

    /**
     * A static argument with exactly one item is returned as is. Any other static count, for
     * example zero or two items, reports StaticException.exactlyOne and returns EMPTY so that
     * compilation can carry on after the error.
     */
    public final Sequence simplify(ArgumentList args) throws TLException {
        assert args.getCount() == 1 : "FNExactlyOne::simplify: arguments count != 1.";
        Sequence arg = args.argumentAt(0);

        if (arg.isStatic()) {
            if (arg.getCount() == 1) {
                return arg;
            } else {
                StaticContext.getInstance().error(StaticException.exactlyOne());
                return Expression.EMPTY;
            }
        } else {
            // When the owning call has fn:data applied, the argument is told to apply it too
            // before null is returned, which yields no replacement sequence.
            if (args.getOwner().isFNDataApplied()) {
                arg.callFnData();
            }
            return null;
        }
    }

    public final Provider[] translateArgs(ExecutionPlan e, ArgumentList args
            , SequenceType[] staticParamTypes, SequenceType staticType, Provider contextPlan) throws TLException {
        assert args != null : "FNExactlyOne::translateArgs(): arguments is null.";
        assert args.getCount() == 1 && args.argumentAt(0) != null : "FNExactlyOne::translateArgs(): first argument invalid.";

        Sequence seq = args.argumentAt(0);
        Provider ret = seq.translate(e, contextPlan);
        // Both branches report failures under the same error code and label them with the
        // argument's lexical value. A provider already known to be a singleton gets
        // CheckAtomicSingleton, while any other provider gets the general SingletonCheck.
        if (ret.isSingleton()) {
            return new Provider[] { new CheckAtomicSingleton(seq.getLexicalValue(), ret, "xq-dynamic-10004") };
        } else {
            return new Provider[] { new SingletonCheck(seq.getLexicalValue(), ret, "xq-dynamic-10004") };
        }
    }
    
    public final Provider translate(ExecutionPlan e, ArgumentList args
            , Provider[] argPlans, SequenceType staticType, Provider contextPlan) throws TLException {
        assert argPlans != null && argPlans.length == 1 && argPlans[0] != null : "FNExactlyOne::translate(): arguments is invalid.";
        // No new provider is built here, because the check was already placed around the argument
        // in translateArgs.
        return (Provider) e.add(argPlans[0]);
    }
}
