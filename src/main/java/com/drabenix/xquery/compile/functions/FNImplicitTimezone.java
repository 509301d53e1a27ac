/*
 * Compiles calls to fn:implicit-timezone, which takes no arguments. translateArgs returns the
 * shared empty provider array, and translate adds to the plan an Environment provider typed as a
 * day-time duration that names getCurrentTimezone. No simplify step exists, so the value is never
 * folded into a literal at compile time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Environment;
import com.drabenix.xquery.plan.physical.Provider;

public class FNImplicitTimezone implements Transformer
{
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("implicit-timezone"));

    public static FNImplicitTimezone getInstance()
    {
        return INSTANCE;
    }

    private static final FNImplicitTimezone INSTANCE = new FNImplicitTimezone();

    private FNImplicitTimezone()
    {
    }

    /**
     * No argument providers are built or added to the plan, since the function has no parameters.
     */
    public Provider[] translateArgs(
        ExecutionPlan p,
        ArgumentList args,
        SequenceType[] st,
        SequenceType t,
        Provider c)
        throws TLException
    {
        return Transformer.EMPTY_ARGS;
    }

    /**
     * The argument list is used only for its owner's lexical value; v and c are not read, and the
     * provider add returns is cast back to Provider.
     */
    public final Provider translate(
        ExecutionPlan p,
        ArgumentList args,
        Provider[] v,
        SequenceType t,
        Provider c)
        throws TLException
    {
        return (Provider) p.add(
            new Environment(
                args.getOwner().getLexicalValue(),
                TypedValue.XDT_DAY_TIME_DURATION,
                "getCurrentTimezone"));
    }
}
