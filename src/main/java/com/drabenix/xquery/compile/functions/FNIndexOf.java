/*
 * Registers the fn:index-of() function with the compiler in two phases. simplify() folds nothing:
 * it only checks early whether a literal collation argument is unsupported. translateArgs() and
 * then translate() build the physical plan. translateArgs() returns the search item first and the
 * searched sequence second. translate() depends on that order: it saves the atomized search item
 * and feeds both inputs into an IndexOf step.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Collation;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.sequence.IndexOf;

/**
 * Implements the indexOf() function.
 */
public class FNIndexOf implements Simplifier, Transformer
{
	/**
	 * Implementation of <code>simplify()</code> to simplify the
	 * indexOf() function. The actual simplification just detects
	 * conditions that will trigger an error at an earlier phase to
	 * report the error earlier.
	 * @param arguments the local arguments (valid after initial logic )
	 * @return null
	 * @throws com.drabenix.error.TLException on any error detected
	 */
    public final Sequence simplify( ArgumentList arguments )
		throws TLException
	{
		// Only the three-argument form carries a collation to check.
		if( arguments.getCount() == 3 ) {
			Sequence collationURI = arguments.argumentAt(2);
			if( collationURI.isStatic() ) {
				// A static argument is treated as a literal here, so its collation string can be
				// read directly.
				CharArrayReference collation =
					((LiteralExpression) collationURI).getValue();
				// Any collation other than the codepoint one is reported, even though the call is
				// not rewritten.
				if( ! collation.equals( Collation.CODEPOINT ) ) {
					StaticContext staticContext = StaticContext.getInstance();
					// The error is logged through the static context at level 2 instead of being
					// thrown from here.
					staticContext.log( 2,
									   StaticException.invalidCollationUri(
										   collation.toString() ));
				}
			}
		}

		// Returning null leaves the call unchanged for translation.
		return null;
	}

    public final Provider[]
        translateArgs( ExecutionPlan         executionPlan,
                       ArgumentList          arguments,
                       SequenceType[]        signature,
                       SequenceType          returnType,
                       Provider              context )
        throws TLException
    {
        // Argument 1 is the item to search for and is translated first.
        Sequence check = arguments.argumentAt( 1 );
        Provider item  = check.translate( executionPlan, context );

        // The Argument node carries the call's lexical value, the argument's own text, its type
        // and its input mode, so the plan can check and report on it.
        Argument argument =
            new Argument( arguments.getOwner().getLexicalValue(),
                          check.getLexicalValue(), item,
                          check.getSequenceType(),
                          check.inputMode( false ));
        executionPlan.add( argument );

        // Index 0 must be the search item and index 1 the searched sequence, because translate()
        // reads them in that order.
        return new Provider[] { argument,
                                arguments.argumentAt( 0 ).translate(
                                    executionPlan, context ) };
    }

    public final Provider translate( ExecutionPlan        executionPlan,
                                     ArgumentList         arguments,
                                     Provider[]           argument,
                                     SequenceType         returnType,
                                     Provider             context )
        throws TLException
    {
        // The search item is wrapped so its atomic value is saved. The wrapper is placed right
        // after the Argument node so it runs before IndexOf reads it.
        SaveAtomic atomic = new SaveAtomic( argument[0] );
        executionPlan.insertAfter( atomic, argument[0] );
        
        return (Provider)
            executionPlan.add
                ( new IndexOf( arguments.getOwner().getLexicalValue(),
                               argument[1],
                               atomic ));
    }
    
	/**
	 * Create an instance of a <code>FNIndexOf</code>.
	 * @return singleton instance of <code>FNIndexOf</code>.
	 */
	public static final Transformer getInstance()
	{
		return( INSTANCE );
	}

    // singleton
    private static final FNIndexOf INSTANCE = new FNIndexOf();
}
