/*
 * Maps the function named by NAME onto a runtime call instead of folding it. translateArgs
 * translates the single element argument, narrows its provider to the self axis in
 * namespace-navigation mode, and wraps it as an Argument, adding each node to the plan. translate
 * wraps the argument providers it is given in a Call to getInScopePrefixes on the QNames class
 * with the declared return type, adds it to the plan and returns it.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Call;

/**
  * <code>fn:get-in-scope-prefixes($arg as element()) as xs:string*</code>
 */
public class FNGetInScopePrefixes implements Transformer {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-in-scope-prefixes"));
    private static final FNGetInScopePrefixes INSTANCE = new FNGetInScopePrefixes();

    public static FNGetInScopePrefixes getInstance() {
        return INSTANCE;
    }

    private FNGetInScopePrefixes() {
    }

    public Provider translate(
        ExecutionPlan plan,
        ArgumentList argumentList,
        Provider[] arguments,
        SequenceType returnType,
        Provider context)
        throws TLException {
        // The class object is looked up by name on first use and kept in cachedQNamesClass, so
        // later translations skip Class.forName. The lexical form of the first argument provider
        // becomes the call's lexical form.
        return (Provider) plan.add(
            new Call(
                arguments[0].getLexicalForm(),
                cachedQNamesClass == null ? (cachedQNamesClass = loadClass("com.drabenix.xquery.dynamic.QNames")): cachedQNamesClass,
                "getInScopePrefixes",
                arguments,
                returnType));
    }

    public Provider[] translateArgs(
        ExecutionPlan plan,
        ArgumentList arguments,
        SequenceType[] types,
        SequenceType returnType,
        Provider context)
        throws TLException {
        // Exactly one Argument is produced, because the function takes a single element; further
        // entries in the list are never read.
        Argument[] result = new Argument[1];
        Sequence arg0 = arguments.argumentAt(0);
        Provider p = arg0.translate(plan, context);
        // The argument provider is narrowed to a child reference so the runtime call receives the
        // element along the self axis. The other literal numbers are passed on as given.
        ChildReference childReference = ((Refinable) p).direct(
            arguments.getOwner().getLexicalValue(),
            AxisTypes.SELF,
            InputMode.NAVIGATE_NAMESPACE,
            arg0.getMetaInfo(),
            0);
        // The narrowed reference is added to the plan before the Argument that points at it is
        // built and added.
        plan.add(childReference);

        result[0] =
            new Argument(
                arguments.getOwner().getLexicalValue(),
                arg0.getLexicalValue(),
                childReference,
                types[0],
                InputMode.NAVIGATE_NAMESPACE);
        plan.add(result[0]);
        return result;
    }

    /**
     * Filled lazily by translate and null until the first translation.
     */
    static Class cachedQNamesClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need not
     * handle ClassNotFoundException. The message of the original exception is kept, but the
     * exception itself is not attached as a cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
