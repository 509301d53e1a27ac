/*
 * Compiles calls to fn:resolve-QName. Simplify folds the call only when its first argument is the
 * EMPTY sequence. translateArgs turns both arguments into providers and wraps each in an Argument
 * that it registers with the plan. The element argument is first narrowed through a self-axis
 * reference in namespace-navigation mode. translate then adds a Call to QNames.resolveQName that
 * takes a provider array, such as the one translateArgs returns, together with the target type.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.QNames;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Call;

public class FNResolveQName implements Simplifier, Transformer
{
	public static final QName NAME = new QName (Namespaces.FN_URI, new CharString("resolve-QName"));

    /**
     * The single shared instance; the constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static final FNResolveQName INSTANCE = new FNResolveQName();

    public static FNResolveQName getInstance ()
    {
        return INSTANCE;
    }

	private FNResolveQName ()
	{
	}

	public Sequence simplify (ArgumentList arguments) throws TLException
	{
        Sequence  argument = arguments.argumentAt (0);
        
        // Only an EMPTY first argument is folded, because resolving the empty sequence gives the
        // empty sequence; every other argument yields null.
        return ( argument == Expression.EMPTY ) ? Expression.EMPTY : null;
	}

	public Provider translate (ExecutionPlan plan, ArgumentList arguments, Provider [] args, SequenceType targetType, Provider step) throws TLException
	{
		// The Call takes its lexical form from the first provider and passes targetType through as
		// the result type of QNames.resolveQName.
		return (Provider) plan.add (new Call (args [0].getLexicalForm (), QNames.class, "resolveQName", args, targetType));
	}
    
    /*  [func] resolve-QName (xs:string $qname, as element() $element) as xs:QName?
    */
    public final Provider [] translateArgs (ExecutionPlan plan, ArgumentList arguments, SequenceType[] parameters, SequenceType targetType, Provider step) throws TLException
    {
        Provider    arg;
        Sequence  seq;
        // Two slots, one for each parameter in the signature comment above.
        Argument   [] args = new Argument [2];

        seq = arguments.argumentAt (0);
        arg = seq.translate (plan, step);
        // The first argument's input mode comes from FunctionCallExpression.argInputMode for its
        // sequence, and the Argument is added to the plan straight after it is built.
        args [0] = new Argument (arguments.getOwner ().getLexicalValue (), seq.getLexicalValue (), arg, parameters [0], FunctionCallExpression.argInputMode (seq));
        plan.add (args [0]);
        
        seq = arguments.argumentAt (1);
        arg = seq.translate (plan, step);
        // The translated element must be Refinable, or this cast throws ClassCastException; direct
        // builds a SELF-axis reference in NAVIGATE_NAMESPACE mode over the argument's meta info,
        // with 0 as the last argument.
        ChildReference childReference = ((Refinable) arg).direct (arguments.getOwner ().getLexicalValue (), AxisTypes.SELF, InputMode.NAVIGATE_NAMESPACE, seq.getMetaInfo (), 0);
        plan.add (childReference);
        // Unlike the first argument, this one fixes its input mode to NAVIGATE_NAMESPACE, which
        // matches the child reference it wraps.
        args[1] = new Argument (arguments.getOwner ().getLexicalValue (), seq.getLexicalValue (), childReference, parameters [1], InputMode.NAVIGATE_NAMESPACE);
        plan.add (args[1]);
        
        return args;
    }
}
