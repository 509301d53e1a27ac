/*
 * Compiles calls to fn:get-namespace-uri-for-prefix. When the argument list reports itself static,
 * simplify resolves the prefix in the second argument through the shared StaticContext and
 * replaces the call with a string literal; otherwise it returns null and the call is kept.
 * translateArgs turns both arguments into Argument providers in the execution plan, reaching the
 * second through a self-axis reference in namespace-navigation mode. translate wraps a provider
 * array in a Call to getNamespaceURIForPrefix on a class it loads by name once and caches.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Call;

public class FNGetNamespaceUriForPrefix
    implements Simplifier, Transformer
{
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("get-namespace-uri-for-prefix"));

    /**
     * Hands out the one shared instance; the constructor is private, so callers cannot make
     * another.
     */
    public static FNGetNamespaceUriForPrefix getInstance()
    {
        return INSTANCE;
    }

    private static final FNGetNamespaceUriForPrefix INSTANCE = new FNGetNamespaceUriForPrefix();

    private FNGetNamespaceUriForPrefix()
    {
    }

    /**
     * Only the prefix at index 1 is read, and the arity check runs only when assertions are
     * enabled.
     */
    public final Sequence simplify(ArgumentList v) throws TLException
    {
        assert v.getCount() == 2 : 
            "FNGetNamespaceUriForPrefix::simplify: arguments count != 2.";

        if (v.isStatic())
        {
            StaticContext context = StaticContext.getInstance();
            // The casts assume a static argument is a LiteralExpression holding an XSString;
            // anything else throws ClassCastException.
            XSString prefix = (XSString) ((LiteralExpression) v.argumentAt(1)).getValue();
            CharArrayReference result =
                context.resolve(
                    new CharString(prefix.getArray(), prefix.getOffset(), prefix.getLength()),
                    true);
            return new LiteralExpression(new XSString(result));
        }

        return null;
    }

    public Provider translate(
        ExecutionPlan p,
        ArgumentList args,
        Provider[] v,
        SequenceType t,
        Provider c)
        throws TLException
    {
        // qNamesClass is null until the first translate, which loads the class by name and stores
        // it; later calls reuse that stored Class.
        return (Provider) p.add(
            new Call(
                v[0].getLexicalForm(),
                qNamesClass == null 
                    ? (qNamesClass = loadClass("com.drabenix.xquery.dynamic.QNames")) 
                    : qNamesClass, 
                "getNamespaceURIForPrefix",
                v,
                t));
    }

    public Provider[] translateArgs(
        ExecutionPlan p,
        ArgumentList args,
        SequenceType[] st,
        SequenceType t,
        Provider c)
        throws TLException
    {
        Argument[] r = new Argument[2];
        Sequence a0 = args.argumentAt(0);
        Provider v0 = a0.translate(p, c);
        // Each Argument is added to the plan right after it is built, so the first argument's
        // providers enter the plan before the second's.
        r[0] =
            new Argument(
                args.getOwner().getLexicalValue(),
                a0.getLexicalValue(),
                v0,
                st[0],
                FunctionCallExpression.argInputMode(a0));
        p.add(r[0]);
        a0 = args.argumentAt(1);
        v0 = a0.translate(p, c);
        // The second argument's provider must be Refinable; it is refined along the self axis in
        // NAVIGATE_NAMESPACE mode, and the same mode is set on its Argument instead of the
        // argInputMode lookup used for the first.
        Refinable rv = (Refinable) v0;
        ChildReference cr =
            rv.direct(
                args.getOwner().getLexicalValue(),
                AxisTypes.SELF,
                InputMode.NAVIGATE_NAMESPACE,
                a0.getMetaInfo(),
                0);
        p.add(cr);
        r[1] = new Argument(args.getOwner().getLexicalValue(), a0.getLexicalValue(), cr, st[1], InputMode.NAVIGATE_NAMESPACE);
        p.add(r[1]);
        return r;
    }

    /**
     * Wraps Class.forName and rethrows a missing class as NoClassDefFoundError, which is
     * unchecked, so callers need no throws clause for it.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class ownClass;
    static Class qNamesClass;
}
