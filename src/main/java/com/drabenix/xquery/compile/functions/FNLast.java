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
import com.drabenix.xquery.plan.physical.Last;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Implements the fn-last() function.
 */
public class FNLast implements Simplifier, Transformer
{
	/**
	 * Name of this function.
	 */
	public static final QName NAME =
		new QName( Namespaces.FN_URI, new CharString( "last" ));

    /**
     * Create an instance of a <code>FNLast</code>.
     * @return singleton instance of <code>FNLast</code>.
     */
    public static FNLast getInstance()
    {
        // Every call shares the one stateless instance.
        return( INSTANCE );
    }

	/**
	 * Implementation of <code>simplify()</code> for the
	 * last() function.
	 * This function will always return a null value since the content of
	 * this function will not be known until run-time.
	 * @param arguments the local arguments (valid after initial logic )
	 * @return null
	 * @throws com.drabenix.error.TLException on any error detected
	 */
    public final Sequence simplify( ArgumentList arguments )
		throws TLException
	{
		// The last position is only known at run time, so nothing is folded.
		return( null );
	}

    public final Provider[]
        translateArgs ( ExecutionPlan           executionPlan,
                        ArgumentList            argumentList,
                        SequenceType[]          signature,
                        SequenceType            returnType,
                        Provider                context )
        throws TLException
    {
		// last() takes no arguments; a non-empty list indicates a bad call.
		assert argumentList != null :
            "FNLast::translateArgs(): arguments is null.";
		assert argumentList.getCount() == 0 :
            "FNLast::translateArgs(): arguments length invalid.";

        // The preceding step is passed as the single argument, since last() is the size of the
        // sequence that step produces.
        return( new Provider[] { context } );
    }

    public final Provider translate( ExecutionPlan        executionPlan,
                                     ArgumentList         arguments,
                                     Provider[]           argument,
                                     SequenceType         returnType,
                                     Provider             context )
        throws TLException
    {
		assert argument != null :
            "FNLast::translate(): arguments is null.";
		// Exactly one provider is expected, the one built by translateArgs().
		assert argument.length == 1 :
            "FNLast::translate(): arguments length invalid.";

        return( (Last) executionPlan.add
            ( new Last( arguments.getOwner().getLexicalValue(),
                        argument[0] )));
    }
    
    // Prevent instantiation.
    private FNLast() { }

    // singleton
    private static final FNLast INSTANCE = new FNLast();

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
