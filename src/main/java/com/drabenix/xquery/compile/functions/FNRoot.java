/*
 * Gives fn:root its compile-time handling. getBase derives the metadata set for the call's result,
 * and simplify rewrites the call into a RootNodeExpression.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.common.ConcreteSchemaDefinition;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.RootNodeExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;

public class FNRoot implements Decorator, Simplifier
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString("root"));
    
    private static final FNRoot INSTANCE = new FNRoot();

    public static FNRoot getInstance ()
    {
        return INSTANCE;
    }

    private FNRoot ()
    {
    }
    
    public final MetaReferenceSet getBase (ArgumentList arguments) throws TLException
    {
        assert ( arguments != null ) : "FNRoot::getBase(): argumentList is null.";
        
        // Only a one-argument call whose argument carries meta info gets a derived set; a call
        // with no argument, or an argument with null meta info, falls through to the default.
        if ( arguments.getCount() == 1 )
        {
            Sequence         argument = arguments.argumentAt(0);
            MetaReferenceSet base = argument.getMetaInfo();
            
            if ( base != null )
            {
                MetaReferenceSet result = new MetaReferenceSet ( base );
                
                // The result starts from the argument's set and gains a reference to the root of
                // that set's schema definition.
                result.add ( new MetaReference (base.getSchemaDefinition().getRoot()) );

                return result;
            }
        }
        
        // Fallback set, built with a null first argument and a new ConcreteSchemaDefinition.
        return new MetaReferenceSet (null, new ConcreteSchemaDefinition());
    }

    public final Sequence simplify ( ArgumentList arguments ) throws TLException
    {
        assert ( arguments != null ) : "FNRoot::simplify(): arguments is null.";
        assert ( arguments.getCount () == 1 ) : "FNRoot::simplify(): no argument.";

        // The call becomes a RootNodeExpression over the single argument, with false as its second
        // argument, and is simplified again, so the returned sequence may be reduced further.
        return new RootNodeExpression (arguments.argumentAt(0), false).simplify ();
    }
}
