/*
 * Plans fn:remove as a sequence operation, with no compile-time folding. translateArgs wraps the
 * position argument in an Argument typed as exactly one numeric value, adds it to the plan, and
 * returns it ahead of the translated sequence. translate then inserts a SaveAtomic right after
 * that Argument and adds a Remove over the sequence and the saved position.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.sequence.Remove;

public class FNRemove
implements Decorator, Transformer
{

    private FNRemove()
    {
    }

    public final MetaReferenceSet getBase(ArgumentList args)
        throws TLException
    {
        // The first argument is the input sequence, so its meta-information is reported as the
        // result's base.
        return args.argumentAt(0).getMetaInfo();
    }

    public Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList args, SequenceType params[], SequenceType returnType, Provider step)
        throws TLException
    {
        // The position is argument 1 but goes first in the returned array. translate depends on
        // index 0 being this Argument and index 1 the translated sequence.
        Argument loBound = new Argument(args.getOwner().getLexicalValue(), args.argumentAt(1).getLexicalValue(), args.argumentAt(1).translate(executionPlan, step), BOUNDS_TYPE, 1);
        executionPlan.add(loBound);
        return (new Provider[] {
            loBound, args.argumentAt(0).translate(executionPlan, step)
        });
    }

    public final Provider translate(ExecutionPlan executionPlan, ArgumentList args, Provider arguments[], SequenceType returnType, Provider step)
        throws TLException
    {
        Argument loBound = (Argument)arguments[0];
        SaveAtomic selValue = new SaveAtomic(loBound);
        // insertAfter puts the SaveAtomic directly behind the Argument it reads from, before
        // Remove is added to the plan.
        executionPlan.insertAfter(selValue, loBound);
        return (Provider)executionPlan.add(new Remove(args.getOwner().getLexicalValue(), arguments[1], selValue));
    }

    public static final FNRemove getInstance()
    {
        return INSTANCE;
    }

    private static final FNRemove INSTANCE = new FNRemove();
    private static final SequenceType BOUNDS_TYPE;

    static 
    {
        // Exactly one FS_NUMERIC value; this is the type given to the position's Argument.
        BOUNDS_TYPE = new SequenceType(BaseAtomicType.FS_NUMERIC, SequenceType.EXACTLY_ONE);
    }
}
