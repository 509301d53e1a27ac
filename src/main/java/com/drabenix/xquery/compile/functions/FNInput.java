package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Input;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Implementation of the fn:input() function that controls the query input
 * document.
 * Concrete <code>Transformer</code> for translating the 
 * <code>fn-input()</code> function.
 */
public class FNInput implements Decorator, Transformer
{
	/**
	 * Name of this function.
	 */
	public static final QName NAME =
		new QName( Namespaces.FN_URI, new CharString( "input" ));

    /**
     * Create an instance of a <code>FNInput</code>.
     * @return singleton instance of <code>FNInput</code>.
     */
    public static FNInput getInstance()
    {
        // Every call shares the one stateless instance.
        return( INSTANCE );
    }

	/**
	 * Get the reference base. Since evaluations occur against the input
	 * context, this method returns the virtual base.
	 * @param argumentList context-sensitive arguments (valid after
	 * initial logic).
	 * @return the virtual base of the static context.
	 * @throws TLException on any error detected.
	 */
	public MetaReferenceSet getBase( ArgumentList argumentList )
		throws TLException
	{
		// The argument list is not read; the base is the same for every call.
		assert argumentList != null :
			"FNInput::getBase(): argumentList is null.";

		// Evaluation runs against the input context, so references resolve against the virtual
		// base rather than any argument.
		return( StaticContext.getVirtualBase() );
	}

    public final Provider[]
        translateArgs ( ExecutionPlan           executionPlan,
                        ArgumentList            argumentList,
                        SequenceType[]          signature,
                        SequenceType            returnType,
                        Provider                context )
        throws TLException
    {
        // No arguments are pre-translated, so translate() receives whatever array the caller
        // passes, possibly empty.
        return( null );
    }

    public final Provider translate( ExecutionPlan        executionPlan,
                                     ArgumentList         arguments,
                                     Provider[]           argument,
                                     SequenceType         returnType,
                                     Provider             context )
        throws TLException
    {
        // item kind: 4 for nodes, 8 otherwise
        Input input =
            new Input( arguments.getOwner().getLexicalValue(),
                       returnType.isNode() ? InputMode.NAVIGATE_CONTEXT : InputMode.NAVIGATE_ATOMIZE,
                       argument.length > 1,
                       argument.length > 0 ? argument[0] : null,
                       argument.length > 1 ? argument[1] : null );
        
        // Inside a scope or an inner loop the input may be read more than once, so the step is
        // asked for requirement 2.
        if( executionPlan.getInScope() != null ||
            executionPlan.isInInnerLoop() ) {
            input.require( Provider.RESET );
        }
        
        // The cast only adapts the return type of add(); the same Input is returned.
        return( (Provider) executionPlan.add( input ));
    }
    
    // Prevent instantiation.
    private FNInput() { }

    // singleton
    private static final FNInput INSTANCE = new FNInput();

    /**
     * Loads a class by name and turns a missing class into an error rather than a checked
     * exception.
     */
    static Class class$( String className )
	{
		try {
			return Class.forName( className );
		} catch(java.lang.ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
}
