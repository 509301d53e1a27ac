/*
 * Folds fn:string-pad at compile time when both arguments are static. An EMPTY string argument
 * stays EMPTY. A zero-length string or a count of zero folds to the zero-length string literal.
 * Any other pair is passed to Strings.stringPad, which fills a new XSString that is returned as a
 * literal.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public class FNStringPad implements Simplifier
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("string-pad"));
    
    private static final FNStringPad  INSTANCE = new FNStringPad ();
    
    public static FNStringPad getInstance ()
    {
        return INSTANCE;
    }
    
    private FNStringPad ()
    {
    }
    
    public Sequence simplify (ArgumentList arguments) throws TLException
    {
        assert( arguments.getCount() == 2 ) : "FNStringPad::simplify: arguments count != 2.";
        
        Sequence    argument1 =  arguments.argumentAt (0);
        
        // EMPTY is checked before the count assertion, since it has no item.
        if ( argument1 == Expression.EMPTY )
            return Expression.EMPTY;
        
        assert ( argument1.getCount() == 1 ) : "FNStringPad::simplify: argument1 count != 1.";
        
        // Both arguments must be static; if they are not, the method returns null.
        if ( arguments.isStatic () )
        {
            XSString    value1 = (XSString) ((LiteralExpression) argument1).getValue ();
            
            // A zero-length string folds to the zero-length literal before the count is read,
            // whatever the count is.
            if ( value1.getLength() == 0 )
                return LiteralExpression.ZERO_LENGTH_STRING;
            
            Sequence    argument2 = arguments.argumentAt (1);
            
            assert ( argument2.getCount() == 1 ) : "FNStringPad::simplify: argument2 count != 1.";
            
            XSInteger     value2 = (XSInteger) ((LiteralExpression) argument2).getValue ();
            
            // A count of zero folds to the zero-length literal; for example, string-pad("ab", 0)
            // gives "".
            if ( value2.isZero() )
                return LiteralExpression.ZERO_LENGTH_STRING;
            
            XSString      result = new XSString ();
            
            // Strings.stringPad fills the new result from the string and the count.
            Strings.stringPad (result, value1, value2);
        
            return new LiteralExpression (result);
        }
        
        return null;
    }
}
