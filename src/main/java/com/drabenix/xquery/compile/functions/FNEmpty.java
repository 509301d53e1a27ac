/*
 * Compiles fn:empty. simplify folds the call to a constant boolean when the argument's item count
 * or type decides the answer; returning null leaves the call for translateArgs and translate.
 * Those two compile the argument and wrap its provider in an Exists step whose flag is false.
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

public class FNEmpty implements Simplifier, Transformer {

    public static final QName NAME = new QName(Namespaces.FN_URI,
                                               new CharString("empty"));

    private static final FNEmpty INSTANCE = new FNEmpty();

    public static FNEmpty getInstance() {
        return INSTANCE;
    }

    private FNEmpty() {
    }

    public Sequence simplify(ArgumentList argumentList) throws TLException {
        assert argumentList.getCount() == 1 : "FNEmpty::validateArguments: arguments count != 1.";

        Sequence argument = argumentList.argumentAt(0);
        if (argument.isStatic()) {
            // A static argument's item count is known, so empty(()) gives true and empty("a")
            // gives false.
            return(argument.getCount()==0)? FNTrue.TRUE: FNFalse.FALSE;
        } 

        // A type that does not allow the empty sequence guarantees at least one item, so the
        // result is false without running anything.
        if (!argument.getSequenceType().isOptional()) {
            return FNFalse.FALSE;
        }
        return null;
    }

    public final Provider[] translateArgs(ExecutionPlan plan,
                                          ArgumentList argList,
                                          SequenceType[] argTypes,
                                          SequenceType result,
                                          Provider cxt) throws TLException{
        // Only the first argument is compiled, and it becomes the single provider that translate
        // passes to the Exists step.
        return new Provider[]{argList.argumentAt(0).translate(plan, cxt)};
    }

    public final Provider translate(ExecutionPlan plan,
                                    ArgumentList argList,
                                    Provider[] providers,
                                    SequenceType result,
                                    Provider ctxStep) throws TLException {
        return (Provider) plan.add(new Exists(argList.getOwner().getLexicalValue(), false, providers[0]));
    }
}
