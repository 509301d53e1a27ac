/*
 * Translates fn:error into an Error plan step. translateArgs supplies no argument providers.
 * translate builds an Error step with no input when it gets no providers; otherwise the step takes
 * the first provider as its input, after that provider is marked STORE_ALL.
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
import com.drabenix.xquery.plan.physical.Provider;

public class FNError implements Transformer {

    public static final QName NAME = new QName(Namespaces.FN_URI,
                                               new CharString("error"));

    private static final FNError INSTANCE = new FNError();

    public static final FNError getInstance() {
        return INSTANCE;
    }

    private FNError() {
    }

    public Provider[] translateArgs(ExecutionPlan plan,
                                    ArgumentList argList,
                                    SequenceType[] argTypes,
                                    SequenceType result,
                                    Provider cxt) throws TLException{
        return null;
    }

    public final Provider translate(ExecutionPlan plan,
                                    ArgumentList argList,
                                    Provider[] providers,
                                    SequenceType result,
                                    Provider ctxStep) throws TLException {

        // A null array and an empty array both lead to the input-less Error step.
        if (providers==null || providers.length==0) {
            return (Provider) plan.add(new com.drabenix.xquery.plan.physical.Error(argList.getOwner().getLexicalValue()));
        }
        // The first provider is marked STORE_ALL before it is handed to the step; any further
        // providers are ignored.
        providers[0].require(Provider.STORE_ALL);

        return (Provider) plan.add(new com.drabenix.xquery.plan.physical.Error(argList.getOwner().getLexicalValue(), providers[0]));
    }
}
