/*
 * Compiles fn:distinct-values in phases. getBase passes on the input's meta info, and simplify
 * removes the call when the input is empty, a single static item or never more than one item.
 * translateArgs and translate build a DistinctValue plan step over the compiled input. When the
 * input's type is heterogeneous, translateArgs adds a second, null slot, and translate then makes
 * the step force a cast. An explicit collation argument is reported as a static error during
 * simplify.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.DistinctValue;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Decorator for the "distinct-values" XQuery function
 */
public class FNDistinctValues implements Decorator, Simplifier,
                                         Transformer {

    private static final FNDistinctValues INSTANCE =
            new FNDistinctValues();

    public final MetaReferenceSet getBase(ArgumentList argumentList) throws TLException {
        assert argumentList!=null: "FNDistinctValues::getBase(): argumentList is null.";
        
        argumentList.getOwner().allowInlining();

        int argCount = argumentList.getCount();
        // With no arguments, null is returned; otherwise the first argument's meta info is passed
        // through, because every result value comes from that input.
        return argCount > 0  ? argumentList.argumentAt(0).getMetaInfo() : null;
    }

    public final Sequence simplify(ArgumentList arguments) throws TLException{
        assert arguments!=null: "FNDistinctValues::simplify(): arguments is null.";
        assert arguments.getCount() == 1 || arguments.getCount() == 2: "FNDistinctValues::simplify(): arguments count invalid.";
        assert arguments.argumentAt(0) != null : "FNDistinctValues::simplify(): argument is null.";
        
        Sequence argument1 = arguments.argumentAt(0);
        int count = argument1.getCount();
        // An input known to hold zero items gives the empty sequence, for example
        // distinct-values(()) becomes ().
        if (count == 0) {
            return Expression.EMPTY;
        }
        
        SequenceType st = argument1.getSequenceType();
        if (arguments.getCount() == 2) {
            Sequence argument2 = arguments.argumentAt(1);
            // Any second argument, static or not, is reported as an illegal collation using its
            // source text; if that report returns, control falls through to retyping the call.
            StaticContext.getInstance().error(StaticException.illegalCollation(argument2.getLexicalValue().toString()));
        }
        else if (argument1.isStatic() && count == 1) {
            // A static input with exactly one item is already distinct, so its literal replaces
            // the call, for example distinct-values(5) becomes 5.
            return (LiteralExpression)argument1.itemAt(0);
        }
        else if (!st.mayBeMultiple()) {
           // A type that can never hold more than one item needs no de-duplication, so the
           // argument replaces the call.
           return argument1; 
        }           
        
        // The call gives items of the argument's atomized types, not any atomic type.
        arguments.getOwner().setSequenceType(new SequenceType(st, SequenceType.ZERO_OR_MORE));
        // Null keeps the retyped call for translateArgs and translate.
        return null;
    }

    public Provider[] translateArgs(ExecutionPlan plan,
                                    ArgumentList argList,
                                    SequenceType[] argTypes,
                                    SequenceType result,
                                    Provider cxt) throws TLException{

        assert argList!=null: "FNDistinctValues::simplify(): arguments is null.";
        // Only the one-argument form is expected here; the two-argument form is reported during
        // simplify.
        assert argList.getCount()==1: "FNDistinctValues::simplify(): arguments count invalid.";
        assert argList.argumentAt(0) != null : "FNDistinctValues::simplify(): argument is null.";

        Sequence argument1 = argList.argumentAt(0);
        Provider arg1 = argument1.translate(plan, cxt);
        if (argument1.getSequenceType().isHeterogeneous()) {
            // The extra slot holds no provider; its presence alone tells translate that the items
            // have mixed types.
            return new Provider[]{arg1, null};
        }
        return new Provider[] {arg1};
    }

    public final Provider translate(ExecutionPlan plan,
                                    ArgumentList argList,
                                    Provider[] providers,
                                    SequenceType result,
                                    Provider ctxStep) throws TLException {

        assert plan!=null: "FNDistinctValues::translate(): executionPlan is null.";
        assert providers!=null && (providers.length==1 || providers.length==2): "FNDistinctValues::translate(): arguments is invalid.";

        DistinctValue distinctValue = new DistinctValue(argList.getOwner().getLexicalValue(), providers[0]);
        plan.add(distinctValue);

        // A two-slot array from translateArgs marks mixed-type input, and for that input the step
        // forces a cast.
        if (providers.length == 2) {
            distinctValue.forceCast();
        }
        
        // Inside a loop, the step is flagged as needing Provider.RESET so it can be restarted on
        // each pass.
        if (plan.isInLoop()) {
            distinctValue.require(Provider.RESET);
        }
        
        return distinctValue;
    }

    public static final FNDistinctValues getInstance() {
        return INSTANCE;
    }
}
