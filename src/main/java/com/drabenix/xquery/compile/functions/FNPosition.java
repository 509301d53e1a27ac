/*
 * Translates fn:position into the execution plan; it has no compile-time simplification.
 * translateArgs takes no arguments and hands back the current step provider as the single entry,
 * and translate then adds a Position provider built over that step.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Position;
import com.drabenix.xquery.plan.physical.Provider;

public class FNPosition
implements Transformer
{

    private FNPosition()
    {
    }

    public static FNPosition getInstance()
    {
        return INSTANCE;
    }

    public final Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList args, SequenceType params[], SequenceType returnType, Provider step)
        throws TLException
    {
        assert args != null : "FNPosition::translateArgs(): arguments is null.";
        assert args.getCount() == 0 : "FNPosition::translateArgs(): arguments length invalid.";
        // With no arguments to translate, the step itself is passed on, so Position is built over
        // the current step.
        return (new Provider[] {
            step
        });
    }

    public final Provider translate(ExecutionPlan executionPlan, ArgumentList args, Provider arguments[], SequenceType returnType, Provider step)
        throws TLException
    {
        assert arguments != null : "FNPosition::translate(): arguments is null.";
        assert arguments.length == 1 : "FNPosition::translate(): arguments length invalid.";
        // arguments[0] is the step from translateArgs. The cast relies on add returning the
        // Position it was given.
        return (Position)executionPlan.add(new Position(arguments[0]));
    }

    public static final QName NAME;
    private static final FNPosition INSTANCE;

    static 
    {
        NAME = new QName(Namespaces.FN_URI, new CharString("position"));
        INSTANCE = new FNPosition();
    }
}
