/*
 * Compiles the fn:current-time call into a single plan step that reads the time from the execution
 * environment. The call has no arguments to compile, so translateArgs returns the shared empty
 * provider array. translate then adds one Environment step, tagged with the call's source text,
 * the xs:time type id and an accessor name. One shared instance serves every call site.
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

public class FNCurrentTime implements Transformer {

    public static final QName NAME = new QName(Namespaces.FN_URI,
                                               new CharString("current-time"));

    private static final FNCurrentTime INSTANCE = new FNCurrentTime();

    public static FNCurrentTime getInstance() {
        return INSTANCE;
    }

    private FNCurrentTime() {
    }

    public Provider[] translateArgs(ExecutionPlan plan,
                                    ArgumentList argList,
                                    SequenceType[] argTypes,
                                    SequenceType result,
                                    Provider cxt) throws TLException {
        // There is nothing to compile, so the interface's EMPTY_ARGS constant is returned instead
        // of a new array for each call.
        return EMPTY_ARGS;
    }

    /**
     * The providers and context step are not used; the added Environment step is itself the call's
     * provider.
     */
    public final Provider translate(ExecutionPlan plan,
                                    ArgumentList argList,
                                    Provider[] providers,
                                    SequenceType result,
                                    Provider ctxStep) throws TLException {
        // The step reads the value through the "getCurrentTime" accessor; the type id must stay
        // paired with that accessor name.
        return (Provider) plan.add(new Environment(argList.getOwner().getLexicalValue(),
                                        TypedValue.XS_TIME,
                                        "getCurrentTime"));
    }
}
