/*
 * Compiles the XQuery fn:exists function through one shared instance. simplify answers the call at
 * compile time when the argument's contents or sequence type settle it. Otherwise translateArgs
 * translates the single argument, and translate wraps that plan in an Exists provider added to the
 * execution plan.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.Provider;

// BUILT-IN FUNCTION ==============================================================
public class FNExists implements Simplifier, Transformer {
    // Constants ===================================================================
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("exists"));

    private static final FNExists INSTANCE = new FNExists();

    public static FNExists getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new  instance.
     */
    private FNExists() {
    }

    public Sequence simplify(ArgumentList args) throws TLException {
        assert args.getCount() == 1 : "FNExists::validateArguments: arguments count != 1.";
        Sequence arg = args.argumentAt(0);

        // A static argument gives FALSE for zero items and TRUE otherwise; a static pair of two
        // items gives TRUE.
        if (arg.isStatic()) {
            return ((arg.getCount() == 0) ? FNFalse.FALSE : FNTrue.TRUE);
        } else if (!arg.getSequenceType().isOptional()) {
            return FNTrue.TRUE;

        } else {
            // With an optional type the result depends on runtime data, so null is returned and no
            // replacement sequence is produced.
            return null;
        }

    }

    public final Provider[] translateArgs(ExecutionPlan p, ArgumentList args
            , SequenceType[] staticParamTypes, SequenceType staticType, Provider contextPlan) throws TLException {
        return new Provider[] { args.argumentAt(0).translate(p, contextPlan) };
    }
    
    public final Provider translate(ExecutionPlan p, ArgumentList args
            , Provider[] argPlans, SequenceType staticType, Provider contextPlan) throws TLException {
        // The Exists provider is labelled with the owning call's lexical value and receives true
        // as its flag, together with the argument plan from translateArgs.
        return (Provider) p.add(new Exists(args.getOwner().getLexicalValue(), true, argPlans[0]));
    }
}
