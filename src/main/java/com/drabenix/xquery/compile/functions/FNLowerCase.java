/*
 * Folds fn:lower-case() at compile time when its argument is a static literal. An empty argument
 * stays empty. Any other argument returns null, so the call is evaluated at run time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implementation of the fn:lower-case() function.
 */
public class FNLowerCase implements Simplifier
{
	/**
	 * Name of this function.
	 */
	public static final QName NAME =
		new QName( Namespaces.FN_URI, new CharString( "lower-case" ));

    /**
     * Create an instance of a <code>FNLowerCase</code>.
     * @return singleton instance of <code>FNLowerCase</code>.
     */
    public static FNLowerCase getInstance()
    {
        return( INSTANCE );
    }

    public Sequence simplify( ArgumentList arguments )
    {
        Sequence argument = arguments.argumentAt( 0 );
        
        // This is an identity check against the shared EMPTY expression, not a test on item count.
        if( argument == Expression.EMPTY ) {
            return( Expression.EMPTY );
        }
            
        if( argument.isStatic() ) {
            // A static argument is assumed to be a literal holding an XSString; any other value
            // would fail the cast.
            XSString source =
                (XSString) ((LiteralExpression) argument).getValue();
            XSString result = new XSString();

            // The lowered text goes into a fresh result rather than into the source literal.
            Strings.lowerCase( result, source );

            return( new LiteralExpression( result ));
        }
            
        return( null );
    }

    // Prevent instantiation.
    private FNLowerCase() { }

    // singleton
    private static final FNLowerCase INSTANCE = new FNLowerCase();
}
