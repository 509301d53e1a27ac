/*
 * Handles fn:not at both compile and plan stages. simplify folds a static argument by inverting
 * its effective boolean value into the shared FNTrue.TRUE or FNFalse.FALSE. For a dynamic
 * argument, the plan builder first calls translateArgs, which turns the single argument into a
 * provider. It then calls translate, which adds an EBV provider over that provider to the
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
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;

public class FNNot
implements Simplifier, Transformer
{

    private FNNot()
    {
    }

    public static FNNot getInstance()
    {
        return INSTANCE;
    }

    public final Sequence simplify(ArgumentList argList)
        throws TLException
    {
        assert argList.getCount() == 1 : "FNNot::simplify: arguments count != 1.";
        Sequence arg1 = argList.argumentAt(0);
        if(arg1.isStatic())
            return arg1.effectiveBooleanValue() == FNTrue.TRUE ? FNFalse.FALSE : FNTrue.TRUE;
        return null;
    }

    public Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList args, SequenceType params[], SequenceType returnType, Provider step)
        throws TLException
    {
        assert args != null : "FNNot::translateArgs(): arguments is null.";
        assert args.getCount() == 1 && args.argumentAt(0) != null : "FNNot::translateArgs(): arguments is unsound.";
        // Only the argument is translated here; the EBV wrapping happens in translate.
        return (new Provider[] {
            args.argumentAt(0).translate(executionPlan, step)
        });
    }

    public final Provider translate(ExecutionPlan executionPlan, ArgumentList args, Provider arguments[], SequenceType returnType, Provider step)
        throws TLException
    {
        assert executionPlan != null : "FNNot::translate(): executionPlan is null.";
        assert arguments != null && arguments.length == 1 && arguments[0] != null : "FNNot::translate(): invalid arguments.";
        // arguments[0] is the provider returned by translateArgs, so that call must come first and
        // return exactly one entry. The owner's lexical value is passed to EBV along with it.
        return (Provider)executionPlan.add(new EBV(args.getOwner().getLexicalValue(), arguments[0], false));
    }

    public static final QName NAME;
    private static final FNNot INSTANCE;

    static 
    {
        NAME = new QName(Namespaces.FN_URI, new CharString("not"));
        INSTANCE = new FNNot();
    }
}
