/*
 * Folds fn:starts-with at compile time. When a static collation argument is present and is not the
 * codepoint collation, a static error is logged, and folding goes on. An empty second argument
 * folds to true. With both strings static, Strings.startsWith is evaluated and mapped onto the
 * shared FNTrue or FNFalse expressions. A static zero-length second string also folds to true
 * whatever the first string is, and every other case returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Collation;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public class FNStartsWith implements Simplifier
{
    public static final QName   NAME = new QName (Namespaces.FN_URI, new CharString("starts-with"));    
    
    private static final FNStartsWith INSTANCE = new FNStartsWith ();
    
    public static FNStartsWith getInstance ()
    {
        return INSTANCE;
    }   
    
    private FNStartsWith ()
    {
    }
    
    public final Sequence simplify ( ArgumentList arguments ) throws TLException
    {
        assert ( arguments != null ) :  "FNContains::simplify(): arguments is null.";
        
        if ( arguments.getCount() == 3 )
        {
            Sequence argument3  = arguments.argumentAt (2);
        
            // The collation can only be checked when the third argument is a literal; a non-static
            // collation goes unchecked here.
            if ( argument3.isStatic() )
            {
                CharArrayReference  collationUri = ((LiteralExpression) argument3).getValue();
            
                if ( !collationUri.equals (Collation.CODEPOINT) )
                {
                    StaticContext    context = StaticContext.getInstance();
                
                    // The invalid collation is logged to the shared StaticContext at level 2
                    // rather than thrown, so simplification continues below.
                    context.log (2, StaticException.invalidCollationUri (collationUri.toString()));
                }
            }
        }
        
        assert ( arguments.getCount() == 2 ||
                 arguments.getCount() == 3 ) : "FNStartsWith::simplify(): arguments count != 2.";
        
        Sequence argument1  = arguments.argumentAt (0);
        Sequence argument2  = arguments.argumentAt (1);
        
        // A second argument with no items folds to true before the other argument is examined.
        if ( argument2.getCount () == 0 )
            return FNTrue.TRUE;
        
        assert ( argument1.getCount() <= 1 ) : "FNStartsWith::simplify(): argument1 count > 1.";
        assert ( argument2.getCount() <= 1 ) : "FNStartsWith::simplify(): argument2 count > 1.";
        
        if ( argument1.isStatic() && argument2.isStatic() )
        {
            // An empty first argument is treated as a new empty XSString; for example,
            // starts-with((), "a") compares "" with "a" and folds to false.
            XSString    string1 = ( argument1.getCount () > 0 ) ? (XSString) ((LiteralExpression) argument1).getValue() : new XSString ();
            XSBoolean   result = Strings.startsWith (string1, (XSString) ((LiteralExpression) argument2).getValue());
        
            // The result is compared by identity with XSBoolean.TRUE to choose between the two
            // shared constant expressions.
            return ( result == XSBoolean.TRUE ) ? FNTrue.TRUE : FNFalse.FALSE;
        }
        else if ( argument2.isStatic() )
        {
            // Only the prefix is known here; for example, starts-with($x, "") has length 0 and
            // folds to true for any $x.
            int     argument2Length = ((LiteralExpression) argument2).getValue().getLength();
        
            if ( argument2Length == 0 )
                return FNTrue.TRUE;
        }

        return null;
    }
}
